package SolriDor;

import java.util.logging.Level;
import java.util.logging.Logger;

import belvomex.RSBContext;
import belvomex.RSBException;

/** Wires a SharePoint client component to the operation's context. */
public class ContextHelper
{
    private static final String[] COLUMN_TYPES = {"Invalid", "Integer", "Text", "Note", "DateTime", "Counter", "Choice", "Lookup", "Boolean", "Number", "Currency", "URL"};
    private static final String[][] TEMPLATES = {{"GenericList", "100"}, {"DocumentLibrary", "101"}, {"Survey", "102"}, {"Links", "103"},
        {"Announcements", "104"}, {"Contacts", "105"}, {"Events", "106"}, {"Tasks", "107"}, {"DiscussionBoard", "108"}, {"PictureLibrary", "109"}};

    /** Copies the connection's site and credentials onto the component. */
    public static void configure(RSBContext ctx, SharePointComponent comp) throws RSBException
    {
        comp.configure(ctx);
    }

    public static void requireInput(String name, RSBContext ctx) throws RSBException
    {
        if (StringUtils.isNullOrEmpty(ctx.getInput(name)))
            throw new RSBException("SharePointException", "The input [" + name + "] is required.");
    }

    public static String getInputOrDefault(String name, RSBContext ctx, String def) throws RSBException
    {
        return StringUtils.defaultIfEmpty(ctx.getInput(name), def);
    }

    /** Logs the failure under the component's name; never throws. */
    public static void reportError(RSBContext ctx, SharePointComponent comp, Exception e)
    {
        Logger.getLogger(comp.getClass().getName()).log(Level.FINE, ErrorMessages.getMessage(e), e);
    }

    /** Writes the error's code and message to the outputs; never throws. */
    public static void setErrorOutput(RSBContext ctx, Exception e)
    {
        try
        {
            ctx.setOutput("ErrorCode", e instanceof DecodeException ? String.valueOf(((DecodeException) e).getCode())
                : e instanceof RSBException ? ((RSBException) e).getCode() : "");
            ctx.setOutput("ErrorMessage", ErrorMessages.getMessage(e));
        }
        catch (RSBException ignored)
        {
            // an output that cannot be written is left out
        }
    }

    /** Always throws: an RSBException as it is, anything else as an RSBException with its code. */
    public static void raise(RSBContext ctx, Exception e) throws RSBException
    {
        if (e instanceof RSBException)
            throw (RSBException) e;
        throw new RSBException(e instanceof DecodeException ? String.valueOf(((DecodeException) e).getCode()) : "SharePointException",
            ErrorMessages.getMessage(e), e);
    }

    /** Pushes the component's outputs and what is left in the output item. */
    public static void finish(RSBContext ctx, SharePointComponent comp) throws RSBException
    {
        comp.finish(ctx);
    }

    /**
     * The component's calls run one at a time and throw when their step fails, so a failure has
     * already stopped the sequence and nothing is left pending here.
     */
    public static void flushEvents(RSBContext ctx, SharePointComponent comp) throws RSBException
    {
    }

    /** A field type name (Text, Note, DateTime, Boolean, Number, ...) or number; Text when unknown. */
    public static int parseColumnType(String type)
    {
        for (int i = 0; i < COLUMN_TYPES.length; i++)
            if (COLUMN_TYPES[i].equalsIgnoreCase(type.trim()))
                return i;
        int n = StringUtils.toInt(type.trim(), 2);
        return n > 0 && n < COLUMN_TYPES.length ? n : 2;
    }

    static String columnTypeName(int type)
    {
        return COLUMN_TYPES[type];
    }

    /** A list template name such as GenericList becomes its number; numbers pass through. */
    public static String resolveTemplate(String template)
    {
        for (String[] t : TEMPLATES)
            if (t[0].equalsIgnoreCase(template))
                return t[1];
        return template;
    }

    /** A date and time as the list service takes it: ISO-8601 in UTC. */
    public static String formatDateTime(String value) throws RSBException
    {
        try
        {
            return DateTimeValue.parse(value).format(null, true);
        }
        catch (IllegalArgumentException e)
        {
            throw new RSBException("SharePointException", ErrorMessages.getMessage(e));
        }
    }

    /** datetime values become ISO-8601, boolean values 1 or 0; other formats leave the value as it is. */
    public static String formatValue(String value, String fmt) throws RSBException
    {
        if (fmt.equalsIgnoreCase("datetime"))
            return StringUtils.isNullOrEmpty(value) ? value : formatDateTime(value);
        if (fmt.equalsIgnoreCase("boolean"))
            return StringUtils.toBoolean(value, false) ? "1" : "0";
        return value;
    }
}
