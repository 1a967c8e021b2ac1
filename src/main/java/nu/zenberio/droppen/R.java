package nu.zenberio.droppen;

public final class R {
    private R() {}

    public static final class color {
        public static int dis = 2131034162;
        public static int fara = 2131034165;
        public static int frost = 2131034168;
        public static int ic_launcher_background = 2131034171;
        public static int kolumn_blot = 2131034172;
        public static int mullion = 2131034185;
        public static int natt = 2131034186;
        public static int regn = 2131034197;
        public static int regn_ord = 2131034198;
        public static int ruta = 2131034201;
        public static int slask = 2131034206;
        public static int slask_ord = 2131034207;
        public static int sno = 2131034208;
        public static int sno_ord = 2131034209;
        public static int torr = 2131034218;
        public static int underkyld = 2131034219;
        public static int underkyld_ord = 2131034220;
        public static int widget_bakgrund = 2131034221;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int kolumn_blot = 2131165283;
        public static int kolumn_torr = 2131165284;
        public static int splash = 2131165298;
        public static int widget_bakgrund = 2131165302;

        private drawable() {}
    }

    public static final class id {
        public static int col_detail = 2131230795;
        public static int col_name = 2131230796;
        public static int col_root = 2131230797;
        public static int col_temps = 2131230798;
        public static int col_verdict = 2131230799;
        public static int widget_row = 2131230917;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int widget_column = 2131427374;
        public static int widget_droppen = 2131427375;
        public static int widget_preview = 2131427376;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int hamtar = 2131558437;
        public static int package_name = 2131558439;
        public static int title_activity_main = 2131558442;
        public static int widget_beskrivning = 2131558443;
        public static int widget_ingen_kontakt = 2131558444;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int droppen_widget_info = 2131755009;
        public static int file_paths = 2131755010;

        private xml() {}
    }
}
