package com.lansara.client;

public final class R {
    private R() {}

    public static final class style {
        public static int AppTheme = 0x7f020000;
        private style() {}
    }

    public static final class drawable {
        public static int app_icon = 0x7f010000;
        public static int ic_power = 0x7f010001;
        public static int poland = 0x7f010002;
        public static int tv_banner = 0x7f010003;
        private drawable() {}
    }
}
