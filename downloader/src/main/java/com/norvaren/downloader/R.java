package com.norvaren.downloader;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int mgrp_download_action_bg = 2131165372;
    public static final int mgrp_download_progress_bar = 2131165373;

    private drawable() {}
  }

  public static final class id {
    public static final int mgrp_download_action = 2131231094;
    public static final int mgrp_download_desc = 2131231095;
    public static final int mgrp_download_icon = 2131231096;
    public static final int mgrp_download_progress = 2131231097;
    public static final int mgrp_download_result = 2131231098;
    public static final int mgrp_download_root = 2131231099;
    public static final int mgrp_download_size = 2131231100;
    public static final int mgrp_download_status = 2131231101;
    public static final int mgrp_download_text = 2131231102;

    private id() {}
  }

  public static final class layout {
    public static final int mgrp_download_notification = 2131427470;

    private layout() {}
  }

  public static final class string {
    public static final int mgrp_notif_bg_in_progress = 2131624130;
    public static final int mgrp_notif_channel_name = 2131624131;
    public static final int mgrp_notif_completed = 2131624132;
    public static final int mgrp_notif_downloading = 2131624133;
    public static final int mgrp_notif_pause = 2131624134;
    public static final int mgrp_notif_paused = 2131624135;
    public static final int mgrp_notif_resume = 2131624136;

    private string() {}
  }

  public static final class style {
    public static final int mgrp_notif_progress = 2131689848;
    public static final int mgrp_notif_text = 2131689849;
    public static final int mgrp_notif_title = 2131689850;

    private style() {}
  }
}
