package catfish.android.lib.GoogleParameterBlock;

public final class R {
    private R() {}
}
