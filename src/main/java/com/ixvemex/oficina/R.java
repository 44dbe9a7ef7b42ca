package com.ixvemex.oficina;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_route_notice = 0x7f040015;
    public static int oficina = 0x7f040022;

    private drawable() {}
  }

  public static final class string {
    public static int gcm_defaultSenderId = 0x7f090013;
    public static int google_api_key = 0x7f090014;
    public static int google_app_id = 0x7f090015;
    public static int google_crash_reporting_api_key = 0x7f090016;
    public static int google_storage_bucket = 0x7f090017;
    public static int project_id = 0x7f090018;

    private string() {}
  }

  public static final class xml {
    public static int office_exports = 0x7f0c0000;

    private xml() {}
  }
}
