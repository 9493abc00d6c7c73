package com.alroto.app;

public final class R {
  private R() {}

  public static final class color {
    public static int launcher_icon_background = 0x7f020004;

    private color() {}
  }

  public static final class drawable {
    public static int app_artworks = 0x7f040000;

    public static int ic_launcher_brand = 0x7f040007;

    public static int ic_launcher_foreground = 0x7f040008;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int about = 0x7f090000;

    public static int account_delete_account = 0x7f090001;

    public static int account_email = 0x7f090002;

    public static int account_google = 0x7f090003;

    public static int account_library = 0x7f090004;

    public static int account_name = 0x7f090005;

    public static int account_password = 0x7f090006;

    public static int account_privacy_policy = 0x7f090007;

    public static int account_register = 0x7f090008;

    public static int account_sign_in = 0x7f090009;

    public static int account_sign_out = 0x7f09000a;

    public static int account_signed_in = 0x7f09000b;

    public static int account_signed_out = 0x7f09000c;

    public static int account_switch_login = 0x7f09000d;

    public static int account_switch_register = 0x7f09000e;

    public static int all = 0x7f09000f;

    public static int app_name = 0x7f090011;

    public static int app_tagline = 0x7f090012;

    public static int beta_label = 0x7f090013;

    public static int categories_title = 0x7f09001b;

    public static int download_android = 0x7f090020;

    public static int downloads_title = 0x7f090021;

    public static int favorite_save = 0x7f090023;

    public static int favorite_saved = 0x7f090024;

    public static int featured = 0x7f090025;

    public static int hero_authorized = 0x7f090026;

    public static int hero_safe = 0x7f090027;

    public static int hero_title = 0x7f090028;

    public static int home_subtitle = 0x7f090029;

    public static int no_downloads = 0x7f090066;

    public static int profile_message = 0x7f090068;

    public static int profile_title = 0x7f090069;

    public static int rating_login_required = 0x7f09006c;

    public static int rating_saved = 0x7f09006d;

    public static int rating_title = 0x7f09006e;

    public static int search_hint = 0x7f09006f;

    public static int tab_categories = 0x7f090077;

    public static int tab_downloads = 0x7f090078;

    public static int tab_home = 0x7f090079;

    public static int tab_profile = 0x7f09007a;

    public static int version_info = 0x7f09007e;

    public static int view_all = 0x7f09007f;

    public static int waiting_download = 0x7f090080;

    private string() {}
  }

  public static final class style {
    public static int Theme_AlroTo = 0x7f0a000a;

    private style() {}
  }

  public static final class xml {
    public static int locales_config = 0x7f0c0000;

    private xml() {}
  }
}
