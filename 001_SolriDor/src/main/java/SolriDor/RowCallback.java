package SolriDor;

/** Receives one call per row of an enumeration. */
interface RowCallback {

    void onRow(int rowId, String keyName, int expired, String updatedOn, String created, String event, String ipAddress, int authorized, int total, int state);
}
