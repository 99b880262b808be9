package com.unity3d.flutter;

public final class R {

    private R() {

    }

    public static final class drawable {

        private drawable() {

        }

        public static int badge = 2131230802;

    }

    public static final class id {

        private id() {

        }

        public static int adAdvertiser = 2131361851;

        public static int adAppIcon = 2131361852;

        public static int adBadge = 2131361853;

        public static int adBody = 2131361854;

        public static int adCallToAction = 2131361855;

        public static int adDetailsLayout = 2131361856;

        public static int adMedia = 2131361857;

        public static int adPrice = 2131361858;

        public static int adStore = 2131361859;

        public static int adTextLayout = 2131361860;

        public static int adTitle = 2131361861;

        public static int stackBottomView = 2131362074;

        public static int stackTopView = 2131362075;

        public static int topView = 2131362116;

    }

    public static final class layout {

        private layout() {

        }

        public static int medium_level_play_native_ad_template = 2131558444;

        public static int small_level_play_native_ad_template = 2131558484;

    }

}
