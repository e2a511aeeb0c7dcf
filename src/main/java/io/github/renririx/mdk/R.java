package io.github.renririx.mdk;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int mdk_gold = 0x7f010000;
        public static int mdk_ink = 0x7f010001;
        public static int mdk_orange = 0x7f010002;
        public static int mdk_panel = 0x7f010003;
        public static int mdk_rim = 0x7f010004;
        public static int mdk_text = 0x7f010005;
        public static int mdk_text_dim = 0x7f010006;
    }

    public static final class drawable {
        private drawable() {}

        public static int dialog_panel = 0x7f020000;
        public static int icon = 0x7f020001;
    }

    public static final class id {
        private id() {}

        public static int progress_bar = 0x7f030000;
        public static int progress_count = 0x7f030001;
        public static int progress_label = 0x7f030002;
    }

    public static final class layout {
        private layout() {}

        public static int progress = 0x7f040000;
    }

    public static final class style {
        private style() {}

        public static int MdkDialog = 0x7f050000;
        public static int MdkDialog_Primary = 0x7f050001;
        public static int MdkDialog_Secondary = 0x7f050002;
        public static int MdkDialog_Title = 0x7f050003;
        public static int MdkDialog_TitleText = 0x7f050004;
    }
}
