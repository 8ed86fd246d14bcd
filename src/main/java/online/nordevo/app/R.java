package online.nordevo.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 0x7f06002c;
        public static int colorPrimary = 0x7f06002d;
        public static int colorPrimaryDark = 0x7f06002e;
        public static int ic_launcher_background = 0x7f060044;
        public static int lc_bg = 0x7f060045;
        public static int lc_red = 0x7f060046;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_nordevo = 0x7f080079;
        public static int splash = 0x7f080089;
        public static int vip_logo_round = 0x7f08008d;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class raw {
        private raw() {}

        public static int lc_keep = 0x7f0e0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001e;
        public static int custom_url_scheme = 0x7f0f0039;
        public static int gcm_defaultSenderId = 0x7f0f0043;
        public static int google_api_key = 0x7f0f0047;
        public static int google_app_id = 0x7f0f0048;
        public static int google_crash_reporting_api_key = 0x7f0f0049;
        public static int google_storage_bucket = 0x7f0f004a;
        public static int package_name = 0x7f0f004c;
        public static int project_id = 0x7f0f004d;
        public static int title_activity_main = 0x7f0f0050;
        public static int vip_answer_en = 0x7f0f0051;
        public static int vip_answer_fr = 0x7f0f0052;
        public static int vip_caller_en = 0x7f0f0053;
        public static int vip_caller_fr = 0x7f0f0054;
        public static int vip_channel = 0x7f0f0055;
        public static int vip_channel_desc = 0x7f0f0056;
        public static int vip_decline_en = 0x7f0f0057;
        public static int vip_decline_fr = 0x7f0f0058;
        public static int vip_missed_channel = 0x7f0f0059;
        public static int vip_missed_en = 0x7f0f005a;
        public static int vip_missed_fr = 0x7f0f005b;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100006;
        public static int AppTheme_NoActionBarLaunch = 0x7f100007;
    }

    public static final class xml {
        private xml() {}

        public static int config = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int file_paths = 0x7f120002;
        public static int network_security_config = 0x7f120004;
    }
}
