package dev.belvinor.calltranslator;

public final class R {

    private R() {}

    public static final class color {
        public static int colorAccent = 0x7f05002f;
        public static int colorPrimary = 0x7f050030;
        public static int colorPrimaryDark = 0x7f050031;
        public static int ic_launcher_background = 0x7f050047;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070075;
        public static int ic_launcher_foreground = 0x7f070076;
        public static int splash = 0x7f070088;
        private drawable() {}
    }

    public static final class id {
        public static int accept = 0x7f080006;
        public static int accept_label = 0x7f080007;
        public static int avatar = 0x7f080044;
        public static int caller_name = 0x7f08004e;
        public static int decline = 0x7f08005d;
        public static int decline_label = 0x7f08005e;
        public static int webview = 0x7f0800d9;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001d;
        public static int capacitor_bridge_layout_main = 0x7f0b0020;
        public static int ct_call_screen = 0x7f0b0021;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        private mipmap() {}
    }

    public static final class raw {
        public static int ringtone = 0x7f0d0003;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001e;
        public static int custom_url_scheme = 0x7f0e0039;
        public static int default_web_client_id = 0x7f0e003a;
        public static int gcm_defaultSenderId = 0x7f0e003f;
        public static int google_api_key = 0x7f0e0040;
        public static int google_app_id = 0x7f0e0041;
        public static int google_crash_reporting_api_key = 0x7f0e0042;
        public static int google_storage_bucket = 0x7f0e0043;
        public static int notif_accept = 0x7f0e0045;
        public static int notif_channel_calls = 0x7f0e0046;
        public static int notif_channel_calls_desc = 0x7f0e0047;
        public static int notif_channel_messages = 0x7f0e0048;
        public static int notif_channel_messages_desc = 0x7f0e0049;
        public static int notif_decline = 0x7f0e004a;
        public static int notif_incoming_call = 0x7f0e004b;
        public static int notif_incoming_video_call = 0x7f0e004c;
        public static int package_name = 0x7f0e004d;
        public static int project_id = 0x7f0e004e;
        public static int title_activity_main = 0x7f0e0051;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f110001;
        public static int file_paths = 0x7f110002;
        private xml() {}
    }
}
