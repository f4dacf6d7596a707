package me.ixrotra.mfa;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int accent            = 0x7f060019;
        public static int background        = 0x7f06001e;
        public static int green             = 0x7f060060;
        public static int red               = 0x7f0602f8;
        public static int text_primary      = 0x7f060305;
        public static int text_secondary    = 0x7f060306;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_check          = 0x7f08008f;
        public static int ic_close          = 0x7f080092;
        public static int ic_fingerprint    = 0x7f080093;
        public static int ic_launcher       = 0x7f080095;
    }
    public static final class id {
        private id() {}
        public static int icon              = 0x7f0900c0;
        public static int statusText        = 0x7f090182;
        public static int subText           = 0x7f090185;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main     = 0x7f0c001c;
    }
    public static final class string {
        private string() {}
        public static int app_name          = 0x7f0f001c;
    }
    public static final class style {
        private style() {}
        public static int Theme_HomelabMFA  = 0x7f100227;
    }
}
