package de.dalvonor.privat;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.dalvonor.privat";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.7.0";
  public static final int VERSION_CODE = 13;
  public static final boolean LICENSE_REQUIRED = Boolean.parseBoolean("true");
}
