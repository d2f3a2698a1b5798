package SolriDor;

/**
 * Stand-in for the product's licence subsystem, which is not rebuilt. It always refuses: there is
 * no licence and no serial number, and the licence manager answers unlicensed.
 */
public class Licensing {

    public static String getLicense() {
        return null;
    }

    public static String getSerialNumber(boolean[] a, boolean[] b, int[] c) {
        throw new IllegalStateException("No licence is installed.");
    }

    public static LicenseManager getLicenseManager() {
        return new LicenseManager();
    }
}
