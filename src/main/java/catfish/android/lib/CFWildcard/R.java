package catfish.android.lib.CFWildcard;

public final class R
{
    private R()
    {

    }

    public static final class string
    {
        public final static int app_name = 2131034116;
        private string() {}
    }
}
