package dev.ellenor.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0d0001;
        public static int media_label = 0x7f0d0011;

        private string() {}
    }

    public static final class color {
        public static int accent = 0x7f050000;
        public static int logo_bg = 0x7f050009;

        private color() {}
    }

    public static final class font {
        public static int barlow_medium = 0x7f080000;
        public static int barlow_regular = 0x7f080001;
        public static int barlow_semibold = 0x7f080002;
        public static int barlowcondensed_bold = 0x7f080003;
        public static int barlowcondensed_semibold = 0x7f080004;

        private font() {}
    }

    public static final class array {
        public static int car_hosts_allowlist = 0x7f030000;

        private array() {}
    }

    public static final class drawable {
        public static int ic_back = 0x7f070000;
        public static int ic_barrier = 0x7f070001;
        public static int ic_bed = 0x7f070002;
        public static int ic_bookmark = 0x7f070003;
        public static int ic_cafe = 0x7f070004;
        public static int ic_carnet = 0x7f07000b;
        public static int ic_close = 0x7f07000c;
        public static int ic_cone = 0x7f07000d;
        public static int ic_danger = 0x7f07000e;
        public static int ic_drop = 0x7f07000f;
        public static int ic_flag = 0x7f070010;
        public static int ic_friend_next = 0x7f070011;
        public static int ic_fuel = 0x7f070012;
        public static int ic_group = 0x7f070013;
        public static int ic_group_add = 0x7f070014;
        public static int ic_launcher_fg = 0x7f070015;
        public static int ic_launcher_mono = 0x7f070016;
        public static int ic_layers = 0x7f070017;
        public static int ic_locate = 0x7f070018;
        public static int ic_map = 0x7f070019;
        public static int ic_minus = 0x7f07001a;
        public static int ic_moto = 0x7f07001b;
        public static int ic_nav = 0x7f07001c;
        public static int ic_next = 0x7f07001d;
        public static int ic_pause = 0x7f07001e;
        public static int ic_phone = 0x7f07001f;
        public static int ic_play = 0x7f070020;
        public static int ic_plus = 0x7f070021;
        public static int ic_prev = 0x7f070022;
        public static int ic_regroup = 0x7f070023;
        public static int ic_resto = 0x7f070024;
        public static int ic_roles = 0x7f070025;
        public static int ic_roundabout = 0x7f070026;
        public static int ic_search = 0x7f070027;
        public static int ic_settings = 0x7f070028;
        public static int ic_snack = 0x7f070029;
        public static int ic_speaker = 0x7f07002a;
        public static int ic_stop = 0x7f07002b;
        public static int ic_straight = 0x7f07002c;
        public static int ic_swap = 0x7f07002d;
        public static int ic_trace = 0x7f07002e;
        public static int ic_turn = 0x7f07002f;
        public static int ic_uturn = 0x7f070030;
        public static int ic_wc = 0x7f070031;
        public static int ic_wifi = 0x7f070032;
        public static int logo_mark = 0x7f070033;
        public static int logo_mono = 0x7f070034;
        public static int splash_icon = 0x7f070055;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int photo_paths = 0x7f100002;

        private xml() {}
    }

    public static final class style {
        public static int ElleNor = 0x7f0e0000;
        public static int ElleNor_Dialog = 0x7f0e0001;

        private style() {}
    }
}
