/*
 * Collects items field by field and sends them as one batch of Method elements to the Lists
 * service. It then reads each Result row of the reply through an XmlReader. Callers add an item,
 * set its field count, then select a field and set its name and value. The pending items and field
 * indexes are cleared once the reply has been read.
 */
package SolriDor;

import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * Changes or deletes list items in one batch (UpdateListItems). Each item is a list of fields
 * (name, value), the field index choosing which one the next name and value set. With the
 * ContinueOnError option the batch goes on past a failed item. Each result row goes to the
 * handler; when an item failed and no handler threw, error 909 follows the rows.
 */
public class SharePointClient extends SharePointComponent
{
    private String list;
    private String resultPath = "/Envelope/Body/UpdateListItemsResponse/UpdateListItemsResult/Results/Result";
    private final Vector<Vector<String[]>> items = new Vector<Vector<String[]>>();
    /**
     * Runs parallel to items and holds the selected field of each item; a new item starts at 0.
     */
    private final Vector<Integer> fieldIndex = new Vector<Integer>();

    public SharePointClient(Object owner)
    {
        super(owner);
    }

    public void setList(String list)
    {
        this.list = list;
    }

    public void addItem()
    {
        items.add(new Vector<String[]>());
        fieldIndex.add(0);
    }

    public int getItemCount()
    {
        return items.size();
    }

    public void setFieldCount(int item, int count)
    {
        Vector<String[]> fields = items.get(item);
        // Grows the list with empty name/value pairs, and setSize cuts a longer list, so the item
        // ends with exactly count fields.
        while (fields.size() < count)
            fields.add(new String[2]);
        fields.setSize(count);
    }

    public int getFieldCount(int item)
    {
        return items.get(item).size();
    }

    public void setFieldIndex(int item, int field)
    {
        fieldIndex.set(item, field);
    }

    public void setFieldName(int item, String name)
    {
        // The selected field must already exist through setFieldCount, else Vector.get throws.
        items.get(item).get(fieldIndex.get(item))[0] = name;
    }

    public void setFieldValue(int item, String value)
    {
        items.get(item).get(fieldIndex.get(item))[1] = value;
    }

    public void setResultPath(String resultPath)
    {
        this.resultPath = resultPath;
    }

    public void updateItems() throws RSBException
    {
        send("Update");
    }

    public void deleteItems() throws RSBException
    {
        send("Delete");
    }

    private void send(String cmd) throws RSBException
    {
        StringBuilder batch = new StringBuilder("<updates><Batch OnError=\"" + (StringUtils.toBoolean(config("ContinueOnError"), false) ? "Continue" : "Return") + "\">");
        for (int i = 0; i < items.size(); i++)
        {
            // Method IDs are 1-based: item 0 becomes ID 1.
            batch.append("<Method ID=\"").append(i + 1).append("\" Cmd=\"").append(cmd).append("\">");
            for (String[] f : items.get(i))
                batch.append("<Field Name=\"").append(ItemFormatWriter.escapeXml(f[0])).append("\">").append(ItemFormatWriter.escapeXml(StringUtils.defaultIfEmpty(f[1], ""))).append("</Field>");
            batch.append("</Method>");
        }
        batch.append("</Batch></updates>");
        String reply = call("Lists", SOAP_NS, "UpdateListItems", element("listName", list) + batch);
        final RestOperation rowHandler = handler;
        // Held in an array because the lambda cannot assign a local variable.
        final int[] failed = {0};
        XmlReader reader = new XmlReader(context);
        reader.setHandler((RSBContext c) -> {
            RSBItem row = c.getOutputItem();
            // A row counts as failed on any errortext, or on an errorcode other than all zeros.
            // "0" and "0x00000000" pass, "0x1" fails, and a missing code counts as "0".
            if (!StringUtils.isNullOrEmpty(row.getAttr("errortext")) || !StringUtils.defaultIfEmpty(row.getAttr("errorcode"), "0").matches("(0x)?0+"))
                failed[0]++;
            if (rowHandler != null)
                rowHandler.processItem(c);
        });
        reader.load(reply, resultPath);
        items.clear();
        fieldIndex.clear();
        if (failed[0] > 0)
            throw new AuthenticationException(909, failed[0] + " item(s) of the batch failed.");
    }
}
