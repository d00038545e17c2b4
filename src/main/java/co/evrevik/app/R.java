package co.evrevik.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int app_icon = 2131034112;
    public static int exo_icon_pause = 2131034136;
    public static int exo_icon_play = 2131034137;
    public static int exo_icon_settings = 2131034143;
    public static int exo_icon_subtitle_on = 2131034147;
    public static int pixel_audio = 2131034215;
    public static int pixel_back = 2131034216;
    public static int pixel_stop = 2131034217;
    public static int pixel_volume = 2131034218;
    public static int pixel_volume_off = 2131034219;
    public static int tv_banner = 2131034220;
  }

  public static final class layout {
    private layout() {}

    public static int exo_player_control_view = 2131296261;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131492864;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 2131623936;
  }
}
