package com.sollario.firebaseanalytics;

/**
 * Automatically generated file. DO NOT MODIFY
 */
@SuppressWarnings("all")
public final class BuildConfig {
  @Deprecated
  public static final String APPLICATION_ID = "com.sollario.firebaseanalytics";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3035;
  public static final String VERSION_NAME = "3.0.35";
  public static final String LIBRARY_PACKAGE_NAME = "com.sollario.firebaseanalytics";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
