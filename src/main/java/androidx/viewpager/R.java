package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int alpha = 0x7f040027;
    public static int font = 0x7f04007e;
    public static int fontProviderAuthority = 0x7f040080;
    public static int fontProviderCerts = 0x7f040081;
    public static int fontProviderFetchStrategy = 0x7f040083;
    public static int fontProviderFetchTimeout = 0x7f040084;
    public static int fontProviderPackage = 0x7f040085;
    public static int fontProviderQuery = 0x7f040086;
    public static int fontStyle = 0x7f040088;
    public static int fontVariationSettings = 0x7f040089;
    public static int fontWeight = 0x7f04008a;
    public static int ttcIndex = 0x7f040115;
  }

  public static final class color {
    private color() {}

    public static int notification_action_color_filter = 0x7f06004d;
    public static int notification_icon_bg_color = 0x7f06004e;
    public static int ripple_material_light = 0x7f060058;
    public static int secondary_text_default_material_light = 0x7f06005a;
  }

  public static final class dimen {
    private dimen() {}

    public static int compat_button_inset_horizontal_material = 0x7f07004e;
    public static int compat_button_inset_vertical_material = 0x7f07004f;
    public static int compat_button_padding_horizontal_material = 0x7f070050;
    public static int compat_button_padding_vertical_material = 0x7f070051;
    public static int compat_control_corner_material = 0x7f070052;
    public static int compat_notification_large_icon_max_height = 0x7f070053;
    public static int compat_notification_large_icon_max_width = 0x7f070054;
    public static int notification_action_icon_size = 0x7f07005f;
    public static int notification_action_text_size = 0x7f070060;
    public static int notification_big_circle_margin = 0x7f070061;
    public static int notification_content_margin_start = 0x7f070062;
    public static int notification_large_icon_height = 0x7f070063;
    public static int notification_large_icon_width = 0x7f070064;
    public static int notification_main_column_padding_top = 0x7f070065;
    public static int notification_media_narrow_margin = 0x7f070066;
    public static int notification_right_icon_size = 0x7f070067;
    public static int notification_right_side_padding_top = 0x7f070068;
    public static int notification_small_icon_background_padding = 0x7f070069;
    public static int notification_small_icon_size_as_large = 0x7f07006a;
    public static int notification_subtext_size = 0x7f07006b;
    public static int notification_top_pad = 0x7f07006c;
    public static int notification_top_pad_large_text = 0x7f07006d;
  }

  public static final class drawable {
    private drawable() {}

    public static int notification_action_background = 0x7f08007f;
    public static int notification_bg = 0x7f080080;
    public static int notification_bg_low = 0x7f080081;
    public static int notification_bg_low_normal = 0x7f080082;
    public static int notification_bg_low_pressed = 0x7f080083;
    public static int notification_bg_normal = 0x7f080084;
    public static int notification_bg_normal_pressed = 0x7f080085;
    public static int notification_icon_background = 0x7f080086;
    public static int notification_template_icon_bg = 0x7f080088;
    public static int notification_template_icon_low_bg = 0x7f080089;
    public static int notification_tile_bg = 0x7f08008a;
    public static int notify_panel_notification_icon_bg = 0x7f08008b;
  }

  public static final class id {
    private id() {}

    public static int action_container = 0x7f09002e;
    public static int action_divider = 0x7f090030;
    public static int action_image = 0x7f090031;
    public static int action_text = 0x7f090037;
    public static int actions = 0x7f090038;
    public static int async = 0x7f090040;
    public static int blocking = 0x7f090044;
    public static int chronometer = 0x7f09004a;
    public static int forever = 0x7f09005f;
    public static int icon = 0x7f090065;
    public static int icon_group = 0x7f090066;
    public static int info = 0x7f09006a;
    public static int italic = 0x7f09006b;
    public static int line1 = 0x7f09006d;
    public static int line3 = 0x7f09006e;
    public static int normal = 0x7f090076;
    public static int notification_background = 0x7f090077;
    public static int notification_main_column = 0x7f090078;
    public static int notification_main_column_container = 0x7f090079;
    public static int right_icon = 0x7f090081;
    public static int right_side = 0x7f090082;
    public static int tag_transition_group = 0x7f0900a9;
    public static int tag_unhandled_key_event_manager = 0x7f0900aa;
    public static int tag_unhandled_key_listeners = 0x7f0900ab;
    public static int text = 0x7f0900ad;
    public static int text2 = 0x7f0900ae;
    public static int time = 0x7f0900b1;
    public static int title = 0x7f0900b2;
  }

  public static final class integer {
    private integer() {}

    public static int status_bar_notification_info_maxnum = 0x7f0a0005;
  }

  public static final class layout {
    private layout() {}

    public static int notification_action = 0x7f0c0022;
    public static int notification_action_tombstone = 0x7f0c0023;
    public static int notification_template_custom_big = 0x7f0c0024;
    public static int notification_template_icon_group = 0x7f0c0025;
    public static int notification_template_part_chronometer = 0x7f0c0026;
    public static int notification_template_part_time = 0x7f0c0027;
  }

  public static final class string {
    private string() {}

    public static int status_bar_notification_info_overflow = 0x7f0e0047;
  }

  public static final class style {
    private style() {}

    public static int TextAppearance_Compat_Notification = 0x7f0f00ed;
    public static int TextAppearance_Compat_Notification_Info = 0x7f0f00ee;
    public static int TextAppearance_Compat_Notification_Line2 = 0x7f0f00ef;
    public static int TextAppearance_Compat_Notification_Time = 0x7f0f00f0;
    public static int TextAppearance_Compat_Notification_Title = 0x7f0f00f1;
    public static int Widget_Compat_NotificationActionContainer = 0x7f0f015e;
    public static int Widget_Compat_NotificationActionText = 0x7f0f015f;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] ColorStateListItem = { 0x010101a5, 0x0101031f, 0x01010647, 0x7f040027, 0x7f04009c };
    public static int ColorStateListItem_android_color = 0;
    public static int ColorStateListItem_android_alpha = 1;
    public static int ColorStateListItem_android_lStar = 2;
    public static int ColorStateListItem_alpha = 3;
    public static int ColorStateListItem_lStar = 4;
    public static int[] FontFamily = { 0x7f040080, 0x7f040081, 0x7f040082, 0x7f040083, 0x7f040084, 0x7f040085, 0x7f040086, 0x7f040087 };
    public static int FontFamily_fontProviderAuthority = 0;
    public static int FontFamily_fontProviderCerts = 1;
    public static int FontFamily_fontProviderFallbackQuery = 2;
    public static int FontFamily_fontProviderFetchStrategy = 3;
    public static int FontFamily_fontProviderFetchTimeout = 4;
    public static int FontFamily_fontProviderPackage = 5;
    public static int FontFamily_fontProviderQuery = 6;
    public static int FontFamily_fontProviderSystemFontFamily = 7;
    public static int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f04007e, 0x7f040088, 0x7f040089, 0x7f04008a, 0x7f040115 };
    public static int FontFamilyFont_android_fontWeight = 1;
    public static int FontFamilyFont_android_fontStyle = 2;
    public static int FontFamilyFont_android_ttcIndex = 3;
    public static int FontFamilyFont_android_fontVariationSettings = 4;
    public static int FontFamilyFont_android_font = 0;
    public static int FontFamilyFont_font = 5;
    public static int FontFamilyFont_fontStyle = 6;
    public static int FontFamilyFont_fontVariationSettings = 7;
    public static int FontFamilyFont_fontWeight = 8;
    public static int FontFamilyFont_ttcIndex = 9;
    public static int[] GradientColor = { 0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };
    public static int GradientColor_android_startColor = 0;
    public static int GradientColor_android_endColor = 1;
    public static int GradientColor_android_type = 2;
    public static int GradientColor_android_centerX = 3;
    public static int GradientColor_android_centerY = 4;
    public static int GradientColor_android_gradientRadius = 5;
    public static int GradientColor_android_tileMode = 6;
    public static int GradientColor_android_centerColor = 7;
    public static int GradientColor_android_startX = 8;
    public static int GradientColor_android_startY = 9;
    public static int GradientColor_android_endX = 10;
    public static int GradientColor_android_endY = 11;
    public static int[] GradientColorItem = { 0x010101a5, 0x01010514 };
    public static int GradientColorItem_android_color = 0;
    public static int GradientColorItem_android_offset = 1;
  }
}
