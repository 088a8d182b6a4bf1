package cn.belmedex.mtclab;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground       = 0x7f07005a;
        public static int ic_stat_chat                  = 0x7f07005b;
        public static int skin_glass_wallpaper          = 0x7f07006b;
        public static int skin_glass_wallpaper_dark     = 0x7f07006c;
        public static int skin_login_hero               = 0x7f07006d;
        public static int skin_notebook_specimen        = 0x7f07006e;
        public static int skin_bento_flask              = 0x7f07006a;
        public static int ic_book                       = 0x7f070053;
    }

    public static final class font {
        private font() {}
        public static int noto_serif_sc_semibold        = 0x7f080000;
    }

    public static final class raw {
        private raw() {}
        public static int mtc_msg_ring = 0x7f0e0000;
    }

    public static final class string {
        private string() {}
        public static int app_name         = 0x7f0f0003;
        public static int home             = 0x7f0f004d;
        public static int experiments      = 0x7f0f004c;
        public static int tasks            = 0x7f0f00c9;
        public static int papers           = 0x7f0f00b6;
        public static int profile          = 0x7f0f00b8;
        public static int login            = 0x7f0f005a;
        public static int logout           = 0x7f0f005b;
        public static int send_code        = 0x7f0f00c1;
        public static int resend_code      = 0x7f0f00bc;
        public static int username         = 0x7f0f00cd;
        public static int password         = 0x7f0f00b7;
        public static int verify_code      = 0x7f0f00ce;
        public static int cancel           = 0x7f0f000c;
        public static int confirm          = 0x7f0f000f;
        public static int error            = 0x7f0f0016;
        public static int loading          = 0x7f0f0059;
        public static int no_data          = 0x7f0f00b4;
        public static int retry            = 0x7f0f00bd;
        public static int search           = 0x7f0f00bf;
        public static int save             = 0x7f0f00be;
        public static int edit             = 0x7f0f0015;
        public static int delete           = 0x7f0f0013;
        public static int refresh          = 0x7f0f00bb;
    }

    public static final class color {
        private color() {}
        public static int primary        = 0x7f050019;
        public static int primary_variant = 0x7f05001c;
        public static int secondary      = 0x7f05001d;
        public static int secondary_variant = 0x7f05001f;
        public static int background     = 0x7f050002;
        public static int surface        = 0x7f050021;
        public static int error          = 0x7f050006;
        public static int on_primary     = 0x7f050016;
        public static int on_secondary   = 0x7f050017;
        public static int on_background  = 0x7f050014;
        public static int on_surface     = 0x7f050018;
        public static int on_error       = 0x7f050015;
        public static int success        = 0x7f050020;
        public static int warning        = 0x7f050025;
        public static int info           = 0x7f050010;
        public static int background_dark = 0x7f050003;
        public static int surface_dark   = 0x7f050022;
        public static int primary_dark   = 0x7f05001a;
        public static int ic_launcher_background = 0x7f05000f;
    }

    public static final class style {
        private style() {}
        public static int Theme_MTCLab        = 0x7f100035;
        public static int Theme_MTCLab_Splash = 0x7f100036;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules              = 0x7f120000;
        public static int data_extraction_rules     = 0x7f120001;
        public static int network_security_config   = 0x7f120003;
        public static int file_paths                = 0x7f120002;
    }
}
