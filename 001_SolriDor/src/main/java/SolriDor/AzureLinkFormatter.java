/*
 * Builds a storage link from a shared key, account, container, blob and optional content type, all
 * given as parameters; the input value is not used.
 */
package SolriDor;

import belvomex.RSBException;
import belvomex.RSBFormatter;

public class AzureLinkFormatter extends FormatterBase implements RSBFormatter {

    public AzureLinkFormatter()
    {
    }

    @Override
    public String info()
    {
        return "<rsb:info title='[ rss:attr | azurelink(sharedkey, account, container, blob [, contenttype]) ]' desc='Retrieves the link required for Azure.'><ns prefix=Miscellaneous    name=http://www.vendor.example/formatters/misc /><input name=sharedkey   desc='The shared key used to access Azure.' required=true /><input name=account     desc='The account used to access Azure.' required=true /><input name=container   desc='The name of the container.' required=true /><input name=blob        desc='The name of the blob.' required=true /><input name=contenttype desc='The optional content type of the file.' /><output desc='The link required for Azure.'/></rsb:info>";
    }

    @Override
    public String format(String value, String params[])
            throws RSBException
    {
        // params[0] is the key, params[1] the account, params[2] the container and params[3] the
        // blob; fewer than four throws before any link is built.
        if(params.length < 4)
            throw new RSBException("missingparameters", "You must provide at least a shared key, account, container, and blob name in order to retrieve a link.");
        // Only the key is URL-encoded here. Account, container and blob go in as given: the
        // account becomes the first label of the host, and container/blob form the path.
        String link = (new StringBuilder()).append("mscs://").append(params[1]).append(".blob.core.windows.net/").append(params[2]).append("/").append(params[3]).append("?SharedKey=").append(StringUtils.urlEncode(params[0])).toString();
        // A fifth parameter adds the content type, also URL-encoded; any parameters beyond it are
        // ignored.
        if(params.length > 4)
            link = link + "&contentType=" + StringUtils.urlEncode(params[4]);
        return link;
    }
}
