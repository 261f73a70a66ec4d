package androidx.coordinatorlayout;

public final class R {

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130903371;
        public static int keylines = 2130903668;
        public static int layout_anchor = 2130903681;
        public static int layout_anchorGravity = 2130903682;
        public static int layout_behavior = 2130903683;
        public static int layout_dodgeInsetEdges = 2130903732;
        public static int layout_insetEdge = 2130903745;
        public static int layout_keyline = 2130903746;
        public static int statusBarBackground = 2130904082;

        private attr() {
        }
    }

    public static final class id {
        public static int bottom = 2131296355;
        public static int end = 2131296556;
        public static int left = 2131296667;
        public static int none = 2131296750;
        public static int right = 2131296829;
        public static int start = 2131296924;
        public static int top = 2131296989;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131821675;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = {2130903668, 2130904082};
        public static int CoordinatorLayout_keylines;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout_Layout = {16842931, 2130903681, 2130903682, 2130903683, 2130903732, 2130903745, 2130903746};
        public static int CoordinatorLayout_Layout_android_layout_gravity;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {
        }
    }

    private R() {
    }
}
