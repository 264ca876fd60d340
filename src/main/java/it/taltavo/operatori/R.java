package it.taltavo.operatori;

public final class R {
    private R() {}

    public static final class drawable {
        public static int emblema_filatelico_delle_due_torri = 0x7f040000;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;
        public static int AppThemeBase = 0x7f090001;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0b0000;
        public static int file_paths = 0x7f0b0001;

        private xml() {}
    }
}
