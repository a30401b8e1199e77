package de.renranix.diagnostic;

/**
 * Identifier constants for this application's Android resources.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int berlin_coat_of_arms = 0x7f010000;
        public static int ic_sealion = 0x7f010001;
    }

    public static final class id {
        private id() {
        }

        public static int emergency_stop = 0x7f020000;
        public static int export_json = 0x7f020001;
        public static int qr_mode = 0x7f020002;
        public static int qr_next = 0x7f020003;
        public static int qr_page_label = 0x7f020004;
        public static int qr_previous = 0x7f020005;
        public static int qr_symbol = 0x7f020006;
        public static int run_diagnostic = 0x7f020007;
        public static int show_qr_report = 0x7f020008;
        public static int vehicle_paint_label = 0x7f020009;
        public static int vehicle_render = 0x7f02000a;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f030000;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f040000;
    }
}
