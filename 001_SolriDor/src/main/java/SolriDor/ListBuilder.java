/*
 * Builds list schemas and manages lists through SOAP calls to the Lists service. addColumn appends
 * an empty attribute table, and the setters fill the table at a given index, so addColumn must
 * come first for each index. createList(list) turns every table into a Field inside a numbered
 * Method, sends them all in one UpdateList, then clears them. The other calls send AddList,
 * DeleteList, or an UpdateList that sets one list property.
 */
package SolriDor;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import belvomex.RSBException;

/** Creates, changes and deletes lists through the site's Lists service, and adds columns to a list. */
public class ListBuilder extends SharePointComponent
{
    /**
     * Each table maps Field attribute names to values; keys beginning with "#" are kept out of the
     * attributes.
     */
    private final Vector<Hashtable<String, String>> columns = new Vector<Hashtable<String, String>>();

    public ListBuilder(Object owner)
    {
        super(owner);
    }

    public void addColumn()
    {
        columns.add(new Hashtable<String, String>());
    }

    public int getColumnCount()
    {
        return columns.size();
    }

    public void setColumnName(int i, String name)
    {
        // columns.get throws for an index that addColumn has not yet created.
        columns.get(i).put("Name", name);
    }

    public void setDisplayName(int i, String name)
    {
        columns.get(i).put("DisplayName", name);
    }

    public void setDefaultValue(int i, String value)
    {
        columns.get(i).put("#Default", value);
    }

    public void setColumnType(int i, int type)
    {
        // The type code is stored as its name from ContextHelper; a column never given a type is
        // written as Text.
        columns.get(i).put("Type", ContextHelper.columnTypeName(type));
    }

    public void setMaxLength(int i, int length)
    {
        columns.get(i).put("MaxLength", String.valueOf(length));
    }

    /** A primary-key column is one whose values must be unique. */
    public void setPrimaryKey(int i, boolean key)
    {
        columns.get(i).put("EnforceUniqueValues", key ? "TRUE" : "FALSE");
    }

    public void setReadOnly(int i, boolean readOnly)
    {
        columns.get(i).put("ReadOnly", readOnly ? "TRUE" : "FALSE");
    }

    public void setRequired(int i, boolean required)
    {
        columns.get(i).put("Required", required ? "TRUE" : "FALSE");
    }

    public void setScale(int i, int scale)
    {
        columns.get(i).put("Decimals", String.valueOf(scale));
    }

    /** Adds the columns set up so far to the existing list (UpdateList newFields). */
    public void createList(String list) throws RSBException
    {
        StringBuilder fields = new StringBuilder("<Fields>");
        for (int i = 0; i < columns.size(); i++)
        {
            Hashtable<String, String> c = columns.get(i);
            String type = c.containsKey("Type") ? c.get("Type") : "Text";
            // Method IDs count from 1 in the order the columns were added; for example, the third
            // column gets Method ID="3".
            fields.append("<Method ID=\"").append(i + 1).append("\"><Field Type=\"").append(type).append('"');
            // Type is already written and "#" keys are skipped. Decimals is dropped unless the
            // type is Number or Currency, so a scale set on a Text column is not sent. Values are
            // XML-escaped, and attribute order follows the Hashtable's iteration, which has no
            // fixed order.
            for (Map.Entry<String, String> a : c.entrySet())
                if (!a.getKey().equals("Type") && !a.getKey().startsWith("#") && (!a.getKey().equals("Decimals") || type.equals("Number") || type.equals("Currency")))
                    fields.append(' ').append(a.getKey()).append("=\"").append(ItemFormatWriter.escapeXml(a.getValue())).append('"');
            // The "#Default" value goes out as a Default child element inside the Field, not as an
            // attribute.
            fields.append('>').append(element("Default", c.get("#Default"))).append("</Field></Method>");
        }
        fields.append("</Fields>");
        call("Lists", SOAP_NS, "UpdateList", element("listName", list) + "<newFields>" + fields + "</newFields>");
        // Cleared only after call returns, so if the call throws, the columns remain set up.
        columns.clear();
    }

    /** Creates the list (AddList) from a template number such as 100 (a generic list). */
    public void createList(String name, String description, int templateId) throws RSBException
    {
        // The template number is sent as decimal text inside templateID.
        call("Lists", SOAP_NS, "AddList", element("listName", name) + element("description", description) + element("templateID", String.valueOf(templateId)));
    }

    /** Sets one property of the list (UpdateList listProperties), e.g. Hidden=true. */
    public void setListProperty(String list, String property, String value) throws RSBException
    {
        call("Lists", SOAP_NS, "UpdateList", element("listName", list) + "<listProperties><List " + property + "=\"" + ItemFormatWriter.escapeXml(value) + "\"/></listProperties>");
    }

    public void deleteList(String list) throws RSBException
    {
        call("Lists", SOAP_NS, "DeleteList", element("listName", list));
    }
}
