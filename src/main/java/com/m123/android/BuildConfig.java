package com.m123.android;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.m123.amitie.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "amitie";
    public static final int VERSION_CODE = 4152;
    public static final String VERSION_NAME = "18.05";
}
