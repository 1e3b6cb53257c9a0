package coil.base;

public final class R {

    public static final class attr {
        public static int alpha = 2130968633;
        public static int font = 2130969159;
        public static int fontProviderAuthority = 2130969161;
        public static int fontProviderCerts = 2130969162;
        public static int fontProviderFetchStrategy = 2130969164;
        public static int fontProviderFetchTimeout = 2130969165;
        public static int fontProviderPackage = 2130969166;
        public static int fontProviderQuery = 2130969167;
        public static int fontProviderSystemFontFamily = 2130969168;
        public static int fontStyle = 2130969169;
        public static int fontVariationSettings = 2130969170;
        public static int fontWeight = 2130969171;
        public static int lStar = 2130969272;
        public static int nestedScrollViewStyle = 2130969525;
        public static int queryPatterns = 2130969604;
        public static int shortcutMatchRequired = 2130969662;
        public static int ttcIndex = 2130969963;
    }

    public static final class color {
        public static int androidx_core_ripple_material_light = 2131099681;
        public static int androidx_core_secondary_text_default_material_light = 2131099682;
        public static int notification_action_color_filter = 2131100626;
        public static int notification_icon_bg_color = 2131100627;
        public static int ripple_material_light = 2131100647;
        public static int secondary_text_default_material_light = 2131100649;
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165304;
        public static int compat_button_inset_vertical_material = 2131165305;
        public static int compat_button_padding_horizontal_material = 2131165306;
        public static int compat_button_padding_vertical_material = 2131165307;
        public static int compat_control_corner_material = 2131165308;
        public static int compat_notification_large_icon_max_height = 2131165309;
        public static int compat_notification_large_icon_max_width = 2131165310;
        public static int notification_action_icon_size = 2131166366;
        public static int notification_action_text_size = 2131166367;
        public static int notification_big_circle_margin = 2131166368;
        public static int notification_content_margin_start = 2131166369;
        public static int notification_large_icon_height = 2131166370;
        public static int notification_large_icon_width = 2131166371;
        public static int notification_main_column_padding_top = 2131166372;
        public static int notification_media_narrow_margin = 2131166373;
        public static int notification_right_icon_size = 2131166374;
        public static int notification_right_side_padding_top = 2131166375;
        public static int notification_small_icon_background_padding = 2131166376;
        public static int notification_small_icon_size_as_large = 2131166377;
        public static int notification_subtext_size = 2131166378;
        public static int notification_top_pad = 2131166379;
        public static int notification_top_pad_large_text = 2131166380;
    }

    public static final class drawable {
        public static int abc_vector_test = 2131230848;
        public static int ic_100tb = 2131231303;
        public static int notification_action_background = 2131231670;
        public static int notification_bg = 2131231671;
        public static int notification_bg_low = 2131231672;
        public static int notification_bg_low_normal = 2131231673;
        public static int notification_bg_low_pressed = 2131231674;
        public static int notification_bg_normal = 2131231675;
        public static int notification_bg_normal_pressed = 2131231676;
        public static int notification_icon_background = 2131231677;
        public static int notification_template_icon_bg = 2131231679;
        public static int notification_template_icon_low_bg = 2131231680;
        public static int notification_tile_bg = 2131231681;
        public static int notify_panel_notification_icon_bg = 2131231682;
    }

    public static final class id {
        public static int accessibility_action_clickable_span = 2131361816;
        public static int accessibility_custom_action_0 = 2131361817;
        public static int accessibility_custom_action_1 = 2131361818;
        public static int accessibility_custom_action_10 = 2131361819;
        public static int accessibility_custom_action_11 = 2131361820;
        public static int accessibility_custom_action_12 = 2131361821;
        public static int accessibility_custom_action_13 = 2131361822;
        public static int accessibility_custom_action_14 = 2131361823;
        public static int accessibility_custom_action_15 = 2131361824;
        public static int accessibility_custom_action_16 = 2131361825;
        public static int accessibility_custom_action_17 = 2131361826;
        public static int accessibility_custom_action_18 = 2131361827;
        public static int accessibility_custom_action_19 = 2131361828;
        public static int accessibility_custom_action_2 = 2131361829;
        public static int accessibility_custom_action_20 = 2131361830;
        public static int accessibility_custom_action_21 = 2131361831;
        public static int accessibility_custom_action_22 = 2131361832;
        public static int accessibility_custom_action_23 = 2131361833;
        public static int accessibility_custom_action_24 = 2131361834;
        public static int accessibility_custom_action_25 = 2131361835;
        public static int accessibility_custom_action_26 = 2131361836;
        public static int accessibility_custom_action_27 = 2131361837;
        public static int accessibility_custom_action_28 = 2131361838;
        public static int accessibility_custom_action_29 = 2131361839;
        public static int accessibility_custom_action_3 = 2131361840;
        public static int accessibility_custom_action_30 = 2131361841;
        public static int accessibility_custom_action_31 = 2131361842;
        public static int accessibility_custom_action_4 = 2131361843;
        public static int accessibility_custom_action_5 = 2131361844;
        public static int accessibility_custom_action_6 = 2131361845;
        public static int accessibility_custom_action_7 = 2131361846;
        public static int accessibility_custom_action_8 = 2131361847;
        public static int accessibility_custom_action_9 = 2131361848;
        public static int action_container = 2131361858;
        public static int action_divider = 2131361860;
        public static int action_image = 2131361861;
        public static int action_text = 2131361868;
        public static int actions = 2131361869;
        public static int async = 2131361954;
        public static int blocking = 2131362040;
        public static int chronometer = 2131362092;
        public static int coil_request_manager = 2131362109;
        public static int dialog_button = 2131362159;
        public static int forever = 2131362294;
        public static int icon = 2131362358;
        public static int icon_group = 2131362362;
        public static int info = 2131362376;
        public static int italic = 2131362598;
        public static int line1 = 2131362646;
        public static int line3 = 2131362647;
        public static int normal = 2131362940;
        public static int notification_background = 2131362941;
        public static int notification_main_column = 2131362942;
        public static int notification_main_column_container = 2131362943;
        public static int right_icon = 2131363048;
        public static int right_side = 2131363050;
        public static int tag_accessibility_actions = 2131363155;
        public static int tag_accessibility_clickable_spans = 2131363156;
        public static int tag_accessibility_heading = 2131363157;
        public static int tag_accessibility_pane_title = 2131363158;
        public static int tag_on_apply_window_listener = 2131363160;
        public static int tag_on_receive_content_listener = 2131363161;
        public static int tag_on_receive_content_mime_types = 2131363162;
        public static int tag_screen_reader_focusable = 2131363163;
        public static int tag_state_description = 2131363164;
        public static int tag_transition_group = 2131363166;
        public static int tag_unhandled_key_event_manager = 2131363167;
        public static int tag_unhandled_key_listeners = 2131363168;
        public static int tag_window_insets_animation_callback = 2131363169;
        public static int text = 2131363170;
        public static int text2 = 2131363171;
        public static int time = 2131363189;
        public static int title = 2131363192;
        public static int view_tree_lifecycle_owner = 2131363250;
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131427418;
    }

    public static final class layout {
        public static int custom_dialog = 2131558646;
        public static int notification_action = 2131558856;
        public static int notification_action_tombstone = 2131558857;
        public static int notification_template_custom_big = 2131558864;
        public static int notification_template_icon_group = 2131558865;
        public static int notification_template_part_chronometer = 2131558869;
        public static int notification_template_part_time = 2131558870;
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131952221;
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2132017750;
        public static int TextAppearance_Compat_Notification_Info = 2132017751;
        public static int TextAppearance_Compat_Notification_Line2 = 2132017753;
        public static int TextAppearance_Compat_Notification_Time = 2132017756;
        public static int TextAppearance_Compat_Notification_Title = 2132017758;
        public static int Widget_Compat_NotificationActionContainer = 2132018124;
        public static int Widget_Compat_NotificationActionText = 2132018125;
    }

    public static final class styleable {
        public static int AnimatedStateListDrawableCompat_android_constantSize = 3;
        public static int AnimatedStateListDrawableCompat_android_dither;
        public static int AnimatedStateListDrawableCompat_android_enterFadeDuration = 4;
        public static int AnimatedStateListDrawableCompat_android_exitFadeDuration = 5;
        public static int AnimatedStateListDrawableCompat_android_variablePadding = 2;
        public static int AnimatedStateListDrawableCompat_android_visible = 1;
        public static int AnimatedStateListDrawableItem_android_drawable = 1;
        public static int AnimatedStateListDrawableItem_android_id;
        public static int AnimatedStateListDrawableTransition_android_drawable;
        public static int AnimatedStateListDrawableTransition_android_fromId = 2;
        public static int AnimatedStateListDrawableTransition_android_reversible = 3;
        public static int AnimatedStateListDrawableTransition_android_toId = 1;
        public static int Capability_queryPatterns;
        public static int Capability_shortcutMatchRequired = 1;
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int FontFamilyFont_android_font;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int GradientColorItem_android_color;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int StateListDrawableItem_android_drawable;
        public static int StateListDrawable_android_constantSize = 3;
        public static int StateListDrawable_android_dither;
        public static int StateListDrawable_android_enterFadeDuration = 4;
        public static int StateListDrawable_android_exitFadeDuration = 5;
        public static int StateListDrawable_android_variablePadding = 2;
        public static int StateListDrawable_android_visible = 1;
        public static int[] AnimatedStateListDrawableCompat = {16843036, 16843156, 16843157, 16843158, 16843532,
                16843533};
        public static int[] AnimatedStateListDrawableItem = {16842960, 16843161};
        public static int[] AnimatedStateListDrawableTransition = {16843161, 16843849, 16843850, 16843851};
        public static int[] Capability = {2130969604, 2130969662};
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968633, 2130969272};
        public static int[] FontFamily = {2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166,
                2130969167, 2130969168};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969159, 2130969169,
                2130969170, 2130969171, 2130969963};
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
                16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = {16843173, 16844052};
        public static int[] StateListDrawable = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        public static int[] StateListDrawableItem = {16843161};
    }
}
