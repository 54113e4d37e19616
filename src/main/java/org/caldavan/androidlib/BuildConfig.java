package org.caldavan.androidlib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "org.caldavan.androidlib";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_COMMIT = "e4a5732f4b";
  public static final boolean GOOGLE_PLAY_ENABLED = true;
}
