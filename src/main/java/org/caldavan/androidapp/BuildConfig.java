package org.caldavan.androidapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.collabora.libreoffice.snapshot";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 895;
  public static final String VERSION_NAME = "26.04.99-895.";
  public static final boolean APP_HAS_BRANDING = true;
}
