package com.norretra.isandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norretra.runtime";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodBundled";
  public static final int VERSION_CODE = 1407;
  public static final String VERSION_NAME = "0.14.7-release";
  // Fields from product flavor: prod
  public static final String FLAVOR_environment = "prod";
  // Fields from product flavor: bundled
  public static final String FLAVOR_abi = "bundled";
}
