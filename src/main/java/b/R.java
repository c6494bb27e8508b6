package b;

public final class R {
    private R() {}

    public static final class attr {
        /**  The alpha for the color.
          */
        public static final int alpha = 0x7f010000;
        /**  The file name of the font
          */
        public static final int font = 0x7f010001;
        /**  The authority for querying font provider.
          */
        public static final int fontProviderAuthority = 0x7f010002;
        /**  The certificates that fonts should be matched against.
          */
        public static final int fontProviderCerts = 0x7f010003;
        /**  The fetch strategy for the font provider request.
          */
        public static final int fontProviderFetchStrategy = 0x7f010004;
        /**  The timeout for the fetch call.
          */
        public static final int fontProviderFetchTimeout = 0x7f010005;
        /**  The package of the font provider.
          */
        public static final int fontProviderPackage = 0x7f010006;
        /**  The query string for the font provider request.
          */
        public static final int fontProviderQuery = 0x7f010007;
        /**  Specify a font style.
          */
        public static final int fontStyle = 0x7f010008;
        /**  The variation settings to be applied to the font.
          */
        public static final int fontVariationSettings = 0x7f010009;
        /**  Specify a font weight.
          */
        public static final int fontWeight = 0x7f01000a;
        /**  The index of the font in the font collection file.
          */
        public static final int ttcIndex = 0x7f01000b;

        private attr() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 0x7f020005;
        /**  The colors used as the default color for the notification icon background.
          */
        public static final int notification_icon_bg_color = 0x7f020006;
        public static final int ripple_material_light = 0x7f020007;
        public static final int secondary_text_default_material_light = 0x7f020008;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f030000;
        public static final int compat_button_inset_vertical_material = 0x7f030001;
        public static final int compat_button_padding_horizontal_material = 0x7f030002;
        public static final int compat_button_padding_vertical_material = 0x7f030003;
        public static final int compat_control_corner_material = 0x7f030004;
        public static final int compat_notification_large_icon_max_height = 0x7f030005;
        public static final int compat_notification_large_icon_max_width = 0x7f030006;
        public static final int notification_action_icon_size = 0x7f030008;
        public static final int notification_action_text_size = 0x7f030009;
        public static final int notification_big_circle_margin = 0x7f03000a;
        public static final int notification_content_margin_start = 0x7f03000b;
        public static final int notification_large_icon_height = 0x7f03000c;
        public static final int notification_large_icon_width = 0x7f03000d;
        public static final int notification_main_column_padding_top = 0x7f03000e;
        public static final int notification_media_narrow_margin = 0x7f03000f;
        public static final int notification_right_icon_size = 0x7f030010;
        public static final int notification_right_side_padding_top = 0x7f030011;
        public static final int notification_small_icon_background_padding = 0x7f030012;
        public static final int notification_small_icon_size_as_large = 0x7f030013;
        public static final int notification_subtext_size = 0x7f030014;
        public static final int notification_top_pad = 0x7f030015;
        public static final int notification_top_pad_large_text = 0x7f030016;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 0x7f04000c;
        /**  The background of the notification template.
          */
        public static final int notification_bg = 0x7f04000d;
        /**  A version of notification_bg for low-priority notifications.
          */
        public static final int notification_bg_low = 0x7f04000e;
        public static final int notification_bg_low_normal = 0x7f04000f;
        public static final int notification_bg_low_pressed = 0x7f040010;
        public static final int notification_bg_normal = 0x7f040011;
        public static final int notification_bg_normal_pressed = 0x7f040012;
        public static final int notification_icon_background = 0x7f040013;
        public static final int notification_template_icon_bg = 0x7f040014;
        /**  A version of notification_template_icon_bg for low-priority notifications.
          */
        public static final int notification_template_icon_low_bg = 0x7f040015;
        public static final int notification_tile_bg = 0x7f040016;
        public static final int notify_panel_notification_icon_bg = 0x7f040017;

        private drawable() {}
    }

    public static final class id {
        public static final int action_container = 0x7f050000;
        public static final int action_divider = 0x7f050001;
        public static final int action_image = 0x7f050002;
        public static final int action_text = 0x7f050003;
        public static final int actions = 0x7f050004;
        public static final int async = 0x7f05000e;
        public static final int blocking = 0x7f050023;
        public static final int chronometer = 0x7f05003e;
        public static final int forever = 0x7f050071;
        /**  The notification icon.
          */
        public static final int icon = 0x7f050086;
        public static final int icon_group = 0x7f050087;
        public static final int info = 0x7f050089;
        /**  The italic font.
          */
        public static final int italic = 0x7f05008f;
        public static final int line1 = 0x7f050093;
        public static final int line3 = 0x7f050094;
        /**  The normal font.
          */
        public static final int normal = 0x7f0500b7;
        public static final int notification_background = 0x7f0500bb;
        public static final int notification_main_column = 0x7f0500bc;
        public static final int notification_main_column_container = 0x7f0500bd;
        public static final int right_icon = 0x7f0500ed;
        public static final int right_side = 0x7f0500ee;
        public static final int tag_transition_group = 0x7f050108;
        public static final int tag_unhandled_key_event_manager = 0x7f050109;
        public static final int tag_unhandled_key_listeners = 0x7f05010a;
        public static final int text = 0x7f05011a;
        public static final int text2 = 0x7f05011b;
        public static final int time = 0x7f050120;
        public static final int title = 0x7f050124;

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 0x7f060000;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 0x7f070017;
        public static final int notification_action_tombstone = 0x7f070018;
        public static final int notification_template_custom_big = 0x7f070019;
        public static final int notification_template_icon_group = 0x7f07001a;
        public static final int notification_template_part_chronometer = 0x7f07001b;
        public static final int notification_template_part_time = 0x7f07001c;

        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f080002;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f090008;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f090009;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f09000a;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f09000b;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f09000c;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f09000d;
        public static final int Widget_Compat_NotificationActionText = 0x7f09000e;

        private style() {}
    }

    public static final class styleable {
        /**  Attributes of a color state list item.
          */
        public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 0x7f010000};
        /**  Used by {@link ColorStateListItem} to specify the alpha value for the color state list item.
          */
        public static final int ColorStateListItem_alpha = 2;
        /**  Used by {@link ColorStateListItem} to specify the alpha value for the color state list item.
          */
        public static final int ColorStateListItem_android_alpha = 1;
        /**  Used by {@link ColorStateListItem} to specify the color for the color state list item.
          */
        public static final int ColorStateListItem_android_color = 0;
        /**  Attributes of a font family.
          */
        public static final int[] FontFamily = new int[]{0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007};
        /**  The authority for querying font provider.
          */
        public static final int FontFamily_fontProviderAuthority = 0;
        /**  The certificates that fonts should be matched against.
          */
        public static final int FontFamily_fontProviderCerts = 1;
        /**  The fetch strategy for the font provider request.
          */
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        /**  The timeout for the fetching for font provider request.
          */
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        /**  The package of the font provider.
          */
        public static final int FontFamily_fontProviderPackage = 4;
        /**  The query string for the font provider request.
          */
        public static final int FontFamily_fontProviderQuery = 5;
        /**  Attributes of a font in a font family.
          */
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 0x7f010001, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b};
        /**  Attribute to specify the file name of a font.
          */
        public static final int FontFamilyFont_android_font = 0;
        /**  Attribute to specify the style of a font.
          */
        public static final int FontFamilyFont_android_fontStyle = 2;
        /**  Attribute to specify the variation settings.
          */
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        /**  Attribute to specify the weight of a font.
          */
        public static final int FontFamilyFont_android_fontWeight = 1;
        /**  Attribute to specify the font collection index.
          */
        public static final int FontFamilyFont_android_ttcIndex = 3;
        /**  The file name of the font
          */
        public static final int FontFamilyFont_font = 5;
        /**  Specify a font style.
          */
        public static final int FontFamilyFont_fontStyle = 6;
        /**  The variation settings to be applied to the font.
          */
        public static final int FontFamilyFont_fontVariationSettings = 7;
        /**  Specify a font weight.
          */
        public static final int FontFamilyFont_fontWeight = 8;
        /**  The index of the font in the font collection file.
          */
        public static final int FontFamilyFont_ttcIndex = 9;
        /**  Attributes of a gradient color.
          */
        public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        /**  A color value for gradient's center color.
          */
        public static final int GradientColor_android_centerColor = 7;
        /**  The x coordinate of the center of the gradient within the gradient object.
          */
        public static final int GradientColor_android_centerX = 3;
        /**  The y coordinate of the center of the gradient within the gradient object.
          */
        public static final int GradientColor_android_centerY = 4;
        /**  A color value for gradient's end color.
          */
        public static final int GradientColor_android_endColor = 1;
        /**  The x coordinate of the end point origin of the gradient within the shape.
          */
        public static final int GradientColor_android_endX = 10;
        /**  The y coordinate of the end point origin of the gradient within the shape.
          */
        public static final int GradientColor_android_endY = 11;
        /**  The radius of the central color of the gradient.
          */
        public static final int GradientColor_android_gradientRadius = 5;
        /**  A color value for gradient's start color.
          */
        public static final int GradientColor_android_startColor = 0;
        /**  The x coordinate of the start point origin of the gradient within the shape.
          */
        public static final int GradientColor_android_startX = 8;
        /**  The y coordinate of the start point origin of the gradient within the shape.
          */
        public static final int GradientColor_android_startY = 9;
        /**  The Shader tile mode
          */
        public static final int GradientColor_android_tileMode = 6;
        /**  The type of gradient
          */
        public static final int GradientColor_android_type = 2;
        /**  Attributes of a gradient color item.
          */
        public static final int[] GradientColorItem = new int[]{16843173, 16844052};
        /**  Defines the color of the gradient at this item.
          */
        public static final int GradientColorItem_android_color = 0;
        /**  Defines the offset of the color stop along the gradient line.
          */
        public static final int GradientColorItem_android_offset = 1;

        private styleable() {}
    }
}
