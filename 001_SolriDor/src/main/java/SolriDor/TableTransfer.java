package SolriDor;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Writes the rows of a DataTable into a destination table. Rows go through a prepared INSERT in
 * batches of options.batchSize (with a bulk copy, options.bulkBatchSize).
 */
public abstract class TableTransfer {
    public TransferLogger logger;
    protected DataConnection conn;
    protected BulkCopy bulkCopy;

    /** sourceInfo and prefetchSize (the source reader's fetch size) go unused: the rows arrive whole in a DataTable. */
    protected TableTransfer(DataConnection conn, SourceInfo sourceInfo, int prefetchSize) {
        this.conn = conn;
    }

    public abstract TransferResult transfer(DataTable data, Query destinationTable, Column[] destinationColumns,
            Integer[] columnMapping, TransferOptions options) throws Exception;

    protected abstract String buildInsertSql(Query destinationTable, Column[] destinationColumns, Integer[] columnMapping,
            TransferOptions options) throws Exception;

    protected PreparedStatement prepareInsert(Query table, Column[] columns, Integer[] columnMapping, TransferOptions options) throws Exception {
        return conn.prepareStatement(buildInsertSql(table, columns, columnMapping, options));
    }

    /** Value i of a row is parameter i of the INSERT when columnMapping[i] is not -1. */
    protected TransferResult insertRows(PreparedStatement pstmt, DataTable data, Column[] columns, Integer[] columnMapping,
            TransferOptions options) throws Exception {
        TransferResult result = new TransferResult();
        int batch = bulkCopy != null ? options.bulkBatchSize : options.batchSize;
        int pending = 0;
        for (Vector row : data.getRows()) {
            List<Object> values = new ArrayList<Object>();
            for (int i = 0; i < columns.length; i++)
                if (columnMapping[i].intValue() != -1)
                    values.add(row.get(i));
            addPendingRow(pstmt, values.toArray());
            if (++pending >= batch) {
                result.rowCount += flushPendingRows(pstmt).rowCount;
                pending = 0;
            }
        }
        if (pending > 0)
            result.rowCount += flushPendingRows(pstmt).rowCount;
        return result;
    }

    protected void addPendingRow(PreparedStatement pstmt, Object[] row) throws Exception {
        for (int i = 0; i < row.length; i++)
            pstmt.setObject(i + 1, row[i]);
        pstmt.addBatch();
    }

    protected TransferResult flushPendingRows(PreparedStatement pstmt) throws Exception {
        TransferResult result = new TransferResult();
        for (int n : pstmt.executeBatch())
            result.rowCount += n == Statement.SUCCESS_NO_INFO ? 1 : n;
        return result;
    }

    /** Opens the connection when it is closed; true when it was opened here. */
    protected boolean openConnection() throws Exception {
        if (conn.isOpen())
            return false;
        conn.open(true);
        return true;
    }

    protected void closeConnection() throws Exception {
        conn.close();
    }
}
