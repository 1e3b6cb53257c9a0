package com.lanbezo.applovinmax;

public final class R {
  private R() {}

  public static final class dimen {
    private dimen() {}

    public static int fads_banner_height = 0x7f07012a;

    public static int fads_banner_width = 0x7f07012b;

    public static int fads_btn_default_height = 0x7f07012c;

    public static int fads_btn_default_margin = 0x7f07012d;

    public static int fads_gnt_ad_indicator_bar_height = 0x7f07012e;

    public static int fads_gnt_ad_indicator_bottom_margin = 0x7f07012f;

    public static int fads_gnt_ad_indicator_height = 0x7f070130;

    public static int fads_gnt_ad_indicator_text_size = 0x7f070131;

    public static int fads_gnt_ad_indicator_top_margin = 0x7f070132;

    public static int fads_gnt_ad_indicator_width = 0x7f070133;

    public static int fads_gnt_default_margin = 0x7f070134;

    public static int fads_gnt_image_size = 0x7f070135;

    public static int fads_gnt_media_view_weight = 0x7f070136;

    public static int fads_gnt_medium_cta_button_height = 0x7f070137;

    public static int fads_gnt_medium_template_bottom_weight = 0x7f070138;

    public static int fads_gnt_medium_template_top_weight = 0x7f070139;

    public static int fads_gnt_no_margin = 0x7f07013a;

    public static int fads_gnt_no_size = 0x7f07013b;

    public static int fads_gnt_small_cta_button_height = 0x7f07013c;

    public static int fads_gnt_text_default_margin = 0x7f07013d;

    public static int fads_gnt_text_size_large = 0x7f07013e;

    public static int fads_gnt_text_size_small = 0x7f07013f;}

  public static final class string {
    private string() {}

    public static int fads_ad_attribution = 0x7f13013a;
}}
