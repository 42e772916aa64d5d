package androidx.wear.compose.material3;

public final class R {

  private R() {}

  public static final class drawable {

    public static int wear_m3c_check_animation = 0x7f040054;

    public static int wear_m3c_failure_animation = 0x7f040055;

    public static int wear_m3c_open_on_phone_animation = 0x7f040056;

    private drawable() {}
  }

  public static final class plurals {

    public static int wear_m3c_time_picker_hours_content_description = 0x7f090000;

    public static int wear_m3c_time_picker_minutes_content_description = 0x7f090001;

    public static int wear_m3c_time_picker_seconds_content_description = 0x7f090002;

    private plurals() {}
  }

  public static final class string {

    public static int wear_m3c_alert_dialog_content_description_confirm_button = 0x7f0a0060;

    public static int wear_m3c_alert_dialog_content_description_dismiss_button = 0x7f0a0061;

    public static int wear_m3c_date_picker_day = 0x7f0a0062;

    public static int wear_m3c_date_picker_heading = 0x7f0a0063;

    public static int wear_m3c_date_picker_month = 0x7f0a0064;

    public static int wear_m3c_date_picker_year = 0x7f0a0065;

    public static int wear_m3c_open_on_phone = 0x7f0a0066;

    public static int wear_m3c_open_on_phone_icon_content_description = 0x7f0a0067;

    public static int wear_m3c_picker_click_to_adjust_hint = 0x7f0a0068;

    public static int wear_m3c_picker_click_to_select_hint = 0x7f0a0069;

    public static int wear_m3c_picker_confirm_button_content_description = 0x7f0a006a;

    public static int wear_m3c_picker_next_button_content_description = 0x7f0a006b;

    public static int wear_m3c_slider_decrease_content_description = 0x7f0a006c;

    public static int wear_m3c_slider_increase_content_description = 0x7f0a006d;

    public static int wear_m3c_time_picker_heading = 0x7f0a006e;

    public static int wear_m3c_time_picker_hour = 0x7f0a006f;

    public static int wear_m3c_time_picker_minute = 0x7f0a0070;

    public static int wear_m3c_time_picker_period = 0x7f0a0071;

    public static int wear_m3c_time_picker_second = 0x7f0a0072;

    private string() {}
  }
}
