package com.melrivel.Vapesourcing;

public final class R {
    private R() {}

    public static final class color {
        public static int colorPrimary = 0x7f060036;
        public static int colorPrimaryDark = 0x7f060037;
        public static int iconBackground = 0x7f060079;
        public static int splashscreen_background = 0x7f060319;

        private color() {}
    }

    public static final class drawable {
        public static int assets_images_pagenotfound = 0x7f080078;
        public static int ic_launcher_background = 0x7f0800b6;
        public static int node_modules_exporouter_assets_arrow_down = 0x7f0800ff;
        public static int node_modules_exporouter_assets_error = 0x7f080100;
        public static int node_modules_exporouter_assets_file = 0x7f080101;
        public static int node_modules_exporouter_assets_forward = 0x7f080102;
        public static int node_modules_exporouter_assets_pkg = 0x7f080103;
        public static int node_modules_exporouter_assets_sitemap = 0x7f080104;
        public static int node_modules_exporouter_assets_unmatched = 0x7f080105;
        public static int node_modules_reactnavigation_drawer_lib_module_views_assets_toggledrawericon = 0x7f080106;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080107;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080108;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080109;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08010a;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08010b;
        public static int rn_edit_text_material = 0x7f080121;
        public static int splashscreen_logo = 0x7f080126;

        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f0b0044;

        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_background = 0x7f0f0001;
        public static int ic_launcher_foreground = 0x7f0f0002;
        public static int ic_launcher_monochrome = 0x7f0f0003;
        public static int ic_launcher_round = 0x7f0f0004;

        private mipmap() {}
    }

    public static final class raw {
        public static int assets_fonts_spacemonoregular = 0x7f110000;
        public static int keep = 0x7f110001;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f12001f;
        public static int expo_splash_screen_resize_mode = 0x7f12006f;
        public static int expo_splash_screen_status_bar_translucent = 0x7f120070;
        public static int expo_system_ui_user_interface_style = 0x7f120071;
        public static int react_native_dev_server_ip = 0x7f1200fd;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f13000d;
        public static int Theme_App_SplashScreen = 0x7f130224;

        private style() {}
    }
}
