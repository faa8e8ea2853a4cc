package cloud.zalvimex.adapter;

/**
 * Resource ids of the app, grouped by resource type.
 */
public final class R {

    private R() {}

    /** Layout resources, named after their layout file. */
    public static final class layout {
        private layout() {}

        public static int activity_main   = 0x7f0b001e;
        public static int activity_app    = 0x7f0b001c;
        public static int activity_camera = 0x7f0b001d;
        public static int item_app        = 0x7f0b0031;
    }

    /** IDs of individual views in the layouts. */
    public static final class id {
        private id() {}

        public static int app_list           = 0x7f080054;
        public static int app_icon           = 0x7f080053;
        public static int app_name           = 0x7f080055;
        public static int banner             = 0x7f08005e;
        public static int camera_hint        = 0x7f08006f;
        public static int status             = 0x7f0801c8;
        public static int progress           = 0x7f08017f;
        public static int error              = 0x7f0800c1;
        public static int retry_button       = 0x7f080187;
        public static int refresh_button     = 0x7f080185;
        public static int web_frame          = 0x7f08020f;
        public static int preview            = 0x7f08017e;
        public static int shutter_button     = 0x7f0801ac;
        public static int close_camera_button = 0x7f080082;
        public static int home_button        = 0x7f0800e9;
        public static int error_panel        = 0x7f0800c2;
        public static int error_text         = 0x7f0800c3;
        public static int battery_button     = 0x7f080061;
        public static int update_button      = 0x7f080203;
        public static int icon_error         = 0x7f0800ee;
    }

    /** Drawable resources. */
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f0700a5;
        public static int ic_stat_vyrm           = 0x7f0700ae;
    }

    /** Launcher icon entries. */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    /** Color resources. */
    public static final class color {
        private color() {}

        public static int ink    = 0x7f05006c;
        public static int white  = 0x7f050314;
        public static int accent = 0x7f050019;
        public static int danger = 0x7f05003b;
        public static int paper  = 0x7f0502fd;
    }

    /** String resources shown in the UI. */
    public static final class string {
        private string() {}

        public static int app_name        = 0x7f0f001d;
        public static int loading_apps    = 0x7f0f0051;
        public static int no_apps         = 0x7f0f00b6;
        public static int check_update    = 0x7f0f0031;
        public static int pick_app        = 0x7f0f00bd;
        public static int checking_update = 0x7f0f0032;
        public static int up_to_date      = 0x7f0f00cb;
        public static int update_ready    = 0x7f0f00cd;
        public static int install_update  = 0x7f0f004f;
        public static int offline_apps    = 0x7f0f00b7;
        public static int refresh_apps    = 0x7f0f00bf;
        public static int retry           = 0x7f0f00c0;
        public static int tagline         = 0x7f0f00c8;
        public static int home            = 0x7f0f004d;
        public static int close           = 0x7f0f0034;
        public static int take_photo      = 0x7f0f00c9;
        public static int battery_already = 0x7f0f001f;
        public static int allow_background = 0x7f0f001b;
        public static int battery_failed  = 0x7f0f0020;
        public static int update_installing = 0x7f0f00cc;
        public static int point_at_code   = 0x7f0f00be;
        public static int take_photo_hint = 0x7f0f00ca;
    }

    /** Style and theme resources. */
    public static final class style {
        private style() {}

        /** The app-wide theme. */
        public static int Theme_VyrmAdapter = 0x7f100274;

        /** The shared button style. */
        public static int VyrmButton = 0x7f1002e7;
    }

    /** XML resources. */
    public static final class xml {
        private xml() {}

        public static int backup_rules                = 0x7f120000;
        public static int data_extraction_rules       = 0x7f120001;
        public static int network_security_config     = 0x7f120002;
    }
}
