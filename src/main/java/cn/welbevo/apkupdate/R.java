package cn.welbevo.apkupdate;

public final class R {
    private R() {
    }

    public static final class string {
        public static int apk_update_later = 0x7f0d0001;
        public static int apk_update_message = 0x7f0d0002;
        public static int apk_update_open = 0x7f0d0003;
        public static int apk_update_title = 0x7f0d0004;

        private string() {
        }
    }
}
