package com.galrotia.nlstore;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galrotia.nlstore";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.131";
  public static final int VERSION_CODE = 231;
}
