package pro.garrotor.chats;

public final class R {
  private R() {}

  public static final class color {
    public static int accent=0x7f020000;
    public static int bg=0x7f020003;
    public static int green=0x7f020015;
    public static int red=0x7f020018;
    private color() {}
  }

  public static final class drawable {
    public static int ic_call=0x7f040015;
    public static int ic_fg_maskable=0x7f04001c;
    public static int ic_hang=0x7f04001d;
    public static int ic_stat=0x7f04001e;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f080000;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0a0001;
    private string() {}
  }

  public static final class style {
    public static int Theme_Chats=0x7f0b0005;
    public static int Theme_Chats_Call=0x7f0b0006;
    private style() {}
  }

  public static final class xml {
    public static int file_paths=0x7f0d0000;
    private xml() {}
  }
}
