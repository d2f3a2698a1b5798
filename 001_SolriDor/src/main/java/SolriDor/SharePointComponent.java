package SolriDor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Element;

import belvomex.RSBContext;
import belvomex.RSBException;

/**
 * What the SharePoint SOAP clients share: the site and the credentials of the connection (URI,
 * User, Password; Basic login), one call to a service of the site (/_vti_bin/Lists.asmx ...) over
 * the HTTP core, the rows of its reply handed to the handler, and the outputs read from it.
 */
public class SharePointComponent extends ComponentBase
{
    static final String SOAP_NS = "http://schemas.microsoft.com/sharepoint/soap/";
    static final String DIRECTORY_NS = SOAP_NS + "directory/";

    protected RSBContext context;
    protected final Hashtable<String, String> outputs = new Hashtable<String, String>();

    /** owner: the operation that drives the component. */
    public SharePointComponent(Object owner)
    {
    }

    /** Takes the context and the connection's site and credentials. */
    void configure(RSBContext ctx) throws RSBException
    {
        context = ctx;
        Object connection = ctx.getObject("connection");
        for (String name : new String[] {"URI", "User", "Password"})
            if (connection instanceof DbConnection && ((DbConnection) connection).getProperty(name) != null)
                config(name + "=" + ((DbConnection) connection).getProperty(name));
    }

    /**
     * Calls a method of a service of the site, params being the method's XML elements, and gives
     * back the reply. A SOAP fault throws an RSBException with its text; a refused login (401) an
     * AuthenticationException.
     */
    protected String call(String service, String namespace, String method, String params) throws RSBException
    {
        String site = config("URI");
        if (StringUtils.isNullOrEmpty(site))
            throw new RSBException("SharePointException", "The URI connection property must give the SharePoint site URL.");
        HttpRequestOptions options = new HttpRequestOptions(context.createItem());
        options.setUrl(site.replaceAll("/+$", "") + "/_vti_bin/" + service + ".asmx");
        options.setContentType("text/xml; charset=utf-8");
        options.setHeader("SOAPAction", "\"" + namespace + method + "\"");
        // Basic is the one scheme sent.
        if (!StringUtils.isNullOrEmpty(config("User")))
            options.setAuthorization("Basic " + Base64.getEncoder().encodeToString((config("User") + ":"
                + StringUtils.defaultIfEmpty(config("Password"), "")).getBytes(StandardCharsets.UTF_8)));
        if (!StringUtils.isNullOrEmpty(config("HttpCookies")))
            options.setHeader("Cookie", config("HttpCookies"));
        HttpTransfer transfer = new HttpTransfer(options);
        transfer.body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
            + method + " xmlns=\"" + namespace + "\">" + params + "</" + method + "></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        try
        {
            return new ResponseReader().read(transfer, "POST");
        }
        catch (RSBException e)
        {
            if ("401".equals(e.getCode()))
                throw new AuthenticationException(401, "The SharePoint site refused the login of user [" + config("User") + "].");
            String reply = !"500".equals(e.getCode()) || e.getMessage().indexOf('<') < 0 ? null : e.getMessage().substring(e.getMessage().indexOf('<'));
            if (reply == null)
                throw e;
            Element fault = XmlReader.parse(reply);
            String text = firstText(fault, "errorstring");
            throw new RSBException("SharePointException", text == null ? firstText(fault, "faultstring") : text);
        }
    }

    /** The element, written only when the value is not null, its text escaped. */
    static String element(String name, String value)
    {
        return value == null ? "" : "<" + name + ">" + ItemFormatWriter.escapeXml(value) + "</" + name + ">";
    }

    private static String firstText(Element root, String localName)
    {
        org.w3c.dom.NodeList nodes = root.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /** Each element of the reply at the path becomes a row for the handler. */
    protected void readRows(String reply, String rowPath) throws RSBException
    {
        XmlReader reader = new XmlReader(context);
        reader.setHandler(handler);
        reader.load(reply, rowPath);
    }

    /** Writes the outputs read from the last reply and pushes what the output item holds. */
    void finish(RSBContext ctx) throws RSBException
    {
        for (Map.Entry<String, String> e : outputs.entrySet())
            ctx.setOutput(e.getKey(), e.getValue());
        if (ctx.getOutputItem().listAttrs().length > 0)
            ctx.pushItem();
    }
}
