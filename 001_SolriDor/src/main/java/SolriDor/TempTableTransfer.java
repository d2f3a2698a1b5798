/*
 * Loads rows into a destination table in two stages. transfer names and builds a staging table
 * next to the destination, loads the rows into it, then merges them into the destination, all
 * inside a block synchronized on conn.getLock(). addPendingRow and flushPendingRows buffer rows in
 * pendingRows and write them through the bulk copy object when conn.createBulkCopy returned one;
 * otherwise they defer to the parent's prepared-statement handling. mergeTempTable can wrap the
 * merge in a transaction. The finally block of transfer drops the staging table and closes the
 * statement whether or not the transfer succeeded.
 */
package SolriDor;

import java.sql.PreparedStatement;
import java.util.Vector;

class TempTableTransfer extends TableTransfer {
    /**
     * Rows held for the bulk copy, each a Vector of column values; the list is created on the
     * first buffered row and emptied after each flush.
     */
    private Vector<Vector> pendingRows;

    public TempTableTransfer(DataConnection connection, SourceInfo sourceInfo, int prefetchSize) {
        super(connection, sourceInfo, prefetchSize);
    }

    @Override
    public TransferResult transfer(DataTable data, Query destinationTable, Column[] destinationColumns, 
                     Integer[] columnMapping, TransferOptions options) throws Exception {
        PreparedStatement pstmt = null;
        Query temporaryTable = null;
        TransferResult result = null;
        try {
            if (logger != null) {
                logger.logFormat(5, "[" + conn.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ", 
                    "Begin to transfer rows into the table {0}.", new String[]{destinationTable.quote('[',']'),"SQL ","Bulk  "}, "SQL ", "Bulk  ");
            }

            // Prevent the temp_table from being created several times.
            synchronized (conn.getLock()) {
                // Naming, creating, loading and merging all run while holding the object from
                // conn.getLock(), but the drop in finally runs after the lock is released. An
                // empty tempTableSuffix falls back to the built-in suffix.
                String suffix = options.tempTableSuffix;
                if (StringUtils.isNullOrEmpty(suffix))
                    suffix = "vendor_d_temp";
                    
                // The schema, when present, prefixes the staging name: orders in schema dbo gives
                // dbo_orders_vendor_d_temp, and orders with no schema gives orders_vendor_d_temp.
                // Because temporaryTable is set before the table exists, finally may attempt a
                // drop even when creation fails.
                if (StringUtils.isNullOrEmpty(destinationTable.getSchema())) {
                    temporaryTable = new Query(destinationTable.getCatalog(), destinationTable.getSchema(), destinationTable.getName() + "_" + suffix);
                }
                else {
                    temporaryTable = new Query(destinationTable.getCatalog(), destinationTable.getSchema(), destinationTable.getSchema() + "_" + destinationTable.getName() + "_" + suffix);
                }

                temporaryTable = conn.resolveTable(temporaryTable, true);

                // create the staging table
                if (options.useSourceMetadata) {
                    // use the source metadata to create the temp_table
                    temporaryTable = createTempTable(temporaryTable, data.getColumns(), options);
                    if (logger != null) {
                        logger.logFormat(2, "[" + conn.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
                            "The temporary table {0} was created by source metadata. ", new String[]{temporaryTable.quote('[',']'),"SQL ","Bulk  "}, "SQL ", "Bulk  ");
                    }

                    // prepare to insert
                    pstmt = prepareInsert(temporaryTable, data.getColumns(), identityMapping(data.getColumns()), options);
                    // The staging table here copies the source columns, so inserts use
                    // identityMapping and source column i goes to staging column i.
                    TransferOptions newOptions = options.copy();

                    // A negative bulkBatchSize becomes batchSize times 500, so a batchSize of 100
                    // gives 50000. The value is set on newOptions, which insertRows receives; the
                    // merge later receives options.
                    if (newOptions.bulkBatchSize < 0)
                        newOptions.bulkBatchSize = newOptions.batchSize * 500;

                    // When createBulkCopy returns null, bulkCopy stays null and row buffering
                    // falls back to the parent's statement path.
                    bulkCopy = conn.createBulkCopy(options);
                    if (bulkCopy != null) {
                        bulkCopy.setTable(temporaryTable);
                        bulkCopy.setColumns(data.getColumns());
                        if (logger != null) {
                            logger.logFormat(5, "[" + conn.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
                                "Use the BulkCopy mode to insert data to temporary table {0}", new String[]{bulkCopy.getTableName(),"SQL ","Bulk  "}, "SQL ", "Bulk  ");
                        }
                    }

                    try {
                        // endLoad runs in finally, so it is paired with beginLoad even when
                        // insertRows throws; the exception still propagates.
                        conn.beginLoad(temporaryTable);

                        // do the real insert
                        result = insertRows(pstmt, data, data.getColumns(), identityMapping(data.getColumns()), newOptions);
                    }
                    finally {
                        conn.endLoad(temporaryTable);
                    }
                }
                else {
                    // the staging table has every destination column; the merge takes only the mapped ones
                    options = options.copy();
                    // options is replaced by a copy that holds the mapped column subset, and
                    // mergeTempTable below receives this copy.
                    options.mappedColumns = TableUtils.mapColumns(destinationColumns, columnMapping);
                    // create it from the metadata of the destination
                    temporaryTable = conn.createTableLike(destinationTable, temporaryTable, true, options);
                    if (logger != null) {
                        logger.logFormat(2, "[" + conn.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
                            "The temporary table {0} was created by destination metadata. ", new String[]{temporaryTable.quote('[',']'),"SQL ","Bulk  "}, "SQL ", "Bulk  ");
                    }

                    // prepare to insert
                    pstmt = prepareInsert(temporaryTable, destinationColumns, columnMapping, options);
                    TransferOptions newOptions = options.copy();

                    if (newOptions.bulkBatchSize < 0)
                        newOptions.bulkBatchSize = newOptions.batchSize * 500;

                    bulkCopy = conn.createBulkCopy(options);
                    if (bulkCopy != null) {
                        bulkCopy.setTable(temporaryTable);
                        // The bulk copy is given only the mapped destination columns, although the
                        // staging table was created with all of them.
                        bulkCopy.setColumns(TableUtils.mapColumns(destinationColumns, columnMapping));
                        if (logger != null) {
                            logger.logFormat(5, "[" + conn.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
                                "Use the BulkCopy mode to insert data to temporary table {0}", new String[]{bulkCopy.getTableName(),"SQL ","Bulk  "}, "SQL ", "Bulk  ");
                        }
                    }

                    // insert into the temporary table
                    try {
                        conn.beginLoad(temporaryTable);
                        result = insertRows(pstmt, data, destinationColumns, columnMapping, newOptions);
                    }
                    finally {
                        conn.endLoad(temporaryTable);
                    }
                }

                if (logger != null) {
                    // result is null if no insert produced one, so the count is logged as 0.
                    logger.logFormat(5, "[" + conn.getConnectionId() + "|Q-Id]\t[{2}|{3}] [Temporary Table Mode] ",
                            "{0} row(s) is inserted into the temporary table {1}",
                            new String[] {
                             result == null ? "0" :  result.rowCount + "",
                             temporaryTable.quote('[',']'),
                             "SQL ",
                             "Bulk  "
                        },
                        "SQL ", "Bulk  ");
                }

                // merge the data from temporary table into the destination table
                mergeTempTable(temporaryTable, destinationTable, options);
                if (logger != null) {
                    logger.logFormat(5, "[" + conn.getConnectionId() + "|Q-Id]\t[{2}|{3}] [Temporary Table Mode] ",
                        "Merge rows from table {0} to {1}", new String[]{
                        temporaryTable.quote('[',']'),
                        destinationTable.quote('[',']'),
                        "SQL ",
                        "Bulk  "
                    } ,"SQL ", "Bulk  ");
                }
            }

            // The logged count is the number of rows loaded into the staging table; the merge step
            // returns no count of its own.
            if (logger != null) {
                logger.logFormat(5, "[" + conn.getConnectionId() + "|Q-Id]\t[{2}|{3}] [Temporary Table Mode] ",
                            "{0} row(s) is inserted/updated into the table {1}.",
                            new String[]{ result == null ? "0" :  result.rowCount + "",
                            destinationTable.quote('[',']'), 
                            "SQL ",
                            "Bulk  "}, "SQL ", "Bulk  ");
            }
        }
        catch(Exception ex) {
            // Any failure is logged with its message and rethrown unchanged, and the cleanup in
            // finally still runs.
            if (logger != null) {
                logger.log(5, "[" + conn.getConnectionId() + "|Q-Id]\t[" + "SQL " + "|" + "Bulk  " + "] [Temporary Table Mode] ", 
                    "Unable to transfer rows. " + ErrorMessages.getMessage(ex), "SQL ", "Bulk  ");
            }

            throw ex;
        }
        finally {
            // Drop the temporary table
            if (temporaryTable != null)  {
                // A drop failure is caught and only logged, so it does not replace the transfer's
                // own exception or result.
                try {
                    TableUtils.dropTable(conn, temporaryTable);
                    if (logger != null) {
                        logger.logFormat(5, "[" + conn.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
                            "The temporary table {0} is deleted.", new String[] {temporaryTable.quote('[',']'), "SQL ", "Bulk  "}, "SQL ", "Bulk  ");
                    }
                }
                catch(Exception ex) {
                    if (logger != null) {
                        logger.logFormat(2, "[" + conn.getConnectionId() + "|Q-Id]\t[{2}|{3}] [Temporary Table Mode] ",
                            "Unable to delete the temporary table: {0}. Error: {1}", new String[]{temporaryTable.quote('[',']'), ErrorMessages.getMessage(ex), "SQL ", "Bulk  "}, "SQL ", "Bulk  ");
                    }
                }
            }
            // pstmt is null if no insert was ever prepared.
            if (pstmt != null)
                pstmt.close();
        }

        // A transfer that produced no result still returns an empty TransferResult rather than
        // null.
        if (result == null)
            result = new TransferResult();

        return result;
    }

    @Override
    protected String buildInsertSql(Query destinationTable, Column[] destinationColumns, Integer[] columnMapping, TransferOptions options) throws Exception {
        // notice the input parameters are re-mapped
        ExpressionList values = new ExpressionList<>();
        // Parameter numbers follow position i, while the column name comes from
        // destinationColumns[columnMapping[i]]. Entries of -1 are skipped without renumbering, so
        // mapping [2, -1, 0] yields @p1 for column 2 and @p3 for column 0, with no @p2.
        for (int i = 0; i < destinationColumns.length; i++) {
            if (columnMapping[i].intValue() != -1) {
                FieldSpec spec = new FieldSpec("@p" + (i + 1)); // parameter index begins 1
                values.add(new ColumnAssignment(destinationColumns[columnMapping[i].intValue()].getName(), spec));
            }
        }

        InsertStatement insert = new InsertStatement(null);
        insert.setTable(destinationTable);
        insert.setValues(values);

        // The statement object is turned into SQL text by conn.formatStatement.
        return conn.formatStatement(insert);
    }

    @Override
    protected TransferResult flushPendingRows(PreparedStatement pstmt) throws Exception {
        if (bulkCopy == null)
            return super.flushPendingRows(pstmt);

        // With an empty or never-created buffer, nothing is written and rowCount is left unset on
        // the returned result.
        TransferResult result = new TransferResult();
        if (pendingRows != null && pendingRows.size() > 0) {
            // Buffered rows are rebuilt into a DataTable using the bulk copy's columns and written
            // in one call. rowCount is the number of buffered rows, so 3 buffered rows give 3, and
            // the buffer is then cleared for the next batch.
            DataTable data = new DataTableBuilder(conn.context, null).setRows(bulkCopy.getColumns(), pendingRows).build();
            
            // to TableRows object and add to the buffer
            TableRows rows = new TableRows(data, conn.context);
            bulkCopy.write(rows);
            
            result.rowCount = pendingRows.size();
            pendingRows.clear();
        }

        return result;
    }

    @Override
    protected void addPendingRow(PreparedStatement pstmt, Object[] row) throws Exception {
        if (bulkCopy == null)
            super.addPendingRow(pstmt, row);
        else {
            // add to the buffer
            if (pendingRows == null)
                pendingRows = new Vector<>();

            // Values are copied one by one into a new Vector, so later writes to the row array do
            // not change the buffered row.
            Vector rowVector = new Vector<>();
            for (int i = 0; i < row.length; i++) {
                rowVector.add(row[i]);
            }
            pendingRows.add(rowVector);
        }
    }

    // merge the temporary table data into the destination
    protected void mergeTempTable(Query tempTable, Query destinationTable, TransferOptions options) throws Exception {
        // close records whether openConnection opened a connection for this call, and only then is
        // the connection closed in finally.
        boolean transaction = options.useTransaction;
        boolean close = false;
        if (transaction)
            close = openConnection();

        if (transaction)
            conn.beginTransaction();

        try {
            // merge the data from temporary table into the final destination table
            if (options.alternateMerge) {
                conn.alternateMergeTables(tempTable, destinationTable, options);
            }
            else {
                conn.mergeTables(tempTable, destinationTable, options);
            }
            
            if (transaction)
                conn.commit();
        } catch (Exception ex) {
            // A transactional merge that fails is rolled back. A rollback error is only logged, so
            // the merge's own exception is the one rethrown.
            if (transaction) {
                try {
                    conn.rollback();
                } catch(Exception innerEx) {
                    if (logger != null)
                        logger.log(1, "[" + conn.getConnectionId() + "|Q-Id]\t[" + "SQL " + "|" + "Bulk  " + "] ", "Unable to rollback transaction. Error: " + ErrorMessages.getMessage(innerEx), "SQL ", "Bulk  ");
                }
            }
            throw ex;
        }
        finally {
            if (transaction && close)
                closeConnection();
        }
    }

    private Query createTempTable(Query temporaryTable, Column[] sourceColumns, TransferOptions options) throws Exception {
        // Any table already using the staging name is dropped first. If the existence check or the
        // drop fails, the failure is logged and creation still goes ahead.
        try {
            // try to drop the table first
            if (TableUtils.tableExists(conn, temporaryTable))
                TableUtils.dropTable(conn, temporaryTable);
            if (logger != null)
                logger.logFormat(5, "[" + conn.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ", "The temporary table {0} was dropped.", new String[]{temporaryTable.quote('[',']'), "SQL ", "Bulk  "}, "SQL ", "Bulk  ");
        }
        catch(Exception ex) {
            if (logger != null)
                logger.logFormat(2, "[" + conn.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ", "Unable to drop the temporary table {0}.", new String[]{temporaryTable.quote('[',']'), "SQL ", "Bulk  "}, "SQL ", "Bulk  ");
        }
        // Creation errors are not caught here, so they reach the catch and cleanup in transfer.
        TableUtils.createTable(conn, temporaryTable, sourceColumns, conn.getTypeMapping(false), null, options);
        if (logger != null)
            logger.logFormat(5, "[" + conn.getConnectionId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ", "The temporary table {0} was created.", new String[]{temporaryTable.quote('[',']'), "SQL ", "Bulk  "}, "SQL ", "Bulk  ");
        return temporaryTable;
    }

    /**
     * Builds the mapping 0 to n-1, so three columns give [0, 1, 2].
     */
    private Integer[] identityMapping(Column[] columns) {
        Integer[] array = new Integer[columns.length];
        for (int i = 0; i < columns.length; i++)
            array[i] = i;
        return array;
    }
}
