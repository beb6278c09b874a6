package com.tutk.Kalay.general;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tutk.Kalay.Vtech";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Zenrira_US";
  public static final int VERSION_CODE = 2018082801;
  public static final String VERSION_NAME = "2.5.1.13";
  public static final boolean LOG_DEBUG = false;
}
