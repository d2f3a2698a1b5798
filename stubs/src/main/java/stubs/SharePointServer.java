/*
 * Serves each SOAP call by parsing its envelope, choosing the service from the .asmx name and the
 * method from the Body's first element, and wrapping the handler's string in a Response/Result
 * envelope, while a Fault becomes a 500 SOAP fault. Every request, file PUT/GET included, runs
 * under the instance lock, so the lists, groups, roles and assignment maps shared by all handlers
 * change one call at a time.
 */
package stubs;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the SOAP services of a SharePoint site on 127.0.0.1; the site URL is
 * http://127.0.0.1:<port>. Lists.asmx: AddList, UpdateList (listProperties, newFields),
 * DeleteList, GetList (properties and fields, ID the primary key), GetListItems (CAML Where
 * with Eq/Neq/Contains/And/Or, ViewFields, RowLimit, paging marker "Paged=TRUE&p_ID=n", Folder and Scope), UpdateListItems (Batch OnError, Cmd New, Update,
 * Delete). Permissions.asmx: GetPermissionCollection. UserGroup.asmx: GetRoleCollectionFromUser,
 * GetRoleCollectionFromGroup, GetRoleCollectionFromWeb, GetGroupInfo, RemoveGroup.
 * State in memory: lists (template 101 is a document library) with fields and items; the role
 * definitions Full Control, Contribute, Read, Limited Access; the groups Owners, Members, Visitors;
 * the users given at the start, each with Full Control; role assignments on the site and on each
 * list (a new list copies the site's). A library file's URL (site + FileRef): PUT writes its bytes, GET
 * gives them. Every call logs in with Basic as one of the users. An
 * unknown list, group or user is a SOAP fault.
 * Start: java -cp "001_SolriDor/target/lib/*" stubs.SharePointServer <port> <login>:<password>...
 */
public class SharePointServer {
    private static final String SOAP = "http://schemas.microsoft.com/sharepoint/soap/";
    private static final String OK = "0x00000000";

    private final Map<String, String> users = new LinkedHashMap<String, String>();
    private final Map<String, Integer> memberIds = new LinkedHashMap<String, Integer>();
    private final Map<String, String[]> roles = new LinkedHashMap<String, String[]>();
    private final Map<String, String[]> groups = new LinkedHashMap<String, String[]>();
    private final List<String[]> webAssignments = new ArrayList<String[]>();
    private final Map<String, SpList> lists = new LinkedHashMap<String, SpList>();
    /** The content of the library files by their FileRef. */
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private String site;

    /** A list: its properties (Title, Description, ServerTemplate, ...), fields by internal name, items by ID. */
    private static class SpList {
        final String id = "{" + UUID.randomUUID() + "}";
        final Map<String, String> props = new LinkedHashMap<String, String>();
        final Map<String, Map<String, String>> fields = new LinkedHashMap<String, Map<String, String>>();
        final TreeMap<Integer, Map<String, String>> items = new TreeMap<Integer, Map<String, String>>();
        final List<String[]> assignments = new ArrayList<String[]>();
        String root;
        int nextId = 1;
    }

    private static class Fault extends Exception {
        Fault(String message) {
            super(message);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    public static HttpServer start(int port, String... logins) throws IOException {
        SharePointServer s = new SharePointServer();
        role(s, "Full Control", "Administrator", "FullMask", "-1", "False");
        role(s, "Contribute", "Contributor", "ViewListItems, AddListItems, EditListItems, DeleteListItems, OpenItems, ViewVersions, ViewPages, Open", "1011028719", "False");
        role(s, "Read", "Reader", "ViewListItems, OpenItems, ViewVersions, ViewPages, Open", "138612833", "False");
        role(s, "Limited Access", "Guest", "ViewFormPages, Open, BrowseUserInfo", "134287360", "True");
        String[][] seed = {{"Owners", "Full Control"}, {"Members", "Contribute"}, {"Visitors", "Read"}};
        for (String[] g : seed) {
            s.groups.put(g[0], new String[] {String.valueOf(s.memberId(g[0])), "Members of the site's " + g[0] + " group"});
            s.webAssignments.add(new String[] {g[0], "False", g[1]});
        }
        for (String login : logins) {
            s.users.put(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
            s.webAssignments.add(new String[] {login.substring(0, login.indexOf(':')), "True", "Full Control"});
        }
        HttpServer server = StandIns.serve(port, s::handle);
        s.site = "http://127.0.0.1:" + server.getAddress().getPort();
        return server;
    }

    private static void role(SharePointServer s, String name, String type, String permissions, String mask, String hidden) {
        // Role IDs here count up from 1073741825 in the order the roles are added, so Full Control
        // gets the first one; SharePoint's built-in roles have fixed IDs of their own, with Full
        // Control at 1073741829.
        s.roles.put(name, new String[] {String.valueOf(1073741824 + s.roles.size() + 1), type, permissions, mask, hidden});
    }

    private int memberId(String name) {
        return memberIds.computeIfAbsent(name, n -> memberIds.size() + 1);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String login = login(ex);
        if (login == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"site\"");
            StandIns.reply(ex, 401, "text/plain", "401 UNAUTHORIZED");
            return;
        }
        String path = ex.getRequestURI().getPath();
        if (!path.toLowerCase().endsWith(".asmx")) {
            file(ex, path, login);
            return;
        }
        String service = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
        Element call;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element envelope = f.newDocumentBuilder().parse(new InputSource(new StringReader(
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))).getDocumentElement();
            call = children(child(envelope, "Body")).get(0);
        } catch (Exception e) {
            StandIns.reply(ex, 400, "text/plain", "The request is not a SOAP message: " + e.getMessage());
            return;
        }
        String method = call.getLocalName();
        try {
            String result;
            if (service.equals("lists.asmx"))
                result = lists(method, call, login);
            else if (service.equals("permissions.asmx"))
                result = permissions(method, call);
            else if (service.equals("usergroup.asmx"))
                result = userGroup(method, call);
            else {
                StandIns.reply(ex, 404, "text/plain", "No service at " + path);
                return;
            }
            StandIns.reply(ex, 200, "text/xml; charset=utf-8", envelope("<" + method + "Response xmlns=\"" + call.getNamespaceURI() + "\"><"
                + method + "Result>" + result + "</" + method + "Result></" + method + "Response>"));
        } catch (Fault e) {
            // The fault detail carries only errorstring; SharePoint's fault detail also carries an
            // errorcode element.
            StandIns.reply(ex, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Server error</faultstring>"
                + "<detail><errorstring xmlns=\"" + SOAP + "\">" + esc(e.getMessage()) + "</errorstring></detail></soap:Fault>"));
        }
    }

    private String login(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic "))
            return null;
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon > 0 && pair.substring(colon + 1).equals(users.get(pair.substring(0, colon))) ? pair.substring(0, colon) : null;
    }

    /** A document library's file at its URL: PUT writes its bytes (the item made when new), GET gives them. */
    private void file(HttpExchange ex, String path, String login) throws IOException {
        SpList library = null;
        Map<String, String> item = null;
        for (SpList l : lists.values())
            if ("101".equals(l.props.get("ServerTemplate")) && path.startsWith(l.root + "/")) {
                library = l;
                for (Map<String, String> i : l.items.values())
                    if (i.get("FileRef").equals(path) && "0".equals(i.get("FSObjType")))
                        item = i;
            }
        if (library != null && ex.getRequestMethod().equals("PUT")) {
            Map<String, String> fields = new LinkedHashMap<String, String>();
            fields.put("FileLeafRef", path.substring(path.lastIndexOf('/') + 1));
            fields.put("FileDirRef", path.substring(0, path.lastIndexOf('/')));
            try {
                if (item == null)
                    apply(library, "New", fields, login);
            } catch (Fault e) {
                StandIns.reply(ex, 400, "text/plain", e.getMessage());
                return;
            }
            files.put(path, ex.getRequestBody().readAllBytes());
            StandIns.reply(ex, 201, "text/plain", "");
        } else if (item != null && ex.getRequestMethod().equals("GET"))
            StandIns.reply(ex, 200, "application/octet-stream", files.getOrDefault(path, new byte[0]));
        else
            StandIns.reply(ex, 404, "text/plain", "404 FILE NOT FOUND");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
            + body + "</soap:Body></soap:Envelope>";
    }

    // ---- Lists.asmx

    private String lists(String method, Element call, String login) throws Fault {
        switch (method) {
        case "AddList": {
            String title = text(call, "listName");
            if (title.isEmpty() || findList(title) != null)
                throw new Fault("A list, survey, discussion board, or document library with the specified title already exists in this Web site.  Please choose another title.");
            int template;
            try {
                template = Integer.parseInt(text(call, "templateID"));
            } catch (NumberFormatException e) {
                throw new Fault("Invalid list template ID: " + text(call, "templateID"));
            }
            SpList list = new SpList();
            list.props.put("Title", title);
            list.props.put("Description", text(call, "description"));
            list.props.put("ServerTemplate", String.valueOf(template));
            list.root = (template == 101 ? "/" : "/Lists/") + title;
            for (String[] f : new String[][] {{"ID", "Counter"}, {"Title", "Text"}, {"Created", "DateTime"}, {"Modified", "DateTime"},
                    {"Author", "User"}, {"Editor", "User"}, {"_ModerationStatus", "ModStat"}, {"_UIVersionString", "Text"},
                    {"FileRef", "Lookup"}, {"FileDirRef", "Lookup"}, {"FileLeafRef", "File"}, {"FSObjType", "Lookup"}, {"EncodedAbsUrl", "Computed"}}) {
                Map<String, String> field = new LinkedHashMap<String, String>();
                field.put("Name", f[0]);
                field.put("DisplayName", f[0]);
                field.put("Type", f[1]);
                list.fields.put(f[0], field);
            }
            list.fields.get("ID").put("PrimaryKey", "TRUE");
            for (String[] a : webAssignments)
                list.assignments.add(a.clone());
            lists.put(list.id, list);
            return listElement(list);
        }
        case "UpdateList": {
            SpList list = list(text(call, "listName"));
            Element props = child(child(call, "listProperties"), "List");
            if (props != null) {
                NamedNodeMap attrs = props.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    String name = attrs.item(i).getNodeName();
                    if (name.equals("Title") && findList(attrs.item(i).getNodeValue()) != null && findList(attrs.item(i).getNodeValue()) != list)
                        throw new Fault("A list with the title " + attrs.item(i).getNodeValue() + " already exists.");
                    list.props.put(name, attrs.item(i).getNodeValue());
                }
            }
            for (Element m : children(child(call, "newFields") == null ? null : child(child(call, "newFields"), "Fields")))
                addField(list, child(m, "Field"));
            return "<Results>" + listElement(list) + "</Results>";
        }
        case "DeleteList":
            lists.remove(list(text(call, "listName")).id);
            return "";
        case "GetList":
            return listElement(list(text(call, "listName")));
        case "GetListItems":
            return getListItems(list(text(call, "listName")), call);
        case "UpdateListItems":
            return updateListItems(list(text(call, "listName")), child(child(call, "updates"), "Batch"), login);
        default:
            throw new Fault("The Lists service has no method " + method + ".");
        }
    }

    private void addField(SpList list, Element field) throws Fault {
        if (field == null)
            throw new Fault("A Method of newFields has no Field.");
        String display = field.getAttribute("DisplayName").isEmpty() ? field.getAttribute("Name") : field.getAttribute("DisplayName");
        String name = (field.getAttribute("Name").isEmpty() ? display : field.getAttribute("Name")).replace(" ", "_x0020_");
        for (Map<String, String> f : list.fields.values())
            if (f.get("Name").equalsIgnoreCase(name) || f.get("DisplayName").equalsIgnoreCase(display))
                throw new Fault("A duplicate field name \"" + display + "\" was found.");
        if (!Arrays.asList("Text", "Note", "Number", "Integer", "Currency", "DateTime", "Boolean", "Choice", "Lookup", "URL", "Counter").contains(field.getAttribute("Type")))
            throw new Fault("Field type " + field.getAttribute("Type") + " is not installed properly.");
        Map<String, String> f = new LinkedHashMap<String, String>();
        NamedNodeMap attrs = field.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
            f.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        f.put("Name", name);
        f.put("DisplayName", display);
        if (child(field, "Default") != null)
            f.put("Default", child(field, "Default").getTextContent());
        list.fields.put(name, f);
    }

    private String getListItems(SpList list, Element call) throws Fault {
        List<String> viewFields = new ArrayList<String>();
        for (Element ref : children(child(child(call, "viewFields"), "ViewFields")))
            viewFields.add(ref.getAttribute("Name"));
        // Only Where is read from the Query, so any OrderBy is ignored; rows always come in
        // ascending ID order, which is also what makes the p_ID paging marker work.
        Element where = child(child(child(call, "query"), "Query"), "Where");
        Element options = child(child(call, "queryOptions"), "QueryOptions");
        int after = 0;
        Element paging = child(options, "Paging");
        if (paging != null) {
            for (String part : paging.getAttribute("ListItemCollectionPositionNext").split("&"))
                if (part.startsWith("p_ID="))
                    after = Integer.parseInt(part.substring(5));
        }
        String limit = text(call, "rowLimit");
        int rowLimit = limit.isEmpty() ? 100 : Integer.parseInt(limit);
        String folder = child(options, "Folder") == null ? list.root : child(options, "Folder").getTextContent().replaceAll("/+$", "");
        String scope = child(options, "ViewAttributes") == null ? "" : child(options, "ViewAttributes").getAttribute("Scope");
        StringBuilder rows = new StringBuilder();
        int count = 0;
        Integer last = null;
        boolean more = false;
        for (Map<String, String> item : list.items.tailMap(after, false).values()) {
            String dir = item.get("FileDirRef");
            boolean inFolder = scope.startsWith("Recursive") ? (dir + "/").startsWith(folder + "/") : dir.equals(folder);
            if (!inFolder || (scope.equals("FilesOnly") && "1".equals(item.get("FSObjType"))) || (where != null && !matches(children(where).get(0), item)))
                continue;
            if (count == rowLimit) {
                more = true;
                break;
            }
            rows.append("<z:row");
            for (Map.Entry<String, String> v : item.entrySet())
                if (viewFields.isEmpty() || viewFields.contains(v.getKey()) || !list.fields.containsKey(v.getKey()) || !"Text,Note,Number,Integer,Currency,DateTime,Boolean,Choice,URL".contains(list.fields.get(v.getKey()).get("Type")))
                    if (v.getValue() != null && !v.getValue().isEmpty())
                        rows.append(" ows_").append(v.getKey()).append("=\"").append(esc(v.getValue())).append('"');
            rows.append("/>");
            count++;
            last = Integer.valueOf(item.get("ID"));
        }
        return "<listitems xmlns:s=\"uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882\" xmlns:dt=\"uuid:C2F41010-65B3-11d1-A29F-00AA00C14882\""
            + " xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\"><rs:data ItemCount=\"" + count + "\""
            + (more ? " ListItemCollectionPositionNext=\"" + esc("Paged=TRUE&p_ID=" + last) + "\"" : "") + ">" + rows + "</rs:data></listitems>";
    }

    private static boolean matches(Element cond, Map<String, String> item) throws Fault {
        String op = cond.getLocalName();
        if (op.equals("And") || op.equals("Or")) {
            List<Element> parts = children(cond);
            boolean a = matches(parts.get(0), item), b = matches(parts.get(1), item);
            return op.equals("And") ? a && b : a || b;
        }
        Element ref = child(cond, "FieldRef");
        if (ref == null || child(cond, "Value") == null)
            throw new Fault("The query condition " + op + " needs a FieldRef and a Value.");
        String actual = item.get(ref.getAttribute("Name"));
        String value = child(cond, "Value").getTextContent();
        // Only Eq, Neq and Contains are supported, and each compares the stored text; other CAML
        // operators such as Gt, Lt, Geq, Leq, IsNull and BeginsWith give a fault here, and no
        // comparison is made by field type.
        switch (op) {
        case "Eq": return value.equals(actual);
        case "Neq": return !value.equals(actual);
        case "Contains": return actual != null && actual.contains(value);
        default: throw new Fault("The query condition " + op + " is not supported.");
        }
    }

    private String updateListItems(SpList list, Element batch, String login) throws Fault {
        if (batch == null)
            throw new Fault("The updates have no Batch.");
        boolean continueOnError = batch.getAttribute("OnError").equalsIgnoreCase("Continue");
        StringBuilder results = new StringBuilder();
        for (Element m : children(batch)) {
            String cmd = m.getAttribute("Cmd");
            Map<String, String> fields = new LinkedHashMap<String, String>();
            for (Element f : children(m))
                fields.put(f.getAttribute("Name"), f.getTextContent());
            String error = null;
            Map<String, String> item = null;
            try {
                item = apply(list, cmd, fields, login);
            } catch (Fault e) {
                error = e.getMessage();
            }
            results.append("<Result ID=\"").append(m.getAttribute("ID")).append(',').append(esc(cmd)).append("\"><ErrorCode>")
                .append(error == null ? OK : error.startsWith("Item does not exist") ? "0x81020016" : "0x80070057").append("</ErrorCode>");
            if (error != null)
                results.append("<ErrorText>").append(esc(error)).append("</ErrorText>");
            else if (item != null) {
                results.append("<z:row xmlns:z=\"#RowsetSchema\"");
                for (Map.Entry<String, String> v : item.entrySet())
                    results.append(" ows_").append(v.getKey()).append("=\"").append(esc(v.getValue())).append('"');
                results.append("/>");
            }
            results.append("</Result>");
            if (error != null && !continueOnError)
                break;
        }
        return "<Results>" + results + "</Results>";
    }

    private Map<String, String> apply(SpList list, String cmd, Map<String, String> fields, String login) throws Fault {
        // Created and Modified are stored in ISO-8601 form with a T and a Z; SharePoint's list
        // services give these fields as "yyyy-MM-dd HH:mm:ss".
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        Map<String, String> item;
        if (cmd.equals("New")) {
            item = new LinkedHashMap<String, String>();
            int id = list.nextId;
            item.put("ID", String.valueOf(id));
            for (Map<String, String> f : list.fields.values())
                if (f.containsKey("Default"))
                    item.put(f.get("Name"), f.get("Default"));
            item.put("Created", now);
            item.put("Author", memberId(login) + ";#" + login);
            item.put("_ModerationStatus", "true".equalsIgnoreCase(list.props.get("EnableModeration")) ? "2" : "0");
            item.put("FSObjType", "0");
            item.put("FileLeafRef", "101".equals(list.props.get("ServerTemplate")) ? "" : id + "_.000");
            item.put("FileDirRef", list.root);
            set(list, item, fields);
            if (item.get("FileLeafRef").isEmpty())
                throw new Fault("A file name (FileLeafRef) is required for a document library item.");
            list.nextId++;
        } else if (cmd.equals("Update") || cmd.equals("Delete")) {
            item = list.items.get(parseId(fields.get("ID")));
            if (item == null)
                throw new Fault("Item does not exist. It may have been deleted by another user.");
            if (cmd.equals("Delete")) {
                if (fields.containsKey("FileRef") && !fields.get("FileRef").equals(item.get("FileRef")))
                    throw new Fault("Item does not exist. It may have been deleted by another user.");
                list.items.remove(Integer.valueOf(item.get("ID")));
                return null;
            }
            item = new LinkedHashMap<String, String>(item);
            set(list, item, fields);
            // Each Update raises the major version, whatever EnableVersioning says; SharePoint
            // leaves the version alone on a list without versioning.
            item.put("_UIVersionString", (Integer.parseInt(item.get("_UIVersionString").split("\\.")[0]) + 1) + ".0");
        } else
            throw new Fault("The command " + cmd + " is not one of New, Update, Delete.");
        item.put("Modified", now);
        item.put("Editor", memberId(login) + ";#" + login);
        item.putIfAbsent("_UIVersionString", "1.0");
        item.put("FileRef", item.get("FileDirRef") + "/" + item.get("FileLeafRef"));
        item.put("EncodedAbsUrl", site + item.get("FileRef").replace(" ", "%20"));
        list.items.put(Integer.valueOf(item.get("ID")), item);
        return item;
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id == null ? "" : id.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Sets the fields given, checked against their list field and type. */
    private static void set(SpList list, Map<String, String> item, Map<String, String> fields) throws Fault {
        for (Map.Entry<String, String> f : fields.entrySet()) {
            if (f.getKey().equals("ID"))
                continue;
            Map<String, String> field = list.fields.get(f.getKey());
            if (field == null)
                throw new Fault("Invalid field name. " + f.getKey());
            String type = field.get("Type");
            String v = f.getValue();
            if (!v.isEmpty() && (type.equals("Number") || type.equals("Integer") || type.equals("Currency")) && !v.matches("-?\\d+(\\.\\d+)?"))
                throw new Fault("Invalid number value " + v + " for field " + f.getKey() + ".");
            if (!v.isEmpty() && type.equals("DateTime") && !v.matches("\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}(:\\d{2})?(Z|[+-]\\d{2}:\\d{2})?)?"))
                throw new Fault("Invalid date/time value " + v + " for field " + f.getKey() + ".");
            if (type.equals("Boolean"))
                v = v.equals("1") || v.equalsIgnoreCase("true") ? "1" : "0";
            item.put(field.get("Name"), v);
        }
    }


    private SpList findList(String name) {
        for (SpList l : lists.values())
            if (l.id.equalsIgnoreCase(name) || l.props.get("Title").equalsIgnoreCase(name))
                return l;
        return null;
    }

    private SpList list(String name) throws Fault {
        SpList l = findList(name);
        if (l == null)
            throw new Fault("List does not exist. The page you selected contains a list that does not exist.  It may have been deleted by another user.");
        return l;
    }

    private String listElement(SpList list) {
        StringBuilder s = new StringBuilder("<List ID=\"" + list.id + "\" ItemCount=\"" + list.items.size() + "\"");
        for (Map.Entry<String, String> p : list.props.entrySet())
            s.append(' ').append(p.getKey()).append("=\"").append(esc(p.getValue())).append('"');
        s.append("><Fields>");
        for (Map<String, String> f : list.fields.values()) {
            s.append("<Field");
            for (Map.Entry<String, String> a : f.entrySet())
                s.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
            s.append("/>");
        }
        return s.append("</Fields></List>").toString();
    }

    // ---- Permissions.asmx and UserGroup.asmx

    private String permissions(String method, Element call) throws Fault {
        if (!method.equals("GetPermissionCollection"))
            throw new Fault("The Permissions service has no method " + method + ".");
        String type = text(call, "objectType");
        List<String[]> assignments;
        if (type.equalsIgnoreCase("web"))
            assignments = webAssignments;
        else if (type.equalsIgnoreCase("list"))
            assignments = list(text(call, "objectName")).assignments;
        else
            throw new Fault("Value does not fall within the expected range.");
        StringBuilder s = new StringBuilder("<GetPermissionCollection><Permissions>");
        for (String[] a : assignments)
            s.append("<Permission MemberID=\"").append(memberId(a[0])).append("\" Mask=\"").append(roles.get(a[2])[3])
                .append("\" MemberIsUser=\"").append(a[1]).append("\" MemberGlobal=\"").append(a[1].equals("True") ? "False" : "True")
                .append(a[1].equals("True") ? "\" UserLogin=\"" : "\" GroupName=\"").append(esc(a[0])).append("\"/>");
        return s.append("</Permissions></GetPermissionCollection>").toString();
    }

    private String userGroup(String method, Element call) throws Fault {
        switch (method) {
        case "GetRoleCollectionFromWeb":
            return roles(method, new ArrayList<String>(roles.keySet()));
        case "GetRoleCollectionFromGroup":
            return roles(method, assigned(group(text(call, "groupName")), "False"));
        case "GetRoleCollectionFromUser": {
            String login = text(call, "userLoginName");
            if (!users.containsKey(login))
                throw new Fault("User cannot be found.");
            return roles(method, assigned(login, "True"));
        }
        case "GetGroupInfo": {
            String name = group(text(call, "groupName"));
            // OwnerID is always the Owners group's member ID here, whichever group is asked about;
            // SharePoint reports the group's actual owner.
            return "<GetGroupInfo><Groups><Group ID=\"" + groups.get(name)[0] + "\" Name=\"" + esc(name) + "\" Description=\""
                + esc(groups.get(name)[1]) + "\" OwnerID=\"" + memberId("Owners") + "\" OwnerIsUser=\"False\"/></Groups></GetGroupInfo>";
        }
        case "RemoveGroup": {
            String name = group(text(call, "groupName"));
            groups.remove(name);
            webAssignments.removeIf(a -> a[0].equals(name) && a[1].equals("False"));
            for (SpList l : lists.values())
                l.assignments.removeIf(a -> a[0].equals(name) && a[1].equals("False"));
            return "";
        }
        default:
            throw new Fault("The UserGroup service has no method " + method + ".");
        }
    }

    private String group(String name) throws Fault {
        for (String g : groups.keySet())
            if (g.equalsIgnoreCase(name))
                return g;
        throw new Fault("Group cannot be found.");
    }

    private List<String> assigned(String member, String isUser) {
        List<String> names = new ArrayList<String>();
        for (String[] a : webAssignments)
            if (a[0].equalsIgnoreCase(member) && a[1].equals(isUser))
                names.add(a[2]);
        return names;
    }

    private String roles(String method, List<String> names) {
        StringBuilder s = new StringBuilder("<" + method + "><Roles>");
        int order = 1;
        for (Map.Entry<String, String[]> r : roles.entrySet()) {
            if (names.contains(r.getKey()))
                s.append("<Role ID=\"").append(r.getValue()[0]).append("\" Name=\"").append(esc(r.getKey())).append("\" Description=\"")
                    .append(esc(r.getValue()[1] + " role")).append("\" Order=\"").append(order).append("\" Hidden=\"").append(r.getValue()[4])
                    .append("\" Type=\"").append(r.getValue()[1]).append("\" BasePermissions=\"").append(r.getValue()[2]).append("\"/>");
            order++;
        }
        return s.append("</Roles></").append(method).append(">").toString();
    }

    // ---- XML

    private static Element child(Element e, String localName) {
        for (Element c : children(e))
            if (c.getLocalName().equals(localName))
                return c;
        return null;
    }

    private static List<Element> children(Element e) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                out.add((Element) n);
        return out;
    }

    private static String text(Element call, String localName) {
        Element c = child(call, localName);
        return c == null ? "" : c.getTextContent().trim();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
