/*
 * Produces table-list rows for JSON sources. exec reads the catalog and schema and checks the
 * output. In backwards-compatibility mode it pushes one table for the resolved URI; otherwise
 * pushJsonTables derives tables from configured or scanned JSON paths. In JSONROWS format it
 * pushes one table with column and row paths. With the RELATIONAL data model it pushes one table
 * per path, along with parent and excluded child paths. Otherwise it pushes a single table that
 * lists all paths. Paths are kept in slash form starting with "/json" and are turned into "$."
 * notation by toJsonPath.
 */
package SolriDor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class JsonSysTablesOperation
  extends BaseFileOperation
  implements RSBOperation
{
    RSBItem[] items;
    /**
     * Set in exec only outside backwards-compatibility mode; it adds the pusherrorsinresultset
     * output in the JSONROWS and single-table layouts.
     */
    boolean pushErrors = false;
    String catalogName;
    String schemaName;

    @Override
    public String info()
    {
        return "";
    }

    @Override
    public void exec(RSBContext cx)
        throws RSBException
    {
        init(cx);
        this.catalogName = this.settings.getCatalog();
        this.schemaName = this.settings.getSchema();

        // Nothing is pushed when the output check fails.
        if (!ConnectionStringParser.checkOutput(this.output))
            return;

        if (StringUtils.toBoolean(this.config.getAttr("BackwardsCompatibilityMode"), false))
        {
            String[] downloadInfo = PathUtils.resolveUri(this.config.getAttr("URI", 0), this.output, this.config, true);
            // Passes the first element of the resolved URI info, or null when resolution returned
            // nothing.
            pushTable(cx, (downloadInfo != null) ? downloadInfo[0] : null);
        }
        else
        {
            this.pushErrors = PathUtils.checkPushErrors(this.output, this.config, this.connection, this.properties);
            pushJsonTables(cx);
        }
    }

    /**
     * Uses the TableName setting as the table name, falls back to "JSONData" when a uri attribute
     * exists, and pushes no row when both are empty.
     */
    public void pushTable(RSBContext cx, String filePath) throws RSBException
    {
        if (!StringUtils.isNullOrEmpty(this.settings.get("TableName")))
        {
            this.output.setOutput("BaseCatalogName", this.catalogName);
            this.output.setOutput("BaseSchemaName", this.schemaName);
            this.output.setOutput("tablename", this.settings.get("TableName"));
            this.output.setOutput("TableType", "TABLE");
            this.output.setOutput("other:uri", filePath);
            this.output.pushItem();
        }
        else if (!StringUtils.isNullOrEmpty(this.config.getAttr("uri")))
        {
            this.output.setOutput("BaseCatalogName", this.catalogName);
            this.output.setOutput("BaseSchemaName", this.schemaName);
            this.output.setOutput("tablename", "JSONData");
            this.output.setOutput("TableType", "TABLE");
            this.output.setOutput("other:uri", filePath);
            this.output.pushItem();
        }
    }

    public void pushJsonTables(RSBContext cx)
        throws RSBException
    {
        int i;
        // When present, the discovery URI replaces uri for the rest of this method.
        if (!StringUtils.isNullOrEmpty(this.config.getAttr("metadatadiscoveryuri")))
            this.config.setAttr("uri", this.config.getAttr("metadatadiscoveryuri"));

        String defaultTableName = getTableName(this.config, null);

        String jsonFormat = StringUtils.defaultIfEmpty(this.settings.get("JSONFormat"), "JSON").toUpperCase();

        if (jsonFormat.equals("JSONROWS"))
        {
            // JSONROWS format cannot work without JSONPath, so its absence is an error rather than
            // a reason to scan.
            if (StringUtils.isNullOrEmpty(this.config.getAttr("JSONPath")))
                throw new RSBException("JSONSysTables", "A JSONPath value must be specified when using the " + this.settings.get("JSONFormat").toUpperCase() + " JSONFormat.");
            this.output.setOutput("BaseCatalogName", this.catalogName);
            this.output.setOutput("BaseSchemaName", this.schemaName);

            ArrayList<String> jsonPaths = splitJsonPaths(this.config.getAttr("jsonpath"));
            // Each entry's prefix selects the output it fills, and the prefix is stripped by
            // length ("column:" is 7 characters). An unprefixed entry sets rowspath, and a later
            // entry for the same output overwrites an earlier one.
            for (i = 0; i < jsonPaths.size(); i++)
            {
                if (jsonPaths.get(i).startsWith("column:"))
                    this.output.setOutput("columnspath", toJsonPath(jsonPaths.get(i).substring(7)));
                else if (jsonPaths.get(i).startsWith("columnname:"))
                    this.output.setOutput("columnnamepath", toJsonPath(jsonPaths.get(i).substring(11)));
                else if (jsonPaths.get(i).startsWith("row:"))
                    this.output.setOutput("rowspath", toJsonPath(jsonPaths.get(i).substring(4)));
                else if (jsonPaths.get(i).startsWith("rowvalue:"))
                    this.output.setOutput("rowvaluepath", toJsonPath(jsonPaths.get(i).substring(9)));
                else
                    this.output.setOutput("rowspath", toJsonPath(jsonPaths.get(i)));

            }

            this.output.setOutput("jsonformat", this.settings.get("JSONFormat").toUpperCase());

            this.output.setOutput("tablename", defaultTableName);
            this.output.setOutput("TableType", "TABLE");
            if (this.pushErrors) {
                this.output.setOutput("other:pusherrorsinresultset", "TRUE");
            }
            this.output.pushItem();
        }
        else
        {
            // Without a uri attribute, no table is pushed.
            if (StringUtils.isNullOrEmpty(this.config.getAttr("uri", 0)))
                return;

            String discoveryUri = this.config.getAttr("uri", 0);

            String dataModel = StringUtils.defaultIfEmpty(this.settings.get("DataModel"), "DOCUMENT").toUpperCase();
            boolean relational = dataModel.equals("RELATIONAL");
            String pathSeparator = StringUtils.defaultIfEmpty(this.settings.get("PathSeparator"), "_");

            ArrayList<String> paths;
            StringBuilder jsonPaths = new StringBuilder();
            // Without an explicit jsonpath, the repeated elements found by scanning the feed
            // become the paths.
            if (StringUtils.isNullOrEmpty(this.config.getAttr("jsonpath")))
            {
                RSBItem[] elements = this.output.getFeed(new RepeatElementScanner(), this.config, null);
                paths = new ArrayList<String>();
                for (i = 0; i < elements.length; i++)
                {
                    String value = elements[i].getAttr("repeatelement");
                    paths.add(value);
                    if (jsonPaths.length() > 0)
                        jsonPaths.append(";");
                    jsonPaths.append(toJsonPath(value));
                }
            }
            else
            {
                paths = splitJsonPaths(this.config.getAttr("jsonpath"));
                for (String path : paths)
                {
                    if (jsonPaths.length() > 0)
                        jsonPaths.append(";");
                    jsonPaths.append(toJsonPath(path));
                }
            }
            checkPaths(paths, this.settings.get("DataModel"));
            String metaDataTableName = this.settings.get("TableName");

            if ((!relational) && (!StringUtils.isNullOrEmpty(metaDataTableName)))
            {
                this.output.setOutput("BaseCatalogName", this.catalogName);
                this.output.setOutput("BaseSchemaName", this.schemaName);
                this.output.setOutput("tablename", metaDataTableName);
                this.output.setOutput("TableType", "TABLE");
                this.output.setOutput("other:metadatadiscoveryuri", discoveryUri);
                if (jsonPaths.length() > 0)
                    this.output.setOutput("other:jsonpath", jsonPaths.toString());
                this.output.pushItem();
            }
            else if (relational)
            {
                // Give every repeated element its own table name, prefixing parent names on collisions.
                Hashtable tableKeys = new Hashtable();
                Hashtable tables = new Hashtable();
                for (i = 0; i < paths.size(); i++)
                {
                    String jsonPath = paths.get(i);
                    // The table name starts as the last path segment with dots replaced by the
                    // separator, so "/json/store/book.item" starts as "book_item".
                    String[] jsonPathArr = StringUtils.split(jsonPath, true, "/");
                    int num = jsonPathArr.length - 1;
                    String tName = StringUtils.replace(jsonPathArr[num], ".", pathSeparator);

                    boolean bIsChild = false;
                    boolean wasChild = false;
                    // A child-element segment takes its name from the segment before it.
                    if (tName.equals(JsonPathHelper.CHILD_ELEMENT))
                    {
                        bIsChild = true;
                        tName = jsonPathArr[(--num)];
                    }
                    // A name taken from the first segment that is already used gets the lowest
                    // free number from 2, so a second "book" becomes "book2".
                    if ((num == 0) && (tables.containsKey(tName)))
                    {
                        int j;
                        for (j = 2; tables.containsKey(tName + j); j++);
                        tName = tName + j;
                    }

                    // The root path "/json" always uses the default table name.
                    if (jsonPath.equals("/json"))
                        tName = defaultTableName;

                    // tableKeys remembers every name ever claimed, so later collisions are
                    // detected even after the first owner was renamed. On a collision, both paths
                    // are lengthened with parent segments. For example, "/json/a/items" and then
                    // "/json/b/items" end up as "a_items" and "b_items" with the default
                    // separator.
                    while ((tableKeys.containsKey(tName)) && (num > 0))
                    {
                        tableKeys.put(tName, "");

                        if (tables.containsKey(tName))
                        {
                            String otherPath = (String)tables.get(tName);
                            if (otherPath.equals(jsonPath))
                                break;

                            String[] otherPathArr = StringUtils.split(otherPath, true, "/");
                            int otherNum = otherPathArr.length - 1;

                            String t = otherPath.equals("/json") ? tName : otherPathArr[otherNum];
                            if (t.equals(JsonPathHelper.CHILD_ELEMENT))
                            {
                                if (--otherNum > 0) {
                                    t = otherPathArr[otherNum];
                                }
                                wasChild = true;
                            }

                            // The earlier owner gets parent segments prepended until its name is
                            // longer than the colliding name or no parents remain.
                            while ((t.length() <= tName.length()) && (otherNum > 0))
                            {
                                if (--otherNum == 0)
                                    break;

                                if (otherPathArr[otherNum].equals(JsonPathHelper.CHILD_ELEMENT))
                                    t = otherPathArr[otherNum] + "_child_" + t;
                                else {
                                    t = otherPathArr[otherNum] + pathSeparator + t;
                                }
                            }
                            // Adds a "_child" suffix so a renamed child-element table cannot clash
                            // with an existing table of the same name.
                            if ((!bIsChild) && (wasChild) && (tables.containsKey(t)))
                                t = t + "_child";

                            tables.remove(tName);
                            tables.put(t, otherPath);
                            tableKeys.put(t, "");
                        }

                        if (num - 1 > 0)
                            tName = jsonPathArr[(num - 1)] + pathSeparator + tName;
                        num--;
                    }

                    if ((bIsChild) && (tables.containsKey(tName)))
                        tName = tName + "_child";

                    if ((num == 0) && (tables.containsKey(tName)))
                    {
                        int j;
                        for (j = 2; tables.containsKey(tName + j); j++);
                        tName = tName + j;
                    }

                    tableKeys.put(tName, "");
                    tables.put(tName, jsonPath);
                }
                tableKeys.clear();

                // Reverse map from path to table name, used to look up the parent table name
                // below.
                Hashtable jsonPathsH = new Hashtable();
                Enumeration en = tables.keys();
                while (en.hasMoreElements())
                {
                    String tn = (String)en.nextElement();
                    jsonPathsH.put(tables.get(tn), tn);
                }
                en = tables.keys();
                while (en.hasMoreElements())
                {
                    String tn = (String)en.nextElement();
                    String jsonPath = (String)tables.get(tn);
                    this.output.setOutput("BaseCatalogName", this.catalogName);
                    this.output.setOutput("BaseSchemaName", this.schemaName);
                    this.output.setOutput("tablename", tn);
                    this.output.setOutput("TableType", "TABLE");
                    this.output.setOutput("other:metadatadiscoveryuri", discoveryUri);
                    this.output.setOutput("other:jsonpath", toJsonPath(jsonPath));

                    // Descendant paths are listed as excluded, and the longest ancestor path in
                    // the list becomes the parent; for "/json/a/b", "/json/a" is its parent and
                    // "/json/a/b/c" is excluded.
                    StringBuilder excludePaths = new StringBuilder();
                    String parentPath = "";
                    for (String path : paths)
                        if (!path.equals(jsonPath))
                            if (path.startsWith(jsonPath + "/"))
                            {
                                if (excludePaths.length() > 0)
                                    excludePaths.append(";");
                                excludePaths.append(path);
                            }
                            else if ((jsonPath.startsWith(path + "/")) && (path.length() > parentPath.length()))
                            {
                                parentPath = path;
                            }
                    this.output.setOutput("other:excludepaths", excludePaths.toString());
                    // The parent table name is set only when the parent path is itself a table;
                    // the parent path output is always set and is empty when there is no parent.
                    if (jsonPathsH.containsKey(parentPath))
                        this.output.setOutput("other:parenttablename", (String)jsonPathsH.get(parentPath));
                    this.output.setOutput("other:parenttablepath", toJsonPath(parentPath));

                    this.output.pushItem();
                }
            }
            else
            {
                // Starts with the first path and switches to any later path that is an ancestor of
                // the current choice; the table is named after the result.
                String metaDataJsonPath = "";
                for (String path : paths) {
                    if (metaDataJsonPath.length() == 0)
                    {
                        metaDataJsonPath = path;
                    }
                    else if (metaDataJsonPath.startsWith(path + "/"))
                    {
                        metaDataJsonPath = path;
                    }
                }
                String tableName = defaultTableName;
                if (!StringUtils.isNullOrEmpty(metaDataJsonPath))
                {
                    // A child-element path is named after its parent segment, or after the default
                    // name when that parent sits at index 0 or has no slash.
                    int lastSlash = metaDataJsonPath.lastIndexOf('/');
                    tableName = metaDataJsonPath.substring(lastSlash + 1);
                    if (tableName.equals(JsonPathHelper.CHILD_ELEMENT))
                    {
                        String parentPath = metaDataJsonPath.substring(0, lastSlash);
                        int idx = parentPath.lastIndexOf('/');
                        if (idx > 0)
                            tableName = parentPath.substring(idx + 1);
                        else
                            tableName = defaultTableName;
                    }
                    else if (metaDataJsonPath.equals("/json")) {
                        tableName = defaultTableName;
                    }
                }

                this.output.setOutput("BaseCatalogName", this.catalogName);
                this.output.setOutput("BaseSchemaName", this.schemaName);

                this.output.setOutput("tablename", StringUtils.replace(tableName, ".", pathSeparator));

                this.output.setOutput("TableType", "TABLE");
                this.output.setOutput("other:metadatadiscoveryuri", discoveryUri);
                if (this.pushErrors) {
                    this.output.setOutput("other:pusherrorsinresultset", "TRUE");
                }
                if (jsonPaths.length() > 0)
                    this.output.setOutput("other:jsonpath", jsonPaths.toString());
                this.output.pushItem();
            }
        }
    }

    /**
     * Splits on ";" and normalizes each entry, keeping only the first occurrence of duplicates. In
     * JSONROWS format, a non-empty prefix before ":$" or ":/" is kept as typed, and only the part
     * after the colon is normalized.
     */
    private ArrayList<String> splitJsonPaths(String userSpecifiedJsonPath)
    {
        String[] jsonPathArr = StringUtils.split(userSpecifiedJsonPath, true, ";");

        ArrayList paths = new ArrayList();
        for (int i = 0; i < jsonPathArr.length; i++)
        {
            String path;
            if (StringUtils.defaultIfEmpty(this.settings.get("JSONFormat"), "JSON").toUpperCase().equals("JSONROWS"))
            {
                if (jsonPathArr[i].indexOf(":$") > 0)
                    path = jsonPathArr[i].substring(0, jsonPathArr[i].indexOf(":$") + 1) + JsonPathHelper.normalize(jsonPathArr[i].substring(jsonPathArr[i].indexOf(":$") + 1));
                else if (jsonPathArr[i].indexOf(":/") > 0)
                    path = jsonPathArr[i].substring(0, jsonPathArr[i].indexOf(":/") + 1) + JsonPathHelper.normalize(jsonPathArr[i].substring(jsonPathArr[i].indexOf(":/") + 1));
                else
                    path = JsonPathHelper.normalize(jsonPathArr[i]);
            }
            else path = JsonPathHelper.normalize(jsonPathArr[i]);

            if (!paths.contains(path))
                paths.add(path);
        }
        return paths;
    }

    /**
     * Maps "/json" to "$.", strips the leading "/json" and returns "" when nothing remains. When
     * the full path contains a dot, each non-empty segment that has a dot is wrapped in brackets.
     * Slashes then become dots after a "$" prefix, so "/json/a/b.c" gives "$.a.[b.c]" and
     * "/json/a/b" gives "$.a.b".
     */
    private String toJsonPath(String path)
    {
        if (path.equals("/json"))
            return "$.";

        String sPath = path.startsWith("/json") ? path.substring(5) : path;
        if (sPath.length() == 0)
            return "";

        if (path.indexOf('.') > 0)
        {
            String[] uriParts = StringUtils.split(sPath, true, "/");
            sPath = "";
            for (int idx = 0; idx < uriParts.length; idx++)
                if (uriParts[idx].length() != 0)
                {
                    String sPath1 = sPath + "/";
                    if (uriParts[idx].indexOf(".") >= 0)
                        sPath = sPath1 + "[" + uriParts[idx] + "]";
                    else {
                        sPath = sPath1 + uriParts[idx];
                    }
                }
        }
        return "$" + StringUtils.replace(sPath, "/", ".");
    }
}
