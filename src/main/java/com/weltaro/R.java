package com.weltaro;

public final class R {
    private R() {}

    public static final class style {
        private style() {}

        public static int Theme_WeltaRo = 2131492911;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131623936;
        public static int data_extraction_rules = 2131623937;
        public static int file_paths = 2131623938;
    }
}
