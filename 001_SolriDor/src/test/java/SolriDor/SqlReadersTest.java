/*
 * Exercises the SQL-side readers: direct and last-result queries run through a QueryProvider over
 * in-memory H2 databases, system tables built by SystemTableFactory from connection metadata,
 * paged and wrapping result sets over in-memory items, the timestamp-to-text cast and the Db2
 * driver definition. Each reader is drained by the same helper, which joins a row's cells with '|'
 * so a whole result compares as a list of strings. The last-result checks depend on call order,
 * since the direct query just before each one decides which stored rows it sees.
 */
package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import belvomex.MemoryItem;
import belvomex.RSBException;
import belvomex.RSBItem;

/** Readers, last-result queries and system tables on H2; the timestamp cast; the Db2 definition. */
class SqlReadersTest {

    /**
     * Drains the reader from its current position with next(), writing each row's cells joined by
     * '|' in column order; a null cell prints as null, so the row (2, O'Neil, NULL) becomes
     * "2|O'Neil|null". A reader already at its end gives an empty list.
     */
    static List<String> read(ResultSet rs) throws Exception {
        List<String> out = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < rs.getColumnCount(); i++)
                sb.append(i > 0 ? "|" : "").append(rs.getValue(i));
            out.add(sb.toString());
        }
        return out;
    }

    /**
     * Builds a last-result query: the parsed SELECT is flagged as a last-result query before use,
     * and prepare() runs after the query and provider are set and before createReader().
     */
    static ResultSet lastResult(QueryProvider p, String sql) throws Exception {
        LastResultRowsQuery q = new LastResultRowsQuery();
        SqlStatement s = SqlStatement.parse(sql);
        s.getSelect().setLastResultQuery(true);
        q.useQuery(s);
        q.useProvider(p);
        q.prepare();
        return q.createReader();
    }

    static ResultSet direct(QueryProvider p, String sql, Object... params) throws Exception {
        DirectQueryExecutor d = new DirectQueryExecutor();
        d.useQuery(SqlStatement.parse(sql));
        d.useProvider(p);
        d.useParameters(params);
        d.execute();
        return d.createReader();
    }

    /**
     * Lower-cases the reported column names so the checks do not depend on the case the database
     * reports them in.
     */
    static List<String> names(ResultSet rs) throws Exception {
        return Arrays.stream(rs.getColumns()).map(col -> col.getName().toLowerCase()).toList();
    }

    @Test
    void lastResultIsServedFromStoredRowsElseRequeriedByKey() throws Exception {
        DataConnection c = JdbcTransferTest.h2("last");
        c.execute("CREATE TABLE PEOPLE (ID INT PRIMARY KEY, NAME VARCHAR(20), CITY VARCHAR(20))");
        c.execute("INSERT INTO PEOPLE VALUES (1, 'Ann', 'Oslo'), (2, 'O''Neil', NULL), (3, 'Cy', 'Rome')");
        // No capabilities, so last-result queries are answered by this code from its stored rows
        // or by reading the table again.
        QueryProvider p = new QueryProvider(c, EnumSet.noneOf(ProviderCapability.class));
        // a NULL keeps its column, in the first row as in the stored rows, and a result with no row has its columns
        ResultSet nulls = direct(p, "SELECT id, name, city FROM people WHERE id > 1");
        assertEquals(Arrays.asList("id", "name", "city"), names(nulls));
        assertEquals(Arrays.asList("2|O'Neil|null", "3|Cy|Rome"), read(nulls));
        // SELECT * over the last result expands to the three columns the previous direct query
        // stored.
        assertEquals(Arrays.asList("id", "name", "city"), names(lastResult(p, "SELECT * FROM people")));
        assertEquals(Arrays.asList("id", "name", "city"), names(direct(p, "SELECT id, name, city FROM people WHERE id = 9")));
        // @p1 is bound to 3, and the test expects the comparison with NULL to match row 2's NULL
        // CITY, leaving only id 2; this single row becomes the stored rows for the next two
        // queries.
        assertEquals(Arrays.asList("2|O'Neil"), read(direct(p, "SELECT id, name FROM people WHERE city = NULL AND id < @p1", 3)));

        // ID and NAME are both in the stored row, so the answer comes from it.
        assertEquals(Arrays.asList("2|O'Neil"), read(lastResult(p, "SELECT id, name FROM people")));
        // SELECT * yields just the two stored columns, not the table's three.
        assertEquals(Arrays.asList("2|O'Neil"), read(lastResult(p, "SELECT * FROM people")));
        // CITY is not in the stored row: the table is read again for the stored row's key
        c.execute("UPDATE PEOPLE SET CITY = 'Bergen' WHERE ID = 2");
        // Bergen was written after the row was stored, so seeing it shows the value came from the
        // fresh read of the table.
        assertEquals(Arrays.asList("2|Bergen"), read(lastResult(p, "SELECT id, city FROM people")));

        // a stored row without its key: the table is read again for ID IS NULL, which no row has
        read(direct(p, "SELECT name FROM people WHERE id = 1"));
        assertEquals(Arrays.asList(), read(lastResult(p, "SELECT id, name FROM people")));

        // a provider that answers last-result queries itself gets the query as it is
        QueryProvider native_ = new QueryProvider(c, EnumSet.of(ProviderCapability.SupportLastResultQuery));
        // Three rows means H2 ran the plain SELECT over the whole table rather than over the
        // single stored row.
        assertEquals(3, read(lastResult(native_, "SELECT id FROM people")).size());

        // Stores the row with ID 1, key included, before the table is renamed under it.
        read(direct(p, "SELECT id FROM people WHERE id = 1"));
        c.execute("ALTER TABLE PEOPLE RENAME TO FOLK");
        // The test expects the lookup failure even though ID is in the stored row; the message
        // quotes the table name as written in the query.
        RSBException e = assertThrows(RSBException.class, () -> lastResult(p, "SELECT id FROM people"));
        assertEquals("The table 'people' was not found in the metadata database.", e.getMessage());
        c.close();
    }

    @Test
    void rebuiltSqlKeepsAliasesAndSetOperators() throws Exception {
        DataConnection c = JdbcTransferTest.h2("union");
        c.execute("CREATE TABLE U1 (A INT, B INT)");
        c.execute("CREATE TABLE U2 (A INT)");
        c.execute("INSERT INTO U1 VALUES (1, 5), (2, 6)");
        c.execute("INSERT INTO U2 VALUES (2), (3)");
        QueryProvider p = new QueryProvider(c, EnumSet.noneOf(ProviderCapability.class));
        // UNION removes the duplicate 2 from {1, 2} and {2, 3}, leaving three values; they are
        // sorted because the union's row order is not fixed.
        assertEquals(Arrays.asList("1", "2", "3"), read(direct(p, "SELECT a FROM u1 UNION SELECT a FROM u2")).stream().sorted().toList());
        // UNION ALL keeps the duplicate: 2 + 2 = 4 rows.
        assertEquals(4, read(direct(p, "SELECT a FROM u1 UNION ALL SELECT a FROM u2")).size());
        ResultSet aliased = direct(p, "SELECT b AS k, a FROM u1 WHERE a = 1");
        // The alias K replaces column B's name; upper-casing makes the check independent of the
        // case it is reported in.
        assertEquals("K", aliased.getColumns()[0].getName().toUpperCase());
        assertEquals(Arrays.asList("5|1"), read(aliased));
        c.close();
    }

    @Test
    void systemTablesServeTheConnectionsMetadata() throws Exception {
        DataConnection c = JdbcTransferTest.h2("sys");
        c.execute("CREATE TABLE ORDERS (ID INT PRIMARY KEY, NOTE VARCHAR(5))");
        TableContext ctx = new TableContext(c.connection);
        SystemTableFactory f = new SystemTableFactory();

        // Names are matched without regard to case, since both SYS_Tables and sys_tablecolumns
        // resolve; the first two arguments may be null here.
        SystemTable tables = f.createTable(null, null, "SYS_Tables", ctx);
        assertTrue(tables instanceof TablesTable);
        // Rows list their cells in column order, so for ORDERS the schema, name and table type sit
        // between '|' separators.
        assertTrue(read(tables).stream().anyMatch(r -> r.contains("|PUBLIC|ORDERS|BASE TABLE|")));
        SystemTable cols = f.createTable(null, null, "sys_tablecolumns", ctx);
        // 12 is the java.sql.Types code for VARCHAR, the type of NOTE.
        assertTrue(read(cols).stream().anyMatch(r -> r.contains("|ORDERS|NOTE|12|")));
        // Index 3 is COLUMN_NAME, matching the column layout of JDBC DatabaseMetaData.getColumns.
        assertEquals("COLUMN_NAME", cols.getColumns()[3].getName());
        SystemTable pk = f.createTable(null, null, "sys_primarykeys", ctx);
        // Exactly one key row for ORDERS, since ID is its only primary key column.
        assertEquals(1, read(pk).stream().filter(r -> r.contains("|ORDERS|ID|")).count());
        // The query-statistics table is created but holds no rows.
        assertEquals(0, f.createTable(null, null, "sys_querystats", ctx).getRowCount());

        // An unknown sys_ name raises an RSBException that quotes the name as given.
        RSBException e = assertThrows(RSBException.class, () -> f.createTable(null, null, "sys_foo", ctx));
        assertEquals("The table [sys_foo] does not exist.", e.getMessage());
        c.close();
    }

    /**
     * Builds a reader over in-memory items, each with the attributes name and n, where n is the
     * name's length as text, so "bb" reads as the row bb|2.
     */
    static ResultSet items(String... names) throws Exception {
        List<RSBItem> list = new ArrayList<RSBItem>();
        for (String n : names) {
            RSBItem i = new MemoryItem();
            i.setAttr("name", n);
            i.setAttr("n", String.valueOf(n.length()));
            list.add(i);
        }
        return new ItemListReader(null, null, list);
    }

    @Test
    void pagedResultSetExpandsKeepsOrDropsRows() throws Exception {
        // The handler gets each row in a RowContext: setting extraRows puts those rows in place of
        // the current one, an empty array drops it, and leaving it untouched keeps the row.
        RowHandler h = new RowHandler() {
            public void processRow(RowContext r) {
                String name = (String) r.current.values[0];
                if (name.startsWith("x"))
                    r.extraRows = new Row[] { new Row(new Object[] { name + "1", "9" }), new Row(new Object[] { name + "2", "9" }) };
                else if (name.startsWith("drop"))
                    r.extraRows = new Row[0];
            }

            // Renames column 0 to label while keeping the second column object, so the n values
            // still follow.
            public void prepareColumns(RowContext r) {
                r.columns = new Column[] { new Column("label"), r.columns[1] };
            }
        };
        // Names starting with x expand to two rows each, and both drop and dropped are removed,
        // since each starts with drop.
        PagedResultSet p = new PagedResultSet(new Connection(""), h, new TableInfo("t"), items("a", "xy", "b", "drop", "dropped", "c"));
        assertEquals("label", p.getColumns()[0].getName());
        // b and c follow an expanded row and are returned once each, as themselves
        assertEquals(Arrays.asList("a|1", "xy1|9", "xy2|9", "b|1", "c|1"), read(p));

        // TableInfo may be null; typed reads convert the cell to the requested java.sql.Types
        // type, so the text 3 in column 1 comes back as Integer 3.
        PagedResultSet typed = new PagedResultSet(new Connection(""), h, null, items("abc"));
        assertTrue(typed.next());
        assertEquals(Integer.valueOf(3), typed.getValueAs(1, Types.INTEGER));
        assertEquals("abc", typed.getValueAs(0, Types.VARCHAR));
        // Neither stepping back nor jumping to row 0 is possible here; both return false rather
        // than throwing.
        assertFalse(typed.previous() || typed.moveTo(0));
    }

    @Test
    void wrappersForwardOrActEmpty() throws Exception {
        // A wrapper without a source reads as empty with no columns, yet still reports the
        // position it was given.
        RowSetWrapper none = new RowSetWrapper(4, null);
        assertFalse(none.next());
        assertEquals(0, none.getColumns().length);
        assertEquals(4, none.getPosition());
        RowSetWrapper w = new RowSetWrapper(1, items("a", "bb"));
        assertEquals(Arrays.asList("a|1", "bb|2"), read(w));
        // getCell takes the row, then the column, and reaches rows already passed: row 1, column 0
        // is bb.
        assertEquals("bb", w.getCell(1, 0));

        // With no source the forwarding set behaves as empty: no rows, null columns and -1 for the
        // update count.
        ForwardingResultSet empty = new ForwardingResultSet() { };
        assertFalse(empty.next());
        assertNull(empty.getColumns());
        assertEquals(-1, empty.getUpdateCount());
        ForwardingResultSet f = new ForwardingResultSet(items("a", "bb", "ccc")) { };
        // The row count comes back as -1 for this source; moveTo counts from zero, so 2 reaches
        // the third item, ccc.
        assertEquals(-1, f.getRowCount());
        assertTrue(f.moveTo(2));
        assertEquals("ccc", f.getValue(0));
    }

    @Test
    void timestampsBecomeTextInTheTransfersFormatAndZone() throws Exception {
        // With no dateFormat set, the cast writes ISO-8601 with milliseconds and a +hh:mm offset
        // in the options' time zone.
        TimestampValueCast cast = new TimestampValueCast();
        TransferOptions o = new TransferOptions();
        o.timeZone = TimeZone.getTimeZone("UTC");
        Timestamp ts = Timestamp.from(java.time.Instant.parse("2024-01-02T03:04:05.678Z"));
        assertEquals("2024-01-02T03:04:05.678+00:00", cast.cast(ts, o));
        o.timeZone = TimeZone.getTimeZone("Asia/Kolkata");
        // A DateTimeValue is accepted as well; in Asia/Kolkata, at +05:30, 03:04:05.678 UTC reads
        // 08:34:05.678.
        assertEquals("2024-01-02T08:34:05.678+05:30", cast.cast(new DateTimeValue(ts.getTime()), o));
        o.dateFormat = "dd/MM/yyyy HH:mm";
        // A dateFormat pattern replaces the default layout but keeps the zone: 08:34 again, with
        // seconds and offset dropped.
        assertEquals("02/01/2024 08:34", cast.cast(ts, o));
        assertNull(cast.cast(null, o));
        // Any other type fails with the code TimeStampValueCast, and the message shows an empty
        // column type in its first parentheses.
        RSBException e = assertThrows(RSBException.class, () -> cast.cast(Integer.valueOf(1), o));
        assertEquals("TimeStampValueCast", e.getCode());
        assertEquals("The column type() is not the same as the object type(java.lang.Integer)", e.getMessage());
    }

    @Test
    void db2DefinitionNamesItsDriverClass() {
        // The driver name is the class-name constant, and newInstance gives a separate Db2Driver
        // carrying the same name.
        Db2Driver d = new Db2Driver();
        assertEquals(Db2Driver.DRIVER_CLASS_NAME, d.getDriverName());
        DriverDefinition copy = d.newInstance();
        assertTrue(copy instanceof Db2Driver && copy != d);
        assertEquals(d.getDriverName(), copy.getDriverName());
        // The named driver class is not on the test classpath, so loading it fails; the definition
        // only names the class.
        assertThrows(ClassNotFoundException.class, () -> Class.forName(d.getDriverName()));
    }
}
