/*
 * Runs the list, item, permission and group operations against the SharePointServer stub. start()
 * starts that server once for the whole class, and every test shares it, so each test creates
 * lists under its own names. context turns "name=value" strings into a MemoryContext holding a
 * Connection with the fixed login, and run executes an operation and returns the items it pushed.
 * newItems writes rows straight through a SOAP UpdateListItems POST, so the reads under test see
 * data they did not create. Failures appear in one of two ways: an RSBException is raised, or an
 * output item is pushed that carries ErrorCode and ErrorMessage.
 */
package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belvomex.MemoryContext;
import belvomex.MemoryItem;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;
import stubs.SharePointServer;

/** The SharePoint jobs against the SharePoint stand-in, started here on a free port. */
class SharePointOperationsTest {
    /**
     * Base URL of the stub server; start() sets it, and both context and newItems read it.
     */
    static String site;
    /**
     * The Java escape leaves a single backslash in the login. The server accepts this login only
     * with the password "pw".
     */
    static final String LOGIN = "CORP\\jo";

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a port; the real port is then read back from the bound
        // address.
        site = "http://127.0.0.1:" + SharePointServer.start(0, LOGIN + ":pw").getAddress().getPort();
    }

    /**
     * Each input is split at its first '=', so a value may itself contain '='. An input with no
     * '=' makes substring throw. Repeated names such as name=, value= or ColumnName= are appended,
     * which keeps them as separate values in order.
     */
    static MemoryContext context(String password, String... inputs) throws RSBException {
        MemoryItem input = new MemoryItem();
        for (String s : inputs)
            input.appendAttr(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        MemoryContext ctx = new MemoryContext(input);
        // The operations find the connection under the key "connection". Any password other than
        // "pw" yields a connection that the server refuses with 401.
        ctx.setObject("connection", new Connection("URI=" + site + ";User=" + LOGIN + ";Password=" + password));
        return ctx;
    }

    /**
     * Always uses the accepted password and returns only the pushed items, not the connection's
     * results.
     */
    static List<RSBItem> run(RSBOperation op, String... inputs) throws RSBException {
        MemoryContext ctx = context("pw", inputs);
        op.exec(ctx);
        return ctx.getPushedItems();
    }

    /**
     * An item that lacks the attribute adds a null, so the returned list always has one entry per
     * item.
     */
    static List<String> values(List<RSBItem> items, String name) throws RSBException {
        List<String> out = new ArrayList<String>();
        for (RSBItem i : items)
            out.add(i.getAttr(name));
        return out;
    }

    /** Adds items to the list as another client would (UpdateListItems Cmd=New). */
    static void newItems(String list, String... titles) throws Exception {
        // Each title becomes one New method in the batch. Titles are placed into the XML as they
        // are, without escaping.
        StringBuilder batch = new StringBuilder();
        for (String t : titles)
            batch.append("<Method ID='1' Cmd='New'><Field Name='Title'>").append(t).append("</Field></Method>");
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(site + "/_vti_bin/Lists.asmx"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((LOGIN + ":pw").getBytes()))
            .POST(HttpRequest.BodyPublishers.ofString("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>"
                + "<UpdateListItems xmlns='http://schemas.microsoft.com/sharepoint/soap/'><listName>" + list + "</listName><updates><Batch>"
                + batch + "</Batch></updates></UpdateListItems></s:Body></s:Envelope>")).build(), HttpResponse.BodyHandlers.ofString());
        // The response body is passed as the failure message, so a server error shows its details.
        assertEquals(200, r.statusCode(), r.body());
    }

    /**
     * Reads every row and every field of a list, because no fields input is given.
     */
    static List<RSBItem> items(String list) throws RSBException {
        return run(new ListItemsOperation(), "list=" + list);
    }

    @Test
    void createListWithColumnsAndRollBack() throws Exception {
        // columns is a JSON array in which each object names one column and its type. hidden=true
        // is passed through as a list setting.
        List<RSBItem> out = run(new CreateListOperation(), "list=Chores", "template=GenericList", "description=d", "hidden=true",
            "columns=[{\"ColumnName\":\"Due\",\"ColumnType\":\"DateTime\"},{\"ColumnName\":\"Points\",\"ColumnType\":\"Number\"}]");
        assertEquals("true", out.get(0).getAttr("result"));
        assertEquals("Successfully created list Chores", out.get(0).getAttr("message"));
        newItems("Chores", "a");
        // Two name/value pairs update two fields in a single call; names and values pair up by
        // position.
        run(new SharePointItemOperation(), "list=Chores", "itemid=1", "name=Due", "value=2026-05-01T10:00:00Z", "name=Points", "value=3");
        // Read-back attributes are lowercased and carry the "ows_" prefix, so the Points column
        // appears as "ows_points".
        assertEquals("3", items("Chores").get(0).getAttr("ows_points"));
        // bare inline XML rows: each Row is a column
        run(new CreateListOperation(), "list=XmlCols", "template=GenericList", "description=d", "columns=<Row><ColumnName>Due</ColumnName>"
            + "<ColumnType>DateTime</ColumnType></Row><Row><ColumnName>Points</ColumnName><ColumnType>Number</ColumnType></Row>");
        // The new columns follow the list's built-in ones, so only the last two entries are
        // checked.
        Column[] cols = TableUtils.getColumns((Connection) context("pw").getObject("connection"), "XmlCols");
        assertEquals(List.of("Due", "Points"), List.of(cols[cols.length - 2].getName(), cols[cols.length - 1].getName()));

        // a column step failing after AddList deletes the new list again, so the name is free
        RSBException e = assertThrows(RSBException.class, () -> run(new CreateListOperation(), "list=Twice", "template=100", "description=d",
            "columns=[{\"ColumnName\":\"X\"},{\"ColumnName\":\"X\"}]"));
        // The second column named X is the failing step; its error mentions a duplicate.
        assertTrue(e.getMessage().contains("duplicate"), e.getMessage());
        // Because the failed create removed its list again, creating a list with the same name now
        // succeeds.
        assertEquals("true", run(new CreateListOperation(), "list=Twice", "template=100", "description=d").get(0).getAttr("result"));
        // A create without a template input is refused.
        assertThrows(RSBException.class, () -> run(new CreateListOperation(), "list=NoTemplate", "description=d"));
    }

    @Test
    void addColumnsAndUpdateList() throws Exception {
        run(new CreateListOperation(), "list=Cols", "template=GenericList", "description=d");
        // Each ColumnName starts a new column, and the attributes after it belong to that column.
        // An empty DisplayName and a non-numeric MaxLength for Note do not make the call fail.
        assertEquals("Success", run(new ColumnListOperation(), "list=Cols", "ColumnName=Done", "ColumnType=Boolean", "ColumnName=Note",
            "DisplayName=", "MaxLength=x").get(0).getAttr("Result"));
        newItems("Cols", "a");
        // format=boolean applies to the Done value; "yes" reaches the list as 0.
        run(new SharePointItemOperation(), "list=Cols", "itemid=1", "name=Done", "value=yes", "format=boolean", "name=Note", "value=n");
        assertEquals("0", items("Cols").get(0).getAttr("ows_done"), "a boolean format sends 1 or 0");
        // Adding a column that already exists raises an exception rather than reporting the error
        // in an output item.
        assertThrows(RSBException.class, () -> run(new ColumnListOperation(), "list=Cols", "ColumnName=Note"));
        // a refused login: the item holds the error, not Result=Success
        MemoryContext bad = context("wrong", "list=Cols", "ColumnName=Later");
        new ColumnListOperation().exec(bad);
        // The context is executed directly so that its pushed items can be read. The refusal's 401
        // is placed on the output item.
        assertEquals("401", bad.getPushedItems().get(0).getAttr("ErrorCode"));
        assertNull(bad.getPushedItems().get(0).getAttr("Result"));

        // title renames the list, and an empty description is accepted.
        assertEquals("success", run(new UpdateListOperation(), "list=Cols", "title=Renamed", "description=").get(0).getAttr("result"));
        // After the rename, the list is found only under its new name.
        assertEquals(1, items("Renamed").size());
        // an unknown list: the error goes to the outputs, and no success
        RSBItem r = run(new UpdateListOperation(), "list=Cols", "hidden=true").get(0);
        assertNull(r.getAttr("result"));
        assertTrue(r.getAttr("ErrorMessage").startsWith("List does not exist"));
    }

    @Test
    void listItemsPagedWithMarker() throws Exception {
        // enablemoderation=true makes new items start out pending.
        run(new CreateListOperation(), "list=Paged", "template=GenericList", "description=d", "enablemoderation=true");
        newItems("Paged", "one", "two", "three");
        // no fields input: every field comes back, not a field named "null"
        List<RSBItem> page = run(new ListItemsOperation(), "list=Paged", "maxresults=2");
        // With maxresults=2 the result is two rows plus a third item that has no id and holds the
        // paging marker.
        assertEquals(java.util.Arrays.asList("1", "2", null), values(page, "id"));
        assertEquals(List.of("one", "two"), values(page.subList(0, 2), "ows_title"));
        assertEquals("Pending", page.get(0).getAttr("moderationstatus"));
        String marker = page.get(2).getAttr("itemmarker");
        assertNotNull(marker);
        // The marker is sent back inside XML, so '&' is escaped as "&amp;". "library" is accepted
        // in place of "list", and fields=Title narrows the fields returned.
        List<RSBItem> rest = run(new ListItemsOperation(), "library=Paged", "maxresults=2", "fields=Title", "itemmarker=" + marker.replace("&", "&amp;"));
        assertEquals(List.of("3"), values(rest, "id"), "the marker starts after the last row, and the last page has no marker");
        // filter takes a Where fragment; only the row titled "two" matches.
        assertEquals(1, run(new ListItemsOperation(), "list=Paged",
            "filter=<Where><Eq><FieldRef Name='Title'/><Value>two</Value></Eq></Where>").size());
        // Reading a list that does not exist raises an exception.
        assertThrows(RSBException.class, () -> items("Missing"));
    }

    @Test
    void moderationStatusMapping() throws Exception {
        List<String> mapped = new ArrayList<String>();
        for (String status : new String[] {"0", "1", "2", "3", "x"}) {
            MemoryContext ctx = context("pw");
            // The raw attributes are set on the output item, and mapSystemAttributes pushes that
            // item after mapping them.
            ctx.getOutputItem().setAttr("ows__moderationstatus", status);
            ctx.getOutputItem().setAttr("ows_id", "7");
            new ListItemsOperation().mapSystemAttributes(ctx);
            assertEquals("7", ctx.getPushedItems().get(0).getAttr("id"));
            mapped.add(ctx.getPushedItems().get(0).getAttr("moderationstatus"));
        }
        // Status 0, 1 and 2 map to Approved, Rejected and Pending. Any other value, including 3
        // and "x", leaves moderationstatus unset, while ows_id is always copied to id.
        assertEquals(java.util.Arrays.asList("Approved", "Rejected", "Pending", null, null), mapped);
    }

    @Test
    void updateItems() throws Exception {
        run(new CreateListOperation(), "list=Upd", "template=GenericList", "description=d");
        newItems("Upd", "a", "b", "c");
        RSBItem one = run(new SharePointItemOperation(), "list=Upd", "itemid=2", "name=Title", "value=Hi").get(0);
        // A single update reports the item id, the new title, one affected row and result=true.
        assertEquals(List.of("2", "Hi", "1", "true"), List.of(one.getAttr("id"), one.getAttr("title"), one.getAttr("@affectedrows"), one.getAttr("result")));
        assertEquals("Hi", items("Upd").get(1).getAttr("ows_title"));
        // Two names against one value is rejected before anything is sent.
        assertEquals("Your parameter names and values must contain the same number of entries.", assertThrows(RSBException.class,
            () -> run(new SharePointItemOperation(), "list=Upd", "itemid=2", "name=Title", "name=X", "value=Hi")).getMessage());
        // single mode: a failed item raises the batch error 909
        assertEquals("909", assertThrows(RSBException.class,
            () -> run(new SharePointItemOperation(), "list=Upd", "itemid=9", "name=Title", "value=Hi")).getCode());
    }

    @Test
    void multiItemContinueOnErrorAnd909() throws Exception {
        run(new CreateListOperation(), "list=Multi", "template=GenericList", "description=d");
        newItems("Multi", "a", "b", "c");
        // itemcount=3 rows are built, with fieldname naming the columns. The values of each column
        // are given in row order, so row 2 is ID=9, which does not exist.
        String[] batch = {"list=Multi", "itemid=1", "itemcount=3", "fieldname=ID", "fieldname=Title", "ID=1", "ID=9", "ID=3", "Title=x", "Title=y", "Title=z"};
        List<RSBItem> out = run(new SharePointItemOperation(), batch);
        // Without continueonerror the output stops after the failed second row, and row 3 is never
        // sent.
        assertEquals(List.of("true", "false"), values(out, "Success"), "without continueonerror the batch stops at the failed item");
        // The third item keeps its old title "c", confirming that row 3 was never applied.
        assertEquals("c", items("Multi").get(2).getAttr("ows_title"));
        // The same batch is repeated with continueonerror=true added at the end.
        String[] goOn = java.util.Arrays.copyOf(batch, batch.length + 1);
        goOn[batch.length] = "continueonerror=true";
        out = run(new SharePointItemOperation(), goOn);
        // All three rows are now reported, and the row after the failure is applied.
        assertEquals(List.of("true", "false", "true"), values(out, "Success"));
        assertTrue(out.get(1).getAttr("ErrorMessage").startsWith("Item does not exist"));
        assertEquals("z", items("Multi").get(2).getAttr("ows_title"));

        // deleting: multi mode keeps going past 909, single mode raises the row's error as 400
        out = run(new ListItemUpdater(), "list=Multi", "itemid=1", "itemcount=2", "fieldname=ID", "ID=1", "ID=8", "continueonerror=true");
        assertEquals(List.of("true", "false"), values(out, "Success"));
        // After the deletion only items 2 and 3 remain.
        assertEquals(List.of("2", "3"), values(items("Multi"), "id"));
    }

    @Test
    void deleteItem() throws Exception {
        run(new CreateListOperation(), "list=Del", "template=GenericList", "description=d");
        newItems("Del", "a", "b");
        // A single-mode delete reports one affected row and echoes the deleted id.
        RSBItem r = run(new ListItemUpdater(), "list=Del", "itemid=1").get(0);
        assertEquals("1", r.getAttr("@affectedrows"));
        assertEquals("1", r.getAttr("id"));
        assertEquals(List.of("2"), values(items("Del"), "id"));
        // Deleting the same item again raises the row's error with code 400.
        RSBException e = assertThrows(RSBException.class, () -> run(new ListItemUpdater(), "list=Del", "itemid=1"));
        assertEquals("400", e.getCode());
        // A delete with no itemid is refused.
        assertThrows(RSBException.class, () -> run(new ListItemUpdater(), "list=Del"));
    }

    /** The driver's DELETE on a list: the key from the list's primary-key field (ID), a user schema taking precedence. */
    @Test
    void sqlDeleteOnList() throws Exception {
        run(new CreateListOperation(), "list=SqlDel", "template=GenericList", "description=d");
        newItems("SqlDel", "a", "b");
        // The ID input matches the WHERE clause; the delete operation takes the key from the
        // inputs.
        MemoryContext ctx = context("pw", "ID=2");
        ctx.setObject("Query", new DeleteStatement(new TokenReader("DELETE FROM SqlDel WHERE ID=2"), null));
        new SharePointDeleteOperation().exec(ctx);
        assertEquals(List.of("1"), values(items("SqlDel"), "id"));
        // The deleted row is recorded on the connection's results, not pushed to the context.
        RSBItem deleted = ((Connection) ctx.getObject("connection")).getResults().get(0);
        assertEquals(List.of("1", "2"), List.of(deleted.getAttr("@affectedrows"), deleted.getAttr("id")));
        // Without an ID input the delete is refused with a message that names the list.
        ctx = context("pw", "Title=a");
        ctx.setObject("Query", new DeleteStatement(new TokenReader("DELETE FROM SqlDel WHERE Title='a'"), null));
        MemoryContext noKey = ctx;
        assertEquals("Specify the ID to delete data from SqlDel.", assertThrows(RSBException.class,
            () -> new SharePointDeleteOperation().exec(noKey)).getMessage());

        // a user schema spsDelete runs in place of the delete; its rows become the connection's results
        ctx.setObject("schema:spsDelete", new RSBOperation() {
            public void exec(belvomex.RSBContext c) throws RSBException {
                c.pushItem("deleted", c.getInput("Title"));
            }
            public String info() {
                return "";
            }
        });
        // The same context now succeeds because the schema runs instead. The list is left
        // unchanged, and the schema's pushed row becomes the connection's result.
        new SharePointDeleteOperation().exec(ctx);
        assertEquals("a", ((Connection) ctx.getObject("connection")).getResults().get(0).getAttr("deleted"));
        assertEquals(List.of("1"), values(items("SqlDel"), "id"));
    }

    @Test
    void roleDefinitions() throws Exception {
        // groupname selects the role definitions of that group; the Owners group has Full Control
        // with permissions -1.
        RSBItem owners = run(new PermissionSyncOperation(), "groupname=Owners").get(0);
        assertEquals(List.of("Full Control", "Administrator", "False", "-1"),
            List.of(owners.getAttr("name"), owners.getAttr("roletype"), owners.getAttr("ishidden"), owners.getAttr("permissions")));
        // username looks up the roles of a single user instead of a group.
        assertEquals("-1", run(new PermissionSyncOperation(), "username=" + LOGIN).get(0).getAttr("permissions"));
        // With no group or user given, the web's role definitions come back in this order.
        List<RSBItem> web = run(new PermissionSyncOperation());
        assertEquals(List.of("Full Control", "Contribute", "Read", "Limited Access"), values(web, "name"));
        assertTrue(web.get(1).getAttr("permissions").startsWith("ViewListItems"));
        // An unknown group raises an exception.
        assertThrows(RSBException.class, () -> run(new PermissionSyncOperation(), "groupname=Nobody"));
    }

    @Test
    void permissionAssignments() throws Exception {
        run(new CreateListOperation(), "list=Perm", "template=GenericList", "description=d");
        // The rows for a new list include both groups and the user.
        List<RSBItem> rows = run(new RoleLookupOperation(), "objectType=list", "objectName=Perm");
        assertTrue(values(rows, "rolename").containsAll(List.of("Owners", "Members", LOGIN)), String.valueOf(values(rows, "rolename")));
        // objectType is matched without regard to case, and "WEB" returns as many rows as the list
        // did.
        assertEquals(rows.size(), run(new RoleLookupOperation(), "objectType=WEB").size());
        // Any objectType other than web or list raises a SqlStateException.
        RSBException e = assertThrows(SqlStateException.class, () -> run(new RoleLookupOperation(), "objectType=site"));
        assertEquals("An ObjectType value must be one of web/list.", e.getMessage());
        // objectType=list also requires objectName.
        assertEquals("An ObjectName must be specified when the ObjectType is list.",
            assertThrows(RSBException.class, () -> run(new RoleLookupOperation(), "objectType=list")).getMessage());
    }

    @Test
    void namedCallsAndLoginFailure() throws Exception {
        // The output echoes the group name and reports one affected row.
        RSBItem c = run(new ConnectOperation(), "name=Members").get(0);
        assertEquals(List.of("Members", "1"), List.of(c.getAttr("name"), c.getAttr("@affectedrows")));
        RSBItem a = run(new AffectedRowsOperation(), "name=Visitors").get(0);
        assertEquals(List.of("Visitors", "1"), List.of(a.getAttr("name"), a.getAttr("@affectedrows")));
        // The first AffectedRowsOperation call removed Visitors, so a second call for the same
        // name fails.
        assertThrows(RSBException.class, () -> run(new AffectedRowsOperation(), "name=Visitors"), "the group is gone");
        // A call with no name input raises an exception.
        assertThrows(RSBException.class, () -> run(new ConnectOperation()));

        // a refused login is written to the outputs and not raised
        MemoryContext bad = context("wrong", "name=Members");
        new AffectedRowsOperation().exec(bad);
        assertEquals("401", bad.getPushedItems().get(0).getAttr("ErrorCode"));
        // Even when the login is refused, the output still carries @affectedrows=1 alongside the
        // 401.
        assertEquals("1", bad.getPushedItems().get(0).getAttr("@affectedrows"));
    }

    @Test
    void restRequestWithOriginalCredentials() throws Exception {
        RestOperationProvider provider = new RestOperationProvider();
        // The provider accepts an http URI but not a file path.
        assertTrue(provider.accepts(new Connection("URI=" + site)));
        assertFalse(provider.accepts(new Connection("URI=/tmp/x.json")));
        String call = "url=" + site + "/_vti_bin/UserGroup.asmx";
        String body = "data=<E><Body><GetRoleCollectionFromWeb xmlns='x'/></Body></E>";
        // The data input is sent as the POST body using the connection's own login.
        MemoryContext ctx = context("pw", call, "method=POST", body);
        provider.newOperation().exec(ctx);
        assertTrue(ctx.getPushedItems().get(0).getAttr("data").contains("Name=\"Full Control\""));
        // Unlike the group operations, a refused login raises an exception here with code 401.
        assertEquals("401", assertThrows(RSBException.class, () -> provider.newOperation().exec(context("wrong", call, "method=POST", body))).getCode());
    }

    @Test
    void tableInputs() throws Exception {
        // An inline string of XML rows becomes one item per Row, and each child element becomes an
        // attribute.
        RSBItem[] rows = TableInputResolver.resolveItems(null, "<Row><ColumnName>Due</ColumnName></Row>", "t", "Items", true, true);
        assertEquals(1, rows.length);
        assertEquals("Due", rows[0].getAttr("ColumnName"));
        // Whitespace around a JSON array is allowed; each object becomes one item.
        assertEquals(2, TableInputResolver.resolveItems(null, " [{\"a\":1},{\"a\":2}] ", "t", "", true, true).length);
        // Without a DataSource, a bare word cannot be resolved as a table and is rejected.
        assertEquals("The input for [t] was not recognized as a valid table name or aggregate.",
            assertThrows(RSBException.class, () -> TableInputResolver.resolveItems(null, "orders", "t", "", true, true)).getMessage());
        // With a DataSource, the error message shows the name with its "#temp" suffix uppercased.
        assertTrue(assertThrows(RSBException.class, () -> TableInputResolver.resolveItems(new DataSource(), "cols#temp", "t", "", true, true))
            .getMessage().contains("[cols#TEMP]"));
        // an inline JSON object is read as rows, not looked up as a table
        assertTrue(TableInputResolver.resolveTable(new DataSource(), "{\"a\":1}", "t", "", false, true) instanceof ItemListResult);
    }
}
