package SolriDor;

import java.util.Vector;

import org.w3c.dom.Element;

import belvomex.RSBException;

/**
 * Reads the items of a list or library (GetListItems), a page at a time. The options come from
 * config: ViewId, QueryOptions (inner XML), Subfolder, ExpandRecurrence, RowLimit, IncludedFields
 * (comma-separated, empty for all) and Scope.
 */
public class ListItemsRequest extends SharePointComponent
{
    private static final String DATA_PATH = "/Envelope/Body/GetListItemsResponse/GetListItemsResult/listitems/data";
    private String listName;
    private String itemMarker;
    private String filter;
    private final Vector<String[]> outputMappings = new Vector<String[]>();

    public ListItemsRequest(Object owner)
    {
        super(owner);
    }

    public void setListName(String listName)
    {
        this.listName = listName;
    }

    /** Where the page starts: the marker the previous page gave. */
    public void setItemMarker(String itemMarker)
    {
        this.itemMarker = itemMarker;
    }

    /** The query's condition, a CAML Where element. */
    public void setFilter(String filter)
    {
        this.filter = filter;
    }

    /** The attribute at path ("/a/b@Name") of the reply goes to the output name. */
    public void addOutputMapping(String path, String outputName)
    {
        outputMappings.add(new String[] {path, outputName});
    }

    /** Reads one page: each row goes to the handler, then the mapped outputs are kept for finish. */
    public void execute() throws RSBException
    {
        StringBuilder viewFields = new StringBuilder();
        for (String f : StringUtils.split(config("IncludedFields"), true, ","))
            viewFields.append("<FieldRef Name=\"").append(ItemFormatWriter.escapeXml(f.trim())).append("\"/>");
        StringBuilder options = new StringBuilder(StringUtils.defaultIfEmpty(config("QueryOptions"), ""));
        if (!StringUtils.isNullOrEmpty(itemMarker))
            options.append("<Paging ListItemCollectionPositionNext=\"").append(ItemFormatWriter.escapeXml(itemMarker)).append("\"/>");
        options.append(element("Folder", config("Subfolder"))).append(element("ExpandRecurrence", config("ExpandRecurrence")));
        if (config("Scope") != null)
            options.append("<ViewAttributes Scope=\"").append(config("Scope")).append("\"/>");
        String reply = call("Lists", SOAP_NS, "GetListItems", element("listName", listName) + element("viewName", config("ViewId"))
            + (StringUtils.isNullOrEmpty(filter) ? "" : "<query><Query>" + filter + "</Query></query>")
            + (viewFields.length() == 0 ? "" : "<viewFields><ViewFields>" + viewFields + "</ViewFields></viewFields>")
            + element("rowLimit", config("RowLimit")) + "<queryOptions><QueryOptions>" + options + "</QueryOptions></queryOptions>");
        readRows(reply, DATA_PATH + "/row");
        outputs.clear();
        for (String[] m : outputMappings)
        {
            int at = m[0].lastIndexOf('@');
            for (Element e : XmlReader.select(XmlReader.parse(reply), m[0].substring(0, at)))
                if (e.hasAttribute(m[0].substring(at + 1)))
                    outputs.put(m[1], e.getAttribute(m[0].substring(at + 1)));
        }
    }
}
