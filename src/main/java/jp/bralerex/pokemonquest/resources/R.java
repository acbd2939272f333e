package jp.bralerex.pokemonquest.resources;

/**
 * <p>Automatically generated file. DO NOT MODIFY</p>
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int statusbar_icon = 0x7f06005f;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0a0002;

    public static final int ic_launcher_background = 0x7f0a0003;

    public static final int ic_launcher_foreground = 0x7f0a0004;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f0b0024;
  }
}
