package com.evdarix.standalone.app.maison_francaise_magazine;

public final class R {
    public static final class attr {
        public static final int actionDistance=0x7f010005;
        public static final int dividerWidth=0x7f01000a;
        public static final int entries=0x7f010009;
        public static final int footerDividersEnabled=0x7f01000c;
        public static final int headerDividersEnabled=0x7f01000b;
        public static final int maxRotation=0x7f010003;
        public static final int measureWithChild=0x7f01000f;
        public static final int overScrollFooter=0x7f01000e;
        public static final int overScrollHeader=0x7f01000d;
        public static final int scaleDownGravity=0x7f010004;
        public static final int sephiroth_absHListViewStyle=0x7f010007;
        public static final int sephiroth_listPreferredItemWidth=0x7f010008;
        public static final int sephiroth_listViewStyle=0x7f010006;
        public static final int stackFromRight=0x7f010010;
        public static final int transcriptMode=0x7f010011;
        public static final int unselectedAlpha=0x7f010000;
        public static final int unselectedSaturation=0x7f010001;
        public static final int unselectedScale=0x7f010002;
    }
    public static final class drawable {
        public static final int hlv_overscroll_edge=0x7f020000;
        public static final int hlv_overscroll_glow=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int progress_bar=0x7f020003;
        public static final int progress_bar_blue=0x7f020004;
        public static final int progress_bar_ios=0x7f020005;
        public static final int progress_bar_red=0x7f020006;
        public static final int splashscreen_landscape2x=0x7f020007;
        public static final int splashscreen_portrait2x=0x7f020008;
    }
    public static final class id {
        public static final int alwaysScroll=0x7f040003;
        public static final int auto=0x7f040000;
        public static final int disabled=0x7f040001;
        public static final int menu_settings=0x7f040004;
        public static final int normal=0x7f040002;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int activity_main=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int menu_settings=0x7f050001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
    public static final class styleable {
        public static final int[] AbsHListView={
            0x010100fb, 0x010100fc, 0x010100fe, 0x01010101,
            0x0101012b, 0x01010231, 0x7f010010, 0x7f010011
        };
        public static final int   AbsHListView_android_cacheColorHint=3;
        public static final int   AbsHListView_android_choiceMode=4;
        public static final int   AbsHListView_android_drawSelectorOnTop=1;
        public static final int   AbsHListView_android_listSelector=0;
        public static final int   AbsHListView_android_scrollingCache=2;
        public static final int   AbsHListView_android_smoothScrollbar=5;
        public static final int   AbsHListView_stackFromRight=6;
        public static final int   AbsHListView_transcriptMode=7;
        public static final int[] FancyCoverFlow={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005
        };
        public static final int   FancyCoverFlow_actionDistance=5;
        public static final int   FancyCoverFlow_maxRotation=3;
        public static final int   FancyCoverFlow_scaleDownGravity=4;
        public static final int   FancyCoverFlow_unselectedAlpha=0;
        public static final int   FancyCoverFlow_unselectedSaturation=1;
        public static final int   FancyCoverFlow_unselectedScale=2;
        public static final int[] HListView={
            0x010100b2, 0x01010129, 0x7f01000a, 0x7f01000b,
            0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f
        };
        public static final int   HListView_android_divider=1;
        public static final int   HListView_android_entries=0;
        public static final int   HListView_dividerWidth=2;
        public static final int   HListView_footerDividersEnabled=4;
        public static final int   HListView_headerDividersEnabled=3;
        public static final int   HListView_measureWithChild=7;
        public static final int   HListView_overScrollFooter=6;
        public static final int   HListView_overScrollHeader=5;
    };
}
