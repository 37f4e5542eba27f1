package com.calranor.nfl.primetime.fantasysports.football.live;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.calranor.nfl.primetime.fantasysports.football.live";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 425920;
    public static final String VERSION_NAME = "0.18.14";
}
