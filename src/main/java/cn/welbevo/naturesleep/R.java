package cn.welbevo.naturesleep;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 2131165188;
        public static int ic_alarm = 2131165210;
        public static int ic_arrow = 2131165211;
        public static int ic_back = 2131165212;
        public static int ic_chart = 2131165219;
        public static int ic_compass = 2131165220;
        public static int ic_download = 2131165221;
        public static int ic_globe = 2131165222;
        public static int ic_heart = 2131165223;
        public static int ic_home = 2131165224;
        public static int ic_moon = 2131165225;
        public static int ic_pause = 2131165226;
        public static int ic_play = 2131165227;
        public static int ic_settings = 2131165228;
        public static int ic_shield = 2131165229;
        public static int ic_sparkle = 2131165230;
        public static int ic_volume = 2131165231;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;

        private mipmap() {}
    }
}
