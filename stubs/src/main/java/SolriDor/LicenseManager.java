package SolriDor;

/** Stand-in for the licence subsystem's manager (see Licensing): it always answers unlicensed. */
public class LicenseManager {

    public boolean isLicensed() {
        return false;
    }
}
