package com.selvalio.ags;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837512;
    }

    public static final class drawable {
        private drawable() {}

        public static int agsmem_nao_mam = 2130968577;
        public static int ic_chevron_double = 2130968584;
        public static int ic_launcher_foreground = 2130968585;
        public static int ic_launcher_monochrome = 2130968586;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131558400;
    }
}
