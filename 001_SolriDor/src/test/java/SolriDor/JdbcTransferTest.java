/*
 * Tests that rows handed to TempTableTransfer reach a destination table through a staging table
 * that is merged by key and then dropped, on PostgreSQL and on MariaDB. They also check that
 * TableBackupStep copies a table aside and restores it, and that it keeps its earlier state when
 * the copy fails. DatabricksDialect is exercised on an in-memory H2 database. Each test opens its
 * own connection from the static factories, reads results back through rows(), and closes the
 * connection at the end.
 */
package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Transfers, backups and the Databricks dialect on PostgreSQL and MariaDB (database solridor each, started by .ci/run) and H2. */
class JdbcTransferTest {

    /**
     * Every factory below goes through here, so each test receives a connection that is already
     * open, opened with the same flag.
     */
    static DataConnection open(DataConnection c) throws Exception {
        c.open(true);
        return c;
    }

    /**
     * The PostgreSQL and MariaDB helpers use fixed loopback ports and the solridor account, so the
     * tests that call them need those servers to be listening.
     */
    static DataConnection pg() throws Exception {
        return open(new DataConnection(new DbConnection("URL=jdbc:postgresql://127.0.0.1:5432/solridor;User=solridor;Password=solridor")));
    }

    static DataConnection maria() throws Exception {
        return open(new DataConnection(new DbConnection("URL=jdbc:mariadb://127.0.0.1:3306/solridor;User=solridor;Password=solridor")));
    }

    /**
     * Each distinct name gives its own in-memory database, so tests that pass different names
     * share no tables.
     */
    static DataConnection h2(String name) throws Exception {
        return open(new DataConnection(new DbConnection("URL=jdbc:h2:mem:" + name + ";User=sa;Password=")));
    }

    /**
     * Flattens a query result into one string per row, with the columns joined by "|", so a whole
     * table can be compared with a single list.
     */
    static List<String> rows(DataConnection c, String sql) throws Exception {
        List<String> out = new ArrayList<String>();
        java.sql.ResultSet rs = c.connection.createStatement().executeQuery(sql);
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            // A SQL NULL comes back from getString as null, and StringBuilder.append writes it as
            // the text "null". That is why expected rows read like "2|null|20".
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                sb.append(i > 1 ? "|" : "").append(rs.getString(i));
            out.add(sb.toString());
        }
        return out;
    }

    /**
     * Wraps each argument array as one Vector row, the row shape DataTableBuilder.setRows takes
     * alongside the column array.
     */
    static Vector<Vector> data(Object[]... rows) {
        Vector<Vector> v = new Vector<Vector>();
        for (Object[] r : rows)
            v.add(new Vector<Object>(Arrays.asList(r)));
        return v;
    }

    @Test
    void stagingTableOnPostgresIsBulkCopiedMergedAndDropped() throws Exception {
        DataConnection c = pg();
        // The schema is dropped with CASCADE first, so tables left by an earlier run cannot clash
        // with the CREATE statements.
        c.execute("DROP SCHEMA IF EXISTS sales CASCADE");
        c.execute("CREATE SCHEMA sales");
        c.execute("CREATE TABLE sales.orders (id INTEGER PRIMARY KEY, name VARCHAR(50), amount INTEGER)");
        c.execute("INSERT INTO sales.orders VALUES (1, 'old', 5), (3, 'kept', 7)");
        Column[] cols = { new Column("id", Types.INTEGER), new Column("name", Types.VARCHAR), new Column("amount", Types.INTEGER) };
        // The first row's name holds a comma and double quotes, and the second row's name is null.
        // Together they check that bulk copy carries awkward values through unchanged.
        DataTable table = new DataTableBuilder(c.context, null).setRows(cols, data(new Object[] { 1, "new, \"quoted\"", 10 }, new Object[] { 2, null, 20 })).build();
        TransferOptions o = new TransferOptions();
        o.useSourceMetadata = true;
        TempTableTransfer t = new TempTableTransfer(c, new SourceInfo(), 100);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The level-5 logger writes into the byte buffer so that the assertion below can see which
        // insert mode was chosen.
        t.logger = new TransferLogger(5, new PrintStream(log, true));

        // rowCount is 2 because it counts the rows sent, not the three rows the table holds
        // afterwards.
        assertEquals(2, t.transfer(table, new Query(null, "sales", "orders"), cols, null, o).rowCount);
        // Key 1 is updated, key 2 is inserted and key 3 is untouched. The staging rows are
        // therefore merged by key rather than replacing the table.
        assertEquals(Arrays.asList("1|new, \"quoted\"|10", "2|null|20", "3|kept|7"), rows(c, "SELECT * FROM sales.orders ORDER BY id"));
        // The staging table is named from the schema and table with a fixed suffix, and it must be
        // gone once the transfer returns.
        assertFalse(TableUtils.tableExists(c, new Query(null, "sales", "sales_orders_vendor_d_temp")));
        assertTrue(log.toString().contains("Use the BulkCopy mode to insert data to temporary table \"sales\".\"sales_orders_vendor_d_temp\""), log.toString());
        c.close();
    }

    @Test
    void stagingTableLikeDestinationOnMariaDbTakesMappedColumnsAndFailedMergeRollsBack() throws Exception {
        DataConnection c = maria();
        c.execute("DROP TABLE IF EXISTS I12_ORDERS");
        c.execute("CREATE TABLE I12_ORDERS (ID INTEGER PRIMARY KEY, NAME VARCHAR(50), AMOUNT INTEGER CHECK (AMOUNT IS NULL OR AMOUNT >= 0))");
        c.execute("INSERT INTO I12_ORDERS VALUES (1, 'old', 5)");
        Column[] dest = { new Column("ID"), new Column("NAME"), new Column("AMOUNT") };
        Integer[] mapping = { 1, 0, -1 };    // value 0 goes to NAME, value 1 to ID, value 2 nowhere: AMOUNT keeps its value
        TransferOptions o = new TransferOptions();
        // A batch size of 1 sends each row in its own batch. The rows then reach the staging table
        // one at a time before the merge.
        o.batchSize = 1;
        o.useTransaction = true;
        o.alternateMerge = true;
        TempTableTransfer t = new TempTableTransfer(c, null, 100);
        DataTable rows = new DataTableBuilder(c.context, null).setRows(dest, data(new Object[] { "new", 1, 99 }, new Object[] { "two", 2, 99 })).build();
        assertEquals(2, t.transfer(rows, new Query("I12_ORDERS"), dest, mapping, o).rowCount);
        // Tracing the mapping: row {"new", 1, 99} sets NAME=new and ID=1, and 99 is dropped.
        // Existing row 1 therefore keeps AMOUNT 5, and the new row 2 gets a null AMOUNT.
        assertEquals(Arrays.asList("1|new|5", "2|two|null"), rows(c, "SELECT * FROM I12_ORDERS ORDER BY ID"));

        // AMOUNT -1 breaks the check: the update of row 1 is rolled back and the staging table dropped
        Integer[] all = { 0, 1, 2 };
        DataTable bad = new DataTableBuilder(c.context, null).setRows(dest, data(new Object[] { 1, "bad", -1 })).build();
        // The same transfer object is reused, now with every value mapped, so AMOUNT -1 reaches
        // the table's CHECK constraint during the merge.
        assertThrows(java.sql.SQLException.class, () -> t.transfer(bad, new Query("I12_ORDERS"), dest, all, o));
        // The table still matches the first transfer's result, so the failing update left no row
        // changed.
        assertEquals(Arrays.asList("1|new|5", "2|two|null"), rows(c, "SELECT * FROM I12_ORDERS ORDER BY ID"));
        // The staging table is dropped on the failure path as well as on success.
        assertFalse(TableUtils.tableExists(c, new Query("I12_ORDERS_vendor_d_temp")));
        c.close();
    }

    @Test
    void backupStepRestoresTableAndKeepsStateWhenMergeFails() throws Exception {
        DataConnection c = pg();
        // Dropping items with CASCADE also removes a view left over from a previous run. The two
        // backup tables are dropped so that backup() starts from nothing.
        c.execute("DROP TABLE IF EXISTS items, items_backup, bad_backup CASCADE");
        c.execute("DROP VIEW IF EXISTS bad");
        c.execute("CREATE TABLE items (id INTEGER, v VARCHAR(10))");
        c.execute("INSERT INTO items VALUES (1, 'a'), (2, 'b')");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StepSettings s = new StepSettings();
        s.logger = new TransferLogger(5, new PrintStream(log, true));
        TableBackupStep step = new TableBackupStep(c, s);
        Query items = new Query("items");
        step.backup(items);
        // After a successful backup the step reports state 2.
        assertTrue(step.isInState(2));
        c.execute("UPDATE items SET v = 'changed'");
        c.execute("INSERT INTO items VALUES (3, 'c')");
        // Restore must undo both the UPDATE and the extra INSERT, leaving exactly the two rows
        // that existed at backup time. The step then reports state 1.
        step.restore(items);
        assertTrue(step.isInState(1));
        assertEquals(Arrays.asList("1|a", "2|b"), rows(c, "SELECT * FROM items ORDER BY id"));
        assertTrue(log.toString().contains("The table 'items' was restored"), log.toString());

        // a view whose rows fail to read: the backup table is made, the copy into it fails
        c.execute("CREATE VIEW bad AS SELECT id, 10 / (id - 1) AS q FROM items");
        // A fresh step is used here, so its state reflects only the failing backup.
        TableBackupStep failing = new TableBackupStep(c, s);
        // Reading the view divides by zero on the row with id 1. The copy into the backup table
        // therefore raises a SQLException.
        assertThrows(java.sql.SQLException.class, () -> failing.backup(new Query("bad")));
        // A failed backup leaves the step in state 1, the same state as after a restore, rather
        // than in the backed-up state.
        assertTrue(failing.isInState(1));
        assertTrue(log.toString().contains("[SQL |Transc] Unable to merge the original table 'bad' to the backup table for backup. Error: "), log.toString());
        c.close();
    }

    @Test
    void databricksDialectBuildsItsStatements() throws Exception {
        DatabricksDialect d = new DatabricksDialect(new DbConnection("URL=jdbc:h2:mem:dbx;User=sa;Password="));
        d.open(true);
        assertTrue(d.options.databricks);
        // The "temp" qualifier is dropped from the CREATE text, while other qualifiers such as
        // GLOBAL are kept.
        assertEquals("CREATE TABLE T (A INT)", d.formatStatement(new CreateStatement("temp", "T", "(A INT)")));
        assertEquals("CREATE GLOBAL TABLE T (A INT)", d.formatStatement(new CreateStatement("GLOBAL", "T", "(A INT)")));
        String alter = d.formatStatement(new AlterTableStatement("T", AlterActionType.ADD_COLUMN, "B VARCHAR(5)"));
        assertEquals("ALTER TABLE T ADD COLUMN (B VARCHAR(5))", alter);
        d.execute("CREATE TABLE T (A INT)");
        // The ALTER text, with its column list in parentheses, also runs on H2. The table then has
        // two columns.
        d.execute(alter);
        assertEquals(2, d.columnNames(new Query("T")).size());

        // delete filter: a plain table of the filter rows; the mark-deleted UPDATE runs on H2 as built
        d.execute("CREATE TABLE ORDERS (ID INT, REGION VARCHAR(5), DELETED BOOLEAN DEFAULT FALSE)");
        d.execute("INSERT INTO ORDERS (ID, REGION) VALUES (1, 'eu'), (2, 'eu'), (1, 'us')");
        // GONE holds the single filter row (1, 'eu').
        d.execute("CREATE TABLE GONE AS SELECT 1 AS ID, 'eu' AS REGION");
        Query filter = d.createDeleteFilter(new Query(null, "PUBLIC", "ORDERS"), "GONE", new ArrayList<String>());
        assertEquals("t_temp_delete_PUBLIC_ORDERS", filter.getName());
        String mark = d.buildMarkDeletedStatement(new Query(null, "PUBLIC", "ORDERS"), "DELETED", filter.getName(), new ArrayList<String>(Arrays.asList("ID", "REGION")));
        assertEquals("UPDATE PUBLIC.ORDERS AS D SET DELETED = TRUE WHERE EXISTS (SELECT ID, REGION FROM t_temp_delete_PUBLIC_ORDERS AS S WHERE D.ID = S.ID AND D.REGION = S.REGION)", mark);
        d.execute(mark);
        // Only the ORDERS row (1, 'eu') matches on both key columns. The rows (2, 'eu') and (1,
        // 'us') each match on one column only, so exactly one row is marked.
        assertEquals(1, rows(d, "SELECT * FROM ORDERS WHERE DELETED").size());

        // history MERGE: Databricks SQL only, followed to its text
        assertEquals("MERGE INTO t AS A USING s AS B ON A.id = B.id WHEN MATCHED THEN UPDATE SET A._cdatasync_active=False, A._cdatasync_end=B._cdatasync_start;INSERT INTO t TABLE s",
                d.buildMergeStatement("t", "s", "id", true));
        TransferOptions o = new TransferOptions();
        o.keyColumn = "id";
        o.options = 4;
        // mergeTables fails on H2. Its message contains the MERGE text but not the INSERT, so the
        // MERGE runs as its own statement and the failure stops the sequence before the INSERT.
        Exception e = assertThrows(Exception.class, () -> d.mergeTables(new Query("s"), new Query("t"), o));
        assertTrue(e.getMessage().contains("MERGE INTO t AS A USING s AS B ON A.id = B.id") && !e.getMessage().contains("INSERT"), e.getMessage());

        // The URL check accepts null and matches the scheme regardless of letter case.
        assertFalse(DatabricksDialect.isDatabricksUrl(null));
        assertFalse(DatabricksDialect.isDatabricksUrl("jdbc:postgresql://h/db"));
        assertTrue(DatabricksDialect.isDatabricksUrl("jdbc:DataBricks://adb-1.azuredatabricks.net:443"));
        d.close();
    }
}
