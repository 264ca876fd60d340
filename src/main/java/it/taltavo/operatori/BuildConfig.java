package it.taltavo.operatori;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "it.taltavo.operatori";
  public static final String BUILD_TYPE = "release";
  public static final String API_ORIGIN = "https://app.operators-service.example";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.1";
}
