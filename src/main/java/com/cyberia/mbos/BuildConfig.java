package com.cyberia.mbos;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.cyberia.mbos.preview";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "preview";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "4.2.62-preview";
  public static final boolean IS_DEVTEST = true;
  public static final String DEFAULT_CHANNEL = "preview";
}
