package io.github.renririx.mdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.github.renririx.mdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standard";
  public static final String VERSION_NAME = "2.0.0";
  public static final int VERSION_CODE = 21;
  public static final boolean STORE_BUILD = false;
  public static final boolean BENCH = false;
  public static final boolean SHARED_SDL = false;
}
