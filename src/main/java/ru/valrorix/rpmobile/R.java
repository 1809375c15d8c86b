package ru.valrorix.rpmobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int app_background = 0x7f05001d;

    public static int ic_launcher_background = 0x7f050041;

    public static int splash_background = 0x7f05005e;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f070074;

    public static int ic_launcher_monochrome = 0x7f070075;

    public static int ic_splash_logo = 0x7f070076;

    public static int ic_stat_vpn = 0x7f070077;

    public static int ic_tile_vpn = 0x7f070078;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Starter = 0x7f0e0119;

    public static int Theme_Starter_Starting = 0x7f0e011a;
  }
}
