package app.saath.wear;

/** Resource constants. */
public final class R {

  private R() {}

  public static final class color {

    public static int ic_launcher_background = 0x7f02000f;

    private color() {}
  }

  public static final class drawable {

    public static int ic_launcher_foreground = 0x7f040045;

    public static int tile_preview = 0x7f040053;

    private drawable() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class string {

    public static int allergies = 0x7f0a0000;

    public static int app_name = 0x7f0a0002;

    public static int blood_group = 0x7f0a0004;

    public static int call_tpa = 0x7f0a000c;

    public static int cant_reach = 0x7f0a000d;

    public static int cd_allergies = 0x7f0a000e;

    public static int cd_blood = 0x7f0a000f;

    public static int cd_header = 0x7f0a0010;

    public static int cd_pair_code = 0x7f0a0011;

    public static int cd_pair_qr = 0x7f0a0012;

    public static int cd_qr = 0x7f0a0013;

    public static int conditions = 0x7f0a0028;

    public static int demo_data = 0x7f0a002b;

    public static int hospital_mode = 0x7f0a002d;

    public static int hospital_no_phone = 0x7f0a002e;

    public static int link_invalid = 0x7f0a0031;

    public static int link_start = 0x7f0a0032;

    public static int link_steps = 0x7f0a0033;

    public static int link_title = 0x7f0a0034;

    public static int medicines = 0x7f0a0036;

    public static int member_id = 0x7f0a0037;

    public static int no_number = 0x7f0a0039;

    public static int none_recorded = 0x7f0a003a;

    public static int offline_copy = 0x7f0a003c;

    public static int on_your_phone = 0x7f0a003d;

    public static int pair_expired = 0x7f0a003e;

    public static int pair_getting = 0x7f0a003f;

    public static int pair_new_code = 0x7f0a0040;

    public static int pair_offline = 0x7f0a0041;

    public static int pair_waiting = 0x7f0a0042;

    public static int policy = 0x7f0a0043;

    public static int qr_hint = 0x7f0a0044;

    public static int show_qr = 0x7f0a0048;

    public static int show_qr_hint = 0x7f0a0049;

    public static int specimen = 0x7f0a004b;

    public static int tile_allergies = 0x7f0a0053;

    public static int tile_cd = 0x7f0a0054;

    public static int tile_label = 0x7f0a0055;

    public static int tile_title = 0x7f0a0056;

    public static int tile_unlinked_hint = 0x7f0a0057;

    public static int tile_unlinked_title = 0x7f0a0058;

    public static int try_again = 0x7f0a005b;

    public static int try_demo = 0x7f0a005c;

    public static int unlink = 0x7f0a005d;

    public static int updated = 0x7f0a005e;

    public static int updating = 0x7f0a005f;

    private string() {}
  }
}
