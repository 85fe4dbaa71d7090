package com.weltaza.khattaf2;

/** Resource IDs. */
public final class R {
    private R() {}
    public static final class color { private color() {}
        public static int ic_launcher_background = 0x7f050033;
    }
    public static final class drawable { private drawable() {}
        public static int bg_app = 0x7f07004f;
        public static int bg_btn = 0x7f070050;
        public static int bg_btn_orange = 0x7f070051;
        public static int bg_btn_orange_pill = 0x7f070052;
        public static int bg_btn_outline = 0x7f070053;
        public static int bg_btn_outline_pill = 0x7f070054;
        public static int bg_btn_pill = 0x7f070055;
        public static int bg_card = 0x7f070056;
        public static int bg_card16 = 0x7f070057;
        public static int bg_chip = 0x7f070058;
        public static int bg_chip_sel = 0x7f070059;
        public static int bg_circle_dark = 0x7f07005a;
        public static int bg_dot = 0x7f07005b;
        public static int bg_field = 0x7f07005c;
        public static int bg_hero = 0x7f07005d;
        public static int bg_note = 0x7f07005e;
        public static int bg_pill = 0x7f07005f;
        public static int bg_pill_dark = 0x7f070060;
        public static int bg_round = 0x7f070061;
        public static int bg_track = 0x7f070062;
        public static int ic_badge_note = 0x7f07006b;
        public static int ic_badge_play = 0x7f07006c;
        public static int ic_cancel = 0x7f07006d;
        public static int ic_check_circle = 0x7f07006e;
        public static int ic_check_done = 0x7f07006f;
        public static int ic_check_orange = 0x7f070070;
        public static int ic_clock = 0x7f070071;
        public static int ic_hook = 0x7f070072;
        public static int ic_hook_paper = 0x7f070073;
        public static int ic_launcher_background = 0x7f070074;
        public static int ic_launcher_foreground = 0x7f070075;
        public static int ic_launcher_launch_base = 0x7f070076;
        public static int ic_launcher_launch_dot_l = 0x7f070077;
        public static int ic_launcher_launch_dot_r = 0x7f070078;
        public static int ic_launcher_monochrome = 0x7f070079;
        public static int ic_play_tri = 0x7f07007a;
        public static int ic_tab_book = 0x7f07007b;
        public static int ic_tab_dl = 0x7f07007c;
        public static int ic_theme_moon = 0x7f07007d;
        public static int ic_theme_sun = 0x7f07007e;
        public static int ic_wave = 0x7f07007f;
        public static int progress_orange = 0x7f07008c;
        public static int wordmark_tanzeelat = 0x7f070090;
    }
    public static final class mipmap { private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }
    public static final class raw { private raw() {}
        public static int ytdlp = 0x7f0d0000;
    }
    public static final class style { private style() {}
        public static int Theme_TomSheet = 0x7f0f010a;
    }
}
