package com.example.goibible;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f020002;

    public static int ic_launcher_background = 0x7f020005;

    public static int purple_200 = 0x7f020008;

    public static int purple_500 = 0x7f020009;

    public static int purple_700 = 0x7f02000a;

    public static int teal_200 = 0x7f02000b;

    public static int teal_700 = 0x7f02000c;

    public static int white = 0x7f02000f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_bookmark = 0x7f040000;

    public static int ic_delete = 0x7f040007;

    public static int ic_first = 0x7f040008;

    public static int ic_info = 0x7f040009;

    public static int ic_last = 0x7f04000a;

    public static int ic_lock = 0x7f04000b;

    public static int ic_lock_open = 0x7f04000c;

    public static int ic_next = 0x7f04000d;

    public static int ic_prev = 0x7f04000e;

    public static int ic_randomizer = 0x7f04000f;

    public static int ic_search = 0x7f040010;

    public static int ic_settings = 0x7f040011;

    public static int ic_split = 0x7f040012;
  }

  public static final class font {
    private font() {}

    public static int literata = 0x7f050000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_foreground = 0x7f090001;

    public static int ic_launcher_round = 0x7f090002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0003;
  }

  public static final class style {
    private style() {}

    public static int Theme_GOIBible = 0x7f0b0009;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0d0000;

    public static int data_extraction_rules = 0x7f0d0001;
  }
}
