package SolriDor;

/** Base of the key derivers. */
public class BaseDeriver {
    public static boolean FIPS_MODE = false;
    public BaseDeriver(Object res) {
    }

    /** The typed option hook; the base knows no options. */
    protected String config(ConfigRequest req) throws DecodeException {
        return "";
    }
}
