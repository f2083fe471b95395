package hr.valrorel.prototype;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "hr.valrorel.prototype.beta";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.11-beta";
  public static final int VERSION_CODE = 11;
  public static final String BACKEND_URL = "https://backend.example/";
}
