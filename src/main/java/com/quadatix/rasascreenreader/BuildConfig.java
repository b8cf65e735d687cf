package com.quadatix.rasascreenreader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean LOG_ENABLED = false;

  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.5";
  public static final String APPLICATION_ID = "com.quadatix.rasascreenreader";
  public static final int VERSION_CODE = 115;
}
