package SolriDor;

import java.util.ArrayList;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

/**
 * Gets one page of an S3-style object listing (ListObjectsV2) from the input's url, signed when
 * AccessKey and SecretKey are given, and pushes one item per object: key, lastmodified, and
 * rows@next, the next page's token when there is one.
 */
class ListObjectsOperation implements RSBOperation {
    public void exec(RSBContext context) throws RSBException {
        RSBItem input = context.getInputItem();
        HttpRequestOptions options = new HttpRequestOptions(input);
        options.setUrl(input.getAttr("url"));
        if (!StringUtils.isNullOrEmpty(input.getAttr("AccessKey")))
            StorageClient.signRequest(options, input.getAttr("url"), input.getAttr("AccessKey"), input.getAttr("SecretKey"), input.getAttr("Region"), null);
        else if (!StringUtils.isNullOrEmpty(input.getAttr("token")))
            options.setAuthorization("Bearer " + input.getAttr("token"));
        ArrayList<String[]> entries = new ArrayList<String[]>();
        String next = StorageClient.parseListing(new ResponseReader().read(new HttpTransfer(options), "GET"), entries);
        for (String[] e : entries) {
            context.setOutput("key", e[0]);
            if (e[1] != null)
                context.setOutput("lastmodified", e[1]);
            if (next != null)
                context.setOutput("rows@next", next);
            context.pushItem();
        }
    }

    public String info() {
        return "";
    }
}
