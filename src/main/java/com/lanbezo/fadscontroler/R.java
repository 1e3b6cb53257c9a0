package com.lanbezo.fadscontroler;

public final class R {

    public static final class array {
        public static int com_google_android_gms_fonts_certs = 2130903040;
        public static int com_google_android_gms_fonts_certs_dev = 2130903041;
        public static int com_google_android_gms_fonts_certs_prod = 2130903042;
        public static int preloaded_fonts = 2130903044;

    }

    public static final class dimen {
        public static int fads_tcf_onetrust_banner_main_title_mr_top = 2131165504;
        public static int fads_tcf_onetrust_banner_main_title_text_size = 2131165505;
        public static int fads_tcf_onetrust_base_text_mr = 2131165506;
        public static int fads_tcf_onetrust_base_text_mr_top = 2131165507;
        public static int fads_tcf_onetrust_bottom_image_background_bottom_mr_end = 2131165508;
        public static int fads_tcf_onetrust_bottom_image_background_bottom_mr_start = 2131165509;
        public static int fads_tcf_onetrust_btn_accept_cookies_bottom_mr = 2131165510;
        public static int fads_tcf_onetrust_btn_accept_cookies_height = 2131165511;
        public static int fads_tcf_onetrust_btn_accept_cookies_mr_top = 2131165512;
        public static int fads_tcf_onetrust_btn_accept_cookies_text_pad = 2131165513;
        public static int fads_tcf_onetrust_btn_accept_cookies_text_pad_bottom = 2131165514;
        public static int fads_tcf_onetrust_btn_accept_cookies_width = 2131165515;
        public static int fads_tcf_onetrust_btn_cookies_bottom_mr = 2131165516;
        public static int fads_tcf_onetrust_btn_cookies_text_size = 2131165517;
        public static int fads_tcf_onetrust_btn_cookies_text_size_padding_bottom = 2131165518;
        public static int fads_tcf_onetrust_iab_desc_text_size = 2131165519;
        public static int fads_tcf_onetrust_iab_title_text_size = 2131165520;
        public static int fads_tcf_onetrust_image_accept_cookies_width = 2131165521;

    }

    public static final class drawable {
        public static int fads_tcf_onetrust_bottom_image_background = 2131231269;
        public static int fads_tcf_onetrust_btn_accept = 2131231270;
        public static int fads_tcf_onetrust_top_image_background = 2131231271;
    }

    public static final class font {
        public static int fads_tcf_onetrust_roboto_bold = 2131296256;
        public static int fads_tcf_onetrust_roboto_medium = 2131296257;
    }

    public static final class id {

        public static int fads_tcf_onetrust_alert_notice_text = 2131362266;
        public static int fads_tcf_onetrust_banner_layout = 2131362267;
        public static int fads_tcf_onetrust_banner_main_title = 2131362268;
        public static int fads_tcf_onetrust_bottom_image_background_bottom = 2131362269;
        public static int fads_tcf_onetrust_cookies_setting_button = 2131362270;
        public static int fads_tcf_onetrust_image_accept_cookies = 2131362271;
        public static int fads_tcf_onetrust_top_image_background = 2131362272;
        public static int fads_tcf_onetrust_tv_accept_cookies = 2131362273;

    }

    public static final class layout {
        public static int fads_onetrust_tcf_banner_fragment = 2131558687;
        public static int fads_onetrust_tcf_banner_view = 2131558688;
        public static int fads_tcf_activity = 2131558689;
    }

    public static final class style {
        public static int FAdsTCFTBottomSheetDialog = 2132017503;
        public static int FAdsTCFTheme = 2132017504;
        public static int FadsTcfOneTrustAcceptButtonStyle = 2132017505;
        public static int FadsTcfOneTrustAlertNoticeTextStyle = 2132017506;
        public static int FadsTcfOneTrustCookiesSettingButtonStyle = 2132017507;
        public static int FadsTcfOneTrustIABDescStyle = 2132017508;
        public static int FadsTcfOneTrustIABTitleStyle = 2132017509;
        public static int FadsTcfOneTrustMainTitleStyle = 2132017510;
        public static int FadsTcfOneTrustMainTopImageBackgroundStyle = 2132017511;
        public static int FadsTcfOneTrustScrollViewStyle = 2132017512;

    }


}
