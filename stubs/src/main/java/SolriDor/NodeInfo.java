package SolriDor;

/** Stand-in for the licence subsystem's machine id (see Licensing): it gives none. */
public class NodeInfo {

    public static String getNodeId() {
        return null;
    }
}
