package catfish.android.lib.CFTextFileReader;

public final class R {
    private R(){};
}
