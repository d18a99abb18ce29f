package com.calnolor;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int toggleButton = 0x7f0800a7;
        public static int statusText = 0x7f08008e;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f07005d;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c001c;
    }
}
