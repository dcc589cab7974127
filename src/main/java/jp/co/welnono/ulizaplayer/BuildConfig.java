package jp.co.welnono.ulizaplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "jp.co.welnono.ulizaplayer";
  public static final String PLAYER_NAME = "UlizaPlayer_Android";
  public static final Boolean DEBUG_TOAST = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "original";
  public static final int VERSION_CODE = 216010;
  public static final String VERSION_NAME = "2.16.0";
}
