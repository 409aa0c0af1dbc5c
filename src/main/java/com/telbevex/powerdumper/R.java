package com.telbevex.powerdumper;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int GREEN_CZ = 2131034112;
        public static final int black = 2131034146;
        public static final int ic_launcher_background = 2131034208;
        public static final int purple_200 = 2131034692;
        public static final int purple_500 = 2131034693;
        public static final int purple_700 = 2131034694;
        public static final int teal_200 = 2131034708;
        public static final int teal_700 = 2131034709;
        public static final int white = 2131034715;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_baseline_bolt_24 = 2131165284;
        public static final int ic_baseline_offline_bolt_24 = 2131165285;
        public static final int ic_launcher_foreground = 2131165288;
        public static final int ic_twotone_warning_24 = 2131165296;

        private drawable() {
        }
    }

    public static final class id {
        public static final int battStatus = 2131230809;
        public static final int bili = 2131230813;
        public static final int changeUnit = 2131230833;
        public static final int currentPower = 2131230860;
        public static final int debugText = 2131230866;
        public static final int dualBattery = 2131230897;
        public static final int ver = 2131231197;
        public static final int website = 2131231206;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;
        public static final int bilibili_official = 2131689502;
        public static final int telbevex_com = 2131689517;
        public static final int loading = 2131689519;
        public static final int textview = 2131689598;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_PowerDumper = 2131755613;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
