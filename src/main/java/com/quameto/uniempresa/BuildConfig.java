package com.quameto.uniempresa;

/**
 * Auto-generated file.
 * DO NOT MODIFY manually.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.quameto.uniempresa";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1-alpha";
  public static final String DEFAULT_BASE_URL = "https://www.backend.example/";
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
}
