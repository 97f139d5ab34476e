package io.dortanor.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.dortanor.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.10.1";
  public static final int VERSION_CODE = 90;
  public static final String DORTANOR_BASE_URL = "@DORTANOR_BASE_URL@";
  public static final String DORTANOR_HELP_URL = "@DORTANOR_HELP_URL@";
  public static final String WALLPAPER_CATALOG_URL = "@WALLPAPER_CATALOG_URL@";
}
