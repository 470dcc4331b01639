package app.calnovo.incomingcallkit;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_incoming_call = 2131427356;
    }

    public static final class id {
        private id() {
        }

        public static int incoming_call_accept = 2131230838;
        public static int incoming_call_app_name = 2131230839;
        public static int incoming_call_decline = 2131230840;
        public static int incoming_call_handle = 2131230841;
        public static int incoming_call_title = 2131230842;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_IncomingCallKit_FullScreen = 2131689749;
    }
}
