package com.lanralor.joyboynative;

public final class R {
  private R() {}

  public static final class color {
    public static int black=0x7f060036;

    public static int purple_200=0x7f0600e7;

    public static int purple_500=0x7f0600e8;

    public static int purple_700=0x7f0600e9;

    public static int teal_200=0x7f0600f8;

    public static int teal_700=0x7f0600f9;

    public static int white=0x7f06010d;

    private color() {}
  }

  public static final class drawable {
    public static int bg_ad_badge=0x7f08008e;

    public static int bg_ad_badge_collapse=0x7f08008f;

    public static int bg_close_white=0x7f080090;

    public static int bg_dot_blue=0x7f080091;

    public static int bg_icon_round=0x7f080092;

    public static int bg_white_coner=0x7f080093;

    public static int btn_close_layout_2=0x7f08012c;

    public static int btn_open_store=0x7f08012d;

    public static int ic_launcher_background=0x7f0801d1;

    public static int ic_launcher_foreground=0x7f0801d2;

    public static int icon_close=0x7f0801da;

    public static int icon_close_black=0x7f0801db;

    public static int icon_infor=0x7f0801dc;

    public static int icon_time_bg=0x7f0801dd;

    private drawable() {}
  }

  public static final class id {
    public static int btn_close=0x7f0a00c1;

    public static int btn_cta=0x7f0a00c2;

    public static int btn_open_store=0x7f0a00c4;

    public static int fl_close_container=0x7f0a0149;

    public static int id_app_des=0x7f0a018e;

    public static int iv_app_icon=0x7f0a026e;

    public static int iv_info=0x7f0a0273;

    public static int media_view=0x7f0a034c;

    public static int native_ad_view=0x7f0a0357;

    public static int tv_ad_badge=0x7f0a03ee;

    public static int tv_appname=0x7f0a03f0;

    public static int tv_countdown=0x7f0a03f1;

    private id() {}
  }

  public static final class layout {
    public static int native_ad_aoa=0x7f0d013e;

    public static int native_ad_aoa_store_then_close=0x7f0d013f;

    public static int native_ad_banner=0x7f0d0140;

    public static int native_ad_collapse=0x7f0d0141;

    public static int native_ad_fullscreen=0x7f0d0142;

    public static int native_ad_inter=0x7f0d0143;

    public static int native_ad_inter_store_then_close=0x7f0d0144;

    public static int native_ad_reward=0x7f0d0145;

    public static int native_ad_reward_store_then_close=0x7f0d0146;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0f0002;

    public static int ic_launcher_round=0x7f0f0005;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f120022;

    private string() {}
  }

  public static final class xml {
    public static int backup_rules=0x7f150003;

    public static int data_extraction_rules=0x7f150005;

    private xml() {}
  }
}
