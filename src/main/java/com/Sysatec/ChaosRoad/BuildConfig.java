package com.Sysatec.ChaosRoad;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.Sysatec.ChaosRoad";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 400601;
  public static final String VERSION_NAME = "5.16.1";
}
