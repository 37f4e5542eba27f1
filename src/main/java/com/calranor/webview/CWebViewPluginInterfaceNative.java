/*
 * Routes web view callbacks by name to native function addresses, invoking each through the static
 * native callNativeCallback. There are three addresses, each guarded by its own lock and changed
 * only through its set and remove methods. The call method reads an address under the same lock,
 * so a remove waits until any dispatch in progress returns. A zero address means unset, and that
 * callback is skipped.
 */
package com.calranor.webview;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * Handle JavaScript callback for the native code.
 */
public class CWebViewPluginInterfaceNative implements CWebViewPluginInterface
{
    // ---------------------------------------------------------------------------------------------------------------------
    // Private Members Section
    /// Tag name for internal debug logs
    private static final String TAG = "UbiWebview";

    /// Addresses of the native callbacks, 0 when not set
    private long   mNativeCallbackAddress = 0;
    private long   mNativeOnStartedCallbackAddress = 0;
    private long   mNativeOnBackButtonPressedCallbackAddress = 0;
    /**
     * Separate locks let the three callbacks run and change independently of each other.
     */
    private final Object mCallbackLock = new Object();
    private final Object mOnStartedCallbackLock = new Object();
    private final Object mOnBackButtonPressedCallbackLock = new Object();
    /**
     * Kept only so getActivity can return it; it is never checked for null.
     */
    private Activity mActivity;

    // ---------------------------------------------------------------------------------------------------------------------
    // Native Methods Section
    native public static void callNativeCallback(long nativeWebviewCallbackAddress, String msg);

    public CWebViewPluginInterfaceNative(Activity activity)
    {
        mActivity = activity;
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // CWebViewPluginInterface Implementation
    @JavascriptInterface
    public void call(String arg)
    {
        // "CallFromJS" matches none of the names handled below, so JavaScript messages end up only
        // in the info log.
        call("CallFromJS", arg);
    }

    public void call(String name, String arg)
    {
        // Names match exactly and case-sensitively; a null name throws here.
        if (name.equals("CallOnHooked"))
        {
            // The lock stays held during the native call, so setNativeCallback or
            // removeNativeCallback from another thread blocks until that call returns.
            synchronized (mCallbackLock) {
                if (mNativeCallbackAddress == 0) {
                    // Only this callback warns when unset; the other two are skipped silently.
                    Log.w(TAG, "[WARNING] Web View callback is not set!");
                } else {
                    callNativeCallback(mNativeCallbackAddress, arg);
                }
            }
        }
        else if (name.equals("CallOnStarted"))
        {
            synchronized (mOnStartedCallbackLock) {
                if (mNativeOnStartedCallbackAddress != 0) {
                    callNativeCallback(mNativeOnStartedCallbackAddress, arg);
                }
            }
        }
        else if (name.equals("CallOnBackButtonPressed"))
        {
            synchronized (mOnBackButtonPressedCallbackLock) {
                if (mNativeOnBackButtonPressedCallbackAddress != 0) {
                    callNativeCallback(mNativeOnBackButtonPressedCallbackAddress, arg);
                }
            }
        }
        else
        {
            // Any name not listed above, including the JavaScript entry's "CallFromJS", is logged
            // with its argument and dropped.
            Log.i(TAG, "Callback ignored for [" + name + "] " + arg);
        }
    }

    public Activity getActivity()
    {
        return mActivity;
    }
    public String getInterfaceName()
    {
        return "WebViewPluginNative";
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // Public Interface Section

    public void SetKeyboardVisible(boolean show)
    {
        // Not implemented
    }

    public boolean isGoBackCallbackSet()
    {
        synchronized (mOnBackButtonPressedCallbackLock)
        {
            // This is read under the same lock as the setter, so it reflects the latest set or
            // remove.
            return mNativeOnBackButtonPressedCallbackAddress != 0;
        }
    }

    /// Set native callback
    public void setNativeCallback(long nativeWebviewCallbackAddress)
    {
        synchronized (mCallbackLock)
        {
            // Setting 0 has the same effect as removeNativeCallback, and a new address simply
            // replaces the old one.
            mNativeCallbackAddress = nativeWebviewCallbackAddress;
        }
    }

    public void setNativeOnStartedCallback(long nativeWebviewOnStartedCallbackAddress)
    {
        synchronized (mOnStartedCallbackLock)
        {
            mNativeOnStartedCallbackAddress = nativeWebviewOnStartedCallbackAddress;
        }
    }

    public void setNativeOnBackButtonPressedCallback(long nativeWebviewOnBackButtonPressedCallbackAddress)
    {
        synchronized (mOnBackButtonPressedCallbackLock)
        {
            mNativeOnBackButtonPressedCallbackAddress = nativeWebviewOnBackButtonPressedCallbackAddress;
        }
    }

    /// Clear native callback
    public void removeNativeCallback()
    {
        synchronized (mCallbackLock)
        {
            mNativeCallbackAddress = 0;
        }
    }

    public void removeNativeOnStartedCallback()
    {
        synchronized (mOnStartedCallbackLock)
        {
            mNativeOnStartedCallbackAddress = 0;
        }
    }

    public void removeNativeOnBackButtonPressedCallback()
    {
        synchronized (mOnBackButtonPressedCallbackLock)
        {
            mNativeOnBackButtonPressedCallbackAddress = 0;
        }
    }

}
