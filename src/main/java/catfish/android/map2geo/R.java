package catfish.android.map2geo;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}
    public static final class anim {
        public static final int abc_fade_in=0x7f010000;
        public static final int abc_fade_out=0x7f010001;
        private anim() {}
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int ic_launcher_navi=0x7f020001;
        private drawable() {}
    }
    public static final class id {
        public static final int background=0x7f030000;
        public static final int button_always=0x7f030001;
        public static final int button_once=0x7f030002;
        public static final int content=0x7f030003;
        public static final int differentapp=0x7f030004;
        public static final int drawer=0x7f030005;
        public static final int edittext=0x7f030006;
        public static final int frame=0x7f030007;
        public static final int header=0x7f030008;
        public static final int headercontents=0x7f030009;
        public static final int headertitle=0x7f03000a;
        public static final int icon=0x7f03000b;
        public static final int image=0x7f03000c;
        public static final int index=0x7f03000d;
        public static final int label=0x7f03000e;
        public static final int latlng=0x7f03000f;
        public static final int openwithapp=0x7f030010;
        public static final int stub=0x7f030011;
        public static final int text=0x7f030012;
        public static final int text1=0x7f030013;
        public static final int text2=0x7f030014;
        public static final int title=0x7f030015;
        private id() {}
    }
    public static final class layout {
        public static final int edittext=0x7f040000;
        public static final int geoinfo_listitem=0x7f040001;
        public static final int griditem=0x7f040002;
        public static final int header=0x7f040003;
        public static final int intentchooser=0x7f040004;
        public static final int intentchooser_listitem=0x7f040005;
        public static final int linkopener=0x7f040006;
        public static final int titleframe=0x7f040007;
        private layout() {}
    }
    public static final class string {
        public static final int acqiringCurrentLocation=0x7f050000;
        public static final int acqiringLocation=0x7f050001;
        public static final int always=0x7f050002;
        public static final int appInfo=0x7f050003;
        public static final int app_name=0x7f050004;
        public static final int copied=0x7f050005;
        public static final int copiedCoordinates=0x7f050006;
        public static final int copiedCoordinatesOf=0x7f050007;
        public static final int currentLocation=0x7f050008;
        public static final int currentLocationNotAcquire=0x7f050009;
        public static final int differentapp=0x7f05000a;
        public static final int edittitle=0x7f05000b;
        public static final int infoPlace=0x7f05000c;
        public static final int infoRoute=0x7f05000d;
        public static final int launcher_label=0x7f05000e;
        public static final int locationNotAcquire=0x7f05000f;
        public static final int noName=0x7f050010;
        public static final int once=0x7f050011;
        public static final int openlinkwithdifferentapp=0x7f050012;
        public static final int openwith=0x7f050013;
        public static final int openwithapp=0x7f050014;
        public static final int openwithbrowser=0x7f050015;
        public static final int revert=0x7f050016;
        public static final int selectapp=0x7f050017;
        public static final int selectapp_destination=0x7f050018;
        public static final int selectapp_place=0x7f050019;
        public static final int selectapp_route=0x7f05001a;
        public static final int selectapp_routetoplace=0x7f05001b;
        public static final int shortcutcreated=0x7f05001c;
        public static final int shortcutnotice=0x7f05001d;
        public static final int shortcutuncreatable=0x7f05001e;
        private string() {}
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int SelectableItem=0x7f060002;
        public static final int Theme_IntentChooser=0x7f060003;
        private style() {}
    }
}
