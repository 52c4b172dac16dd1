package com.ralrilin.client;

/** Resource id constants. */
public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class id {
        public static int webView = 0x7f0801c5;
        public static int updateOverlay = 0x7f0801b8;
        public static int updateTitle = 0x7f0801bc;
        public static int updateStatus = 0x7f0801bb;
        public static int updatePercent = 0x7f0801b9;
        public static int updateProgress = 0x7f0801ba;
        private id() {}
    }

    public static final class drawable {
        public static int splash_logo = 0x7f0700e1;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_Ralrilin = 0x7f100274;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f120000;
        private xml() {}
    }
}
