package ar.telririx.cadete;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ar.telririx.cadete2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "directo";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "2.7";
}
