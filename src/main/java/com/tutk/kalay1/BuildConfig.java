package com.tutk.kalay1;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tutk.kalay1";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1321;
  public static final String VERSION_NAME = "1.3.21";
  public static final String privateKey = "";
  public static final String sdkKey = "YOUR_SDK_LICENSE_KEY";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean LOG_DEBUG = false;
}
