package jp.bralerex.pokemonquest;

/**
 * <p>Automatically generated file. DO NOT MODIFY</p>
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "jp.bralerex.pokemonquest";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.0.9";
}
