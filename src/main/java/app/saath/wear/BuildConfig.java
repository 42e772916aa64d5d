package app.saath.wear;

public final class BuildConfig {

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.example.saath.wear";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 3;

  public static final String VERSION_NAME = "0.2.0";

  public static final String DEFAULT_BASE_URL = "https://saath.example";
}
