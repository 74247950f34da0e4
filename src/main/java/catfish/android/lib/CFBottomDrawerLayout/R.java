package catfish.android.lib.CFBottomDrawerLayout;

public final class R {
    private R(){};
}
