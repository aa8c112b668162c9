package studio.dalsanex;

/** Application resource identifiers. */
public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;
  }

  public static final class drawable {
    private drawable() {}

    public static int studio_foreground = 0x7f070014;
  }

  public static final class color {
    private color() {}

    public static int icon_background = 0x7f050004;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0f0000;
    public static int data_extraction_rules = 0x7f0f0001;
    public static int file_paths = 0x7f0f0002;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0d0000;
  }
}
