package com.samsung.hrd;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.samsung.cic";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cic";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.1.08";

  public static final String LOGO_FILE_NAME = "cic_logo";
  public static final String APP_NAME = "Campus Mobile";
  public static final Boolean SCREEN_CAPTURE_ENABLED = true;
  public static final Boolean IS_PROD = true;

  public static final String SERVER_DOMAIN = "https://mobile.app-server.example";
  public static final String SERVER_DOMAIN_PC = "https://platform.app-server.example";
}
