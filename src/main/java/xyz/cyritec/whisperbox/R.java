package xyz.cyritec.whisperbox;

public final class R {
  private R() {}

  public static final class color {
    public static int activityBackground=0x7f06001b;
    public static int colorPrimary=0x7f060033;
    public static int iconBackground=0x7f060064;
    public static int splashscreen_background=0x7f0603ae;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background=0x7f080097;
    public static int ic_stat_whisperbox=0x7f0800a3;
    public static int rn_edit_text_material=0x7f0800f2;
    public static int splashscreen_logo=0x7f0800f3;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port=0x7f0a0046;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0e0000;
    public static int ic_launcher_foreground=0x7f0e0001;
    public static int ic_launcher_round=0x7f0e0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f11001d;
    public static int expo_splash_screen_resize_mode=0x7f11005b;
    public static int expo_system_ui_user_interface_style=0x7f11005c;
    public static int react_native_dev_server_ip=0x7f1100ef;

    private string() {}
  }

  public static final class style {
    public static int AppTheme=0x7f12000d;
    public static int Theme_App_SplashScreen=0x7f120261;

    private style() {}
  }
}
