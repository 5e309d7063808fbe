package net.torravo.home.rustyhama;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.torravo.home.rustyhama";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1035;
  public static final String VERSION_NAME = "0.1.35";
}
