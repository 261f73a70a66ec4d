package androidx.cardview;

public final class R {

    public static final class attr {
        public static int cardBackgroundColor = 2130903196;
        public static int cardCornerRadius = 2130903197;
        public static int cardElevation = 2130903198;
        public static int cardMaxElevation = 2130903200;
        public static int cardPreventCornerOverlap = 2130903201;
        public static int cardUseCompatPadding = 2130903202;
        public static int cardViewStyle = 2130903203;
        public static int contentPadding = 2130903361;
        public static int contentPaddingBottom = 2130903362;
        public static int contentPaddingLeft = 2130903364;
        public static int contentPaddingRight = 2130903365;
        public static int contentPaddingTop = 2130903367;

        private attr() {
        }
    }

    public static final class color {
        public static int cardview_dark_background = 2131034176;
        public static int cardview_light_background = 2131034177;
        public static int cardview_shadow_end_color = 2131034178;
        public static int cardview_shadow_start_color = 2131034179;

        private color() {
        }
    }

    public static final class dimen {
        public static int cardview_compat_inset_shadow = 2131099739;
        public static int cardview_default_elevation = 2131099740;
        public static int cardview_default_radius = 2131099741;

        private dimen() {
        }
    }

    public static final class style {
        public static int Base_CardView = 2131820560;
        public static int CardView = 2131820831;
        public static int CardView_Dark = 2131820832;
        public static int CardView_Light = 2131820833;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CardView = {16843071, 16843072, 2130903196, 2130903197, 2130903198, 2130903200, 2130903201, 2130903202, 2130903361, 2130903362, 2130903364, 2130903365, 2130903367};
        public static int CardView_android_minHeight = 1;
        public static int CardView_android_minWidth;
        public static int CardView_cardBackgroundColor = 2;
        public static int CardView_cardCornerRadius = 3;
        public static int CardView_cardElevation = 4;
        public static int CardView_cardMaxElevation = 5;
        public static int CardView_cardPreventCornerOverlap = 6;
        public static int CardView_cardUseCompatPadding = 7;
        public static int CardView_contentPadding = 8;
        public static int CardView_contentPaddingBottom = 9;
        public static int CardView_contentPaddingLeft = 10;
        public static int CardView_contentPaddingRight = 11;
        public static int CardView_contentPaddingTop = 12;

        private styleable() {
        }
    }

    private R() {
    }
}
