package io.github.teltavio;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2130837504;
        public static int ic_notification = 2130837505;
        public static int tv_banner = 2130837506;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130771968;
        public static int splash_background = 2130771969;
        public static int splash_text = 2130771970;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131034112;
        public static int ic_launcher_round = 2131034113;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131099648;
        public static int notif_channel = 2131099651;
        public static int notif_channel_desc = 2131099652;
        public static int notif_running = 2131099654;
        public static int notif_restart = 2131099653;
        public static int notif_stop = 2131099655;
        public static int starting = 2131099666;
        public static int retry = 2131099657;
        public static int viewer_rebuilt = 2131099667;
        public static int engine_stopped = 2131099650;
        public static int engine_failed = 2131099649;
        public static int page_load_failed = 2131099656;
        public static int save_failed = 2131099658;
        public static int saved = 2131099659;
        public static int saved_to = 2131099664;
        public static int slow_start_hint = 2131099665;
        public static int saved_album_pictures = 2131099661;
        public static int saved_album_movies = 2131099660;
        public static int saved_app_dir_pictures = 2131099663;
        public static int saved_app_dir_movies = 2131099662;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131165184;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2130968576;
    }

    public static final class id {
        private id() {}
        public static int root = 2130903043;
        public static int overlay = 2130903040;
        public static int progress = 2130903041;
        public static int status = 2130903044;
        public static int web = 2130903045;
        public static int retry = 2130903042;
    }
}
