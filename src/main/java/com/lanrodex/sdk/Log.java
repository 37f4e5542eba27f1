package com.lanrodex.sdk;

/**
 * Logging that can be silenced globally with setQuiet.
 */
class Log
{
	private static final String DEFAULT_LOG_TAG = "Lanrodex";

	private Log()
	{

	}

	/**
	 * Uses the first stack frame outside this class, the caller's, as the tag. A Throwable's
	 * trace starts at this method, with no frames of the runtime's own above it.
	 */
	private static String getLogTag()
	{
		StackTraceElement[] elements = new Throwable().getStackTrace();
		for (StackTraceElement element : elements)
		{
			if (!element.getClassName().equals(Log.class.getName()))
				return element.getClassName();
		}

		return DEFAULT_LOG_TAG;
	}

	/**
	 * Logs an exception to the default log.
	 *
	 * @param e the exception to log.
	 */
	public static void e(Throwable e)
	{
		// Output goes to both stderr and logcat.
		if(!sQuiet){
			e.printStackTrace();
			android.util.Log.e(getLogTag(), android.util.Log.getStackTraceString(e));
		}

	}

	/**
	 * Logs an error message to the default log.
	 *
	 * @param message the message to log.
	 */
	public static void e(String message)
	{
		if(!sQuiet){
			System.err.println(message);
			android.util.Log.e(getLogTag(), message);
		}
	}

	/**
	 * Not volatile, so a change from another thread may not be seen right away.
	 */
	private static boolean sQuiet = false;

	static void setQuiet(boolean quiet){
		sQuiet = quiet;
	}
}
