package com.app.truefutv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.app.truefutv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20260348;
  public static final String VERSION_NAME = "2.0.14";
  public static final String SERVER_URL = "https://server.example/";
}
