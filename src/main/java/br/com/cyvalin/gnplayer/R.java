package br.com.cyvalin.gnplayer;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131034207;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int first_fragment_label = 2131755061;
        public static int link_cadastro = 2131755065;
        public static int lorem_ipsum = 2131755066;
        public static int next = 2131755169;
        public static int previous = 2131755175;
        public static int second_fragment_label = 2131755180;

        private string() {
        }
    }

    public static final class dimen {
        public static int fab_margin = 2131099792;

        private dimen() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int Base_AppTheme = 2131820561;
        public static int Base_Theme_GnPlayer = 2131820635;
        public static int Theme_GnPlayer = 2131821098;

        private style() {
        }
    }

    public static final class id {
        public static int FirstFragment = 2131230725;
        public static int SecondFragment = 2131230733;
        public static int action_FirstFragment_to_SecondFragment = 2131230773;
        public static int action_SecondFragment_to_FirstFragment = 2131230774;
        public static int body = 2131230818;
        public static int nav_graph = 2131231030;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class navigation {
        public static int nav_graph = 2131623936;

        private navigation() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
