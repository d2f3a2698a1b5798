/*
 * Counts row callbacks; getCount reports how many onRow calls have arrived, whatever their
 * arguments.
 */
package SolriDor;

// Counts how many times the callback is invoked.
class RowCounter implements RowCallback {

    private int count;

    public RowCounter()
    {
        count = 0;
    }

    @Override
    public void onRow(int rowId, String keyName, int expired, String updatedOn, String created, String event, String ipAddress, int authorized, int total, int state)
    {
        // The int count wraps to negative after Integer.MAX_VALUE calls.
        count++;
    }

    public int getCount()
    {
        return count;
    }
}
