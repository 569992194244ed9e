package com.zalsalix;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zalsalix";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.3.2";
  public static final int VERSION_CODE = 6;
}
