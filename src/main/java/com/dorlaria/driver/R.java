package com.dorlaria.driver;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int sabor_purple = 2131034884;

        public static int sabor_white = 2131034885;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_deliveries = 2131165348;

        public static int ic_home = 2131165349;

        public static int ic_key = 2131165350;

        public static int ic_launcher_foreground = 2131165352;

        public static int ic_location = 2131165353;

        public static int ic_logout = 2131165354;

        public static int ic_more = 2131165358;

        public static int ic_notifications = 2131165363;

        public static int ic_profile = 2131165364;

        public static int ic_refresh = 2131165365;

        public static int ic_route = 2131165366;

        public static int ic_wallet = 2131165368;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_round = 2131558401;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_SaborDriver = 2131755636;
    }

    public static final class id {
        private id() {
        }

        public static int responsive_text_applied = 2131231050;
    }
}
