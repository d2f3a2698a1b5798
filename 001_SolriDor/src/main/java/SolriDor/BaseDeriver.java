package SolriDor;

/** Base of the key derivers. */
public class BaseDeriver extends ComponentBase {
    public static boolean FIPS_MODE = false;
    public BaseDeriver(Object res) {
    }

    /** The typed option hook; the base knows no options. */
    protected String config(ConfigRequest req) throws DecodeException {
        return "";
    }
}
