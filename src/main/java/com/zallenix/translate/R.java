package com.zallenix.translate;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_launcher = 2131231003;

        private drawable() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131951633;
        public static final int AppTheme = 2131951634;

        private style() {
        }
    }
}
