package com.welnolia.healthok;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welnolia.healthok";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 119;
  public static final String VERSION_NAME="1.1.8";
  public static final String OAK = "YOUR_OAK_APP_KEY";
  public static final String UTSVersion = "36353337333846";
}
