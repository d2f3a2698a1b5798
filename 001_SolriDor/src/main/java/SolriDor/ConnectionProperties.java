package SolriDor;

/** The HTTP settings a request item gets when it lacks them, with their defaults. */
public class ConnectionProperties {
    /** Timeout: seconds until a request fails (the driver's Timeout default). */
    public static final String[] NAMES = {"timeout"};
    public static final String[] DEFAULTS = {"60"};
}
