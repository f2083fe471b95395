package hr.valrorel.prototype;

public final class R {
  private R() {
  }

  public static final class string {
    public static int app_name = 2131296258;
    public static int accessibility_description = 2131296256;

    private string() {
    }
  }

  public static final class xml {
    public static int flow_accessibility_service = 2131492864;

    private xml() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    private mipmap() {
    }
  }

  public static final class drawable {
    public static int flow_mark = 2130968576;

    private drawable() {
    }
  }

  public static final class color {
    public static int icon_background = 2130837508;

    private color() {
    }
  }

  public static final class style {
    public static int Theme_FlowHr = 2131361802;

    private style() {
    }
  }
}
