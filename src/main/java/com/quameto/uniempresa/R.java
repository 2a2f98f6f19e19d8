package com.quameto.uniempresa;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f060041;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_fenix_foreground = 0x7f08007e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_FenixUniempresa = 0x7f0f010f;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int fenix_file_paths = 0x7f110002;
    }
}
