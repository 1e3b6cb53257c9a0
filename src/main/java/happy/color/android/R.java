package happy.color.android;

public final class R {
    private R() {}

    public static final class color {
        public static final int colorAccent = 2131099740;
        public static final int colorPrimary = 2131099741;
        public static final int colorPrimaryDark = 2131099742;

        private color() {}
    }

    public static final class drawable {
        public static final int ic_stat_icon = 2131231052;

        private drawable() {}
    }

    public static final class style {
        public static final int BaseUnityTheme = 2131951813;
        public static final int UnityThemeTransparent = 2131952008;

        private style() {}
    }
}
