package extra.chan.audio.extrahz;

public final class R {
    private R() {
    }

    public static final class bool {
        public static final int isTablet = 2130968581;

        private bool() {
        }
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int ic_launcher_background = 2131034221;
        public static final int purple_200 = 2131034855;
        public static final int purple_500 = 2131034856;
        public static final int purple_700 = 2131034857;
        public static final int teal_200 = 2131034870;
        public static final int teal_700 = 2131034871;
        public static final int white = 2131034874;

        private color() {
        }
    }

    public static final class drawable {
        public static final int fa_save = 2131165340;
        public static final int fa_toggle_down = 2131165341;
        public static final int ic_check_box = 2131165345;
        public static final int ic_check_box_outline_blank = 2131165346;
        public static final int ic_launcher_background = 2131165350;
        public static final int ic_launcher_foreground = 2131165351;

        private drawable() {
        }
    }

    public static final class id {
        public static final int main_layout = 2131230941;

        private id() {
        }
    }

    public static final class layout {
        public static final int main = 2131427380;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_foreground = 2131558401;
        public static final int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;
        public static final int default_web_client_id = 2131689531;
        public static final int firebase_database_url = 2131689540;
        public static final int gcm_defaultSenderId = 2131689541;
        public static final int google_api_key = 2131689542;
        public static final int google_app_id = 2131689543;
        public static final int google_crash_reporting_api_key = 2131689544;
        public static final int google_storage_bucket = 2131689545;
        public static final int project_id = 2131689666;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_FullScreen = 2131755550;

        private style() {
        }
    }
}
