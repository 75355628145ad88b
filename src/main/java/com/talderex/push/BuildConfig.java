package com.talderex.push;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talderex.push";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 201;
  public static final String VERSION_NAME = "2.0.1";
  public static final String GIT_SHA = "ab63a05";
  public static final String BUILD_TIME = "2015-05-22 11:47:58";
}
