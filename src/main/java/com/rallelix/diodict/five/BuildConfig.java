package com.rallelix.diodict.five;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rallelix.diodict.five";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "b2c";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.4.21030201";
}
