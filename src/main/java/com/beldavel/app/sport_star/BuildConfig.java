package com.beldavel.app.sport_star;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.beldavel.app.sport_star";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 87;
  public static final String VERSION_NAME = "0.8.7";

  public static final String URL_UPGRADE = "https://assets.example/live/apk/SportStar/upgrade.json";
}
