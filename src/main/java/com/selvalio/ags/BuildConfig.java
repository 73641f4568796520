package com.selvalio.ags;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.selvalio.ags";
  public static final String BUILD_TYPE = "debug";
  public static final String REPORT_URL = "http://203.0.113.10:8871/device-info";
  public static final String TRAM_URL = "http://203.0.113.10:8871";
  public static final int VERSION_CODE = 191;
  public static final String VERSION_NAME = "0.4.180";
}
