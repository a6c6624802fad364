package androidx.viewpager;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int alpha = 2130968631;
        public static final int font = 2130969164;
        public static final int fontProviderAuthority = 2130969166;
        public static final int fontProviderCerts = 2130969167;
        public static final int fontProviderFetchStrategy = 2130969169;
        public static final int fontProviderFetchTimeout = 2130969170;
        public static final int fontProviderPackage = 2130969171;
        public static final int fontProviderQuery = 2130969172;
        public static final int fontStyle = 2130969174;
        public static final int fontVariationSettings = 2130969175;
        public static final int fontWeight = 2130969176;
        public static final int ttcIndex = 2130970113;

        private attr() {
        }
    }
    public static final class drawable {
        public static final int notification_action_background = 2131231108;
        public static final int notification_bg = 2131231109;
        public static final int notification_bg_low = 2131231110;
        public static final int notification_bg_low_normal = 2131231111;
        public static final int notification_bg_low_pressed = 2131231112;
        public static final int notification_bg_normal = 2131231113;
        public static final int notification_bg_normal_pressed = 2131231114;
        public static final int notification_icon_background = 2131231115;
        public static final int notification_template_icon_bg = 2131231117;
        public static final int notification_template_icon_low_bg = 2131231118;
        public static final int notification_tile_bg = 2131231119;
        public static final int notify_panel_notification_icon_bg = 2131231120;

        private drawable() {
        }
    }

    public static final class style {
        public static final int Widget_Compat_NotificationActionContainer = 2132018136;
        public static final int Widget_Compat_NotificationActionText = 2132018137;
        public static final int TextAppearance_Compat_Notification = 2132017713;
        public static final int TextAppearance_Compat_Notification_Info = 2132017714;
        public static final int TextAppearance_Compat_Notification_Line2 = 2132017716;
        public static final int TextAppearance_Compat_Notification_Time = 2132017719;
        public static final int TextAppearance_Compat_Notification_Title = 2132017721;
        private style() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131624143;
        public static final int notification_action_tombstone = 2131624144;
        public static final int notification_template_custom_big = 2131624151;
        public static final int notification_template_icon_group = 2131624152;
        public static final int notification_template_part_chronometer = 2131624156;
        public static final int notification_template_part_time = 2131624157;

        private layout() {
        }
    }
    public static final class styleable {
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_lStar = 4;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_type = 2;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968631, 2130969358};
        public static final int[] FontFamily = new int[]{2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969164, 2130969174, 2130969175, 2130969176, 2130970113};
        public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = new int[]{16843173, 16844052};
        private styleable() {
        }
    }
    public static final class id {
        public static final int async = 2131427423;
        public static final int blocking = 2131427444;
        public static final int forever = 2131427681;
        public static final int normal = 2131427928;
        public static final int chronometer = 2131427487;
        public static final int icon_group = 2131427742;
        public static final int info = 2131427750;
        public static final int italic = 2131427760;
        public static final int line3 = 2131427827;
        public static final int title = 2131428167;
        public static final int action_container = 2131427394;
        public static final int action_divider = 2131427396;
        public static final int action_image = 2131427400;
        public static final int action_text = 2131427406;
        public static final int actions = 2131427407;
        public static final int icon = 2131427740;
        public static final int line1 = 2131427826;
        public static final int notification_background = 2131427930;
        public static final int notification_main_column = 2131427931;
        public static final int notification_main_column_container = 2131427932;
        public static final int right_icon = 2131428032;
        public static final int right_side = 2131428033;
        public static final int tag_transition_group = 2131428142;
        public static final int tag_unhandled_key_event_manager = 2131428143;
        public static final int tag_unhandled_key_listeners = 2131428144;
        public static final int text = 2131428146;
        public static final int text2 = 2131428147;
        public static final int time = 2131428166;

        private id() {
        }
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165270;
        public static final int compat_button_inset_vertical_material = 2131165271;
        public static final int compat_button_padding_horizontal_material = 2131165272;
        public static final int compat_button_padding_vertical_material = 2131165273;
        public static final int compat_control_corner_material = 2131165274;
        public static final int compat_notification_large_icon_max_height = 2131165275;
        public static final int compat_notification_large_icon_max_width = 2131165276;
        public static final int notification_action_icon_size = 2131166260;
        public static final int notification_action_text_size = 2131166261;
        public static final int notification_big_circle_margin = 2131166262;
        public static final int notification_content_margin_start = 2131166263;
        public static final int notification_large_icon_height = 2131166264;
        public static final int notification_large_icon_width = 2131166265;
        public static final int notification_main_column_padding_top = 2131166266;
        public static final int notification_media_narrow_margin = 2131166267;
        public static final int notification_right_icon_size = 2131166268;
        public static final int notification_right_side_padding_top = 2131166269;
        public static final int notification_small_icon_background_padding = 2131166270;
        public static final int notification_small_icon_size_as_large = 2131166271;
        public static final int notification_subtext_size = 2131166272;
        public static final int notification_top_pad = 2131166273;
        public static final int notification_top_pad_large_text = 2131166274;

        private dimen() {
        }
    }
    public static final class color {
        public static final int notification_action_color_filter = 2131100484;
        public static final int notification_icon_bg_color = 2131100485;
        public static final int ripple_material_light = 2131100533;
        public static final int secondary_text_default_material_light = 2131100536;

        private color() {
        }
    }
    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131492973;

        private integer() {
        }
    }
    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131951946;

        private string() {
        }
    }
}
