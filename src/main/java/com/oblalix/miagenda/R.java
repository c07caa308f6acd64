package com.oblalix.miagenda;

/** Identificadores de recursos de la app. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_notif = 0x7f040015;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int servidor = 0x7f0a0019;
        public static int gcm_defaultSenderId = 0x7f0a0013;
        public static int google_crash_reporting_api_key = 0x7f0a0016;
        public static int project_id = 0x7f0a0018;
        public static int google_storage_bucket = 0x7f0a0017;
        public static int google_api_key = 0x7f0a0014;
        public static int google_app_id = 0x7f0a0015;
    }

    public static final class style {
        private style() {}
        public static int App = 0x7f0b0000;
    }

    public static final class color {
        private color() {}
        /** Color de marca. */
        public static int marca = 0x7f02000d;
    }
}
