package ru.ralmetia.aishrebuild;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f08007e;
    public static int presplash = 0x7f08008c;
  }

  public static final class id {
    private id() {}

    public static int author = 0x7f090041;
    public static int emptyText = 0x7f090057;
    public static int icon = 0x7f090065;
    public static int projectList = 0x7f09007f;
    public static int title = 0x7f0900b2;
  }

  public static final class layout {
    private layout() {}

    public static int chooser_item = 0x7f0c001c;
    public static int main = 0x7f0c0021;
    public static int project_chooser = 0x7f0c0028;
    public static int project_empty = 0x7f0c0029;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int icon = 0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001e;
    public static int presplash_color = 0x7f0e0044;
    public static int private_version = 0x7f0e0045;
    public static int urlScheme = 0x7f0e0048;
  }

  public static final class style {
    private style() {}

    public static int KivySupportCutout = 0x7f0f00a1;
  }
}
