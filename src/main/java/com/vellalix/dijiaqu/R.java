package com.vellalix.dijiaqu;

public final class R {

    private R() {}

    public static final class drawable {
        public static int blue = 0x7f050000;
        public static int icon = 0x7f050007;
        private drawable() {}
    }

    public static final class id {
        public static int watch = 0x7f060058;
        private id() {}
    }

    public static final class layout {
        public static int watch = 0x7f080009;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class xml {
        public static int widget = 0x7f0c0000;
        private xml() {}
    }
}
