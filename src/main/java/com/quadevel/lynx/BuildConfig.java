package com.quadevel.lynx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quadevel.lynx";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 8524372;
  public static final String VERSION_NAME = "8.3.11.0";
}
