package com.quaroren.kiosk;

public final class R {

    private R() {}

    /** Color definitions */
    public static final class color {

        private color() {}

        public static int ink = 0x7f010000;
        public static int red = 0x7f010001;
    }

    /** Image resources */
    public static final class drawable {

        private drawable() {}

        public static int app_icon = 0x7f020000;
    }

    /** Style definitions */
    public static final class style {

        private style() {}

        public static int KioskTheme = 0x7f030000;
    }

    /** XML resource files */
    public static final class xml {

        private xml() {}

        public static int device_admin = 0x7f040000;
    }
}
