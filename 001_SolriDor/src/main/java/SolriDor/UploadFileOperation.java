/*
 * Reads upload inputs from the RSBContext and sends the file bytes as the body of a POST to the
 * Dropbox upload endpoint, with the call's options in a Dropbox-API-Arg JSON header built by
 * buildApiArgs. A Path is required, plus either LocalFilePath or a content stream with FileName.
 * The response is then loaded through a JsonReader set up with metadata-derived params and with
 * this object as its handler. processItem marks each resulting item with Success and pushes it.
 */
package SolriDor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

// Uploads a file to Dropbox.

public class UploadFileOperation implements RestOperation, RSBOperation {

    private static final String UPLOAD_URL = "https://content.dropboxapi.com/2/files/upload";

    @Override
    public void exec(RSBContext ctx) throws RSBException {
        // The context must hold the Connection under "connection"; it serves both the access check
        // and the metadata.
        Connection oc = (Connection) ctx.getObject("connection");
        // Only uploads from a local path need the diskio permission; stream uploads skip this
        // check.
        if (!StringUtils.isNullOrEmpty(ctx.getInput("LocalFilePath"))) {
            oc.checkAccess("diskio", "UploadFile");
        }
        
        String path = ctx.getInput("Path");
        String lpath = ctx.getInput("LocalFilePath");
        InputStream content = (InputStream) ctx.getObject("stream:content");
        String fileName = ctx.getInput("FileName");
        // ensure known parameters exist
        if (!StringUtils.isNullOrEmpty(path) && (!StringUtils.isNullOrEmpty(lpath) || (content != null && !StringUtils.isNullOrEmpty(fileName)))) {
            if (StringUtils.isNullOrEmpty(fileName) && !StringUtils.isNullOrEmpty(lpath)) {
                // The name defaults to the local file's last segment: "/tmp/report.pdf" gives
                // "report.pdf".
                fileName = new File(lpath).getName();
            }
            // support blob inputs
            byte[] contentBytes = StringUtils.isNullOrEmpty(lpath) ? StringUtils.readAllBytes(content) : ProtectedFileIO.readFileBytesFromContext(ctx, lpath, ProtectedFileIO.LEVEL_NONE);
            // prepare upload
            HttpRequest req = new HttpRequest(ctx);
            req.init(null, UPLOAD_URL);
            req.setHandler(this);
            req.body.setBytes(contentBytes);
            req.request.setStreaming(true);
            req.request.setContentType("application/octet-stream");
            // The options go in this header because the body carries only the raw file bytes.
            String json = buildApiArgs(ctx, path, fileName);
            req.request.setHeader("Dropbox-API-Arg", json);
            // send the request
            String response = req.execute("post");
            sendMetadata(ctx, oc, response);
        } else {
            throw new RSBException("Execute Request", "Path and LocalFilePath (or Content and FileName), are required inputs to upload a file.");
        }
    }

    private void sendMetadata(RSBContext ctx, Connection oc, String response) throws RSBException {
        // output metadata info
        ResultMetadata rmd = oc.getMetadata("", "", "UploadFile");
        // Each metadata entry with an internal name maps "/json/<internalname>" to its value, and
        // the map becomes the reader's params.
        Hashtable ht = new Hashtable();
        for (int i = 0; i < rmd.count(); i++) {
            String key = rmd.getAttr(i, "other:internalname");
            if (!StringUtils.isNullOrEmpty(key)) {
                String val = rmd.getValue(i);
                ht.put("/json/" + key, val);
            }
        }
        JsonReader jr = new JsonReader(ctx);
        jr.setParams(ht);
        jr.setFlag(false);
        jr.setFlag2(false);
        jr.setHandler(this);
        jr.load(response, "/json");
    }

    private String buildApiArgs(RSBContext ctx, String path, String fileName) throws RSBException {
        // load optional args from the request
        String mode = StringUtils.defaultIfEmpty(ctx.getInput("Mode"), "add");
        boolean autoRename = StringUtils.toBoolean(ctx.getInput("AutoRename"), false);
        boolean mute = StringUtils.toBoolean(ctx.getInput("Mute"), false);
        boolean strictConflict = StringUtils.toBoolean(ctx.getInput("StrictConflict"), false);
        String clientModified = ctx.getInput("ClientModified");
        String contentHash = ctx.getInput("ContentHash");
        String propertyGroups = ctx.getInput("PropertyGroups");

        JsonWriter w = new JsonWriter();
        w.setIndent(false);
        // Adds the separator so Path "/docs" and "a.txt" give "/docs/a.txt", not "/docsa.txt".
        if (!StringUtils.endsWith(path, "/", true)) {
            // prevent filename swallowing
            path += "/";
        }

        // build the Dropbox-API-Arg JSON. The path goes in as a JSON string, not URL-encoded, and
        // the mode as the lower-case tag Dropbox takes ("add", "overwrite").
        w.add("/json/path", path + fileName, JsonType.STRING);
        w.add("/json/mode", mode, JsonType.STRING);
        // Booleans are lower-cased so the JSON gets true or false.
        w.add("/json/autorename", StringUtils.formatBoolean(autoRename).toLowerCase(), JsonType.BOOLEAN);
        w.add("/json/mute", StringUtils.formatBoolean(mute).toLowerCase(), JsonType.BOOLEAN);
        // strict_conflict is written only when true; the later fields only when given.
        if (strictConflict) {
            w.add("/json/strict_conflict", "true", JsonType.BOOLEAN);
        }
        if (!StringUtils.isNullOrEmpty(clientModified)) {
            w.add("/json/client_modified", clientModified, JsonType.STRING);
        }
        if (!StringUtils.isNullOrEmpty(contentHash)) {
            w.add("/json/content_hash", contentHash, JsonType.STRING);
        }
        if (!StringUtils.isNullOrEmpty(propertyGroups)) {
            // Inserted raw, so PropertyGroups must already be JSON text.
            w.add("/json/property_groups", propertyGroups, JsonType.STRING_RAW);
        }

        return w.toString();
    }

    @Override
    public String info() {
        return null;
    }

    @Override
    public void processItem(RSBContext ctx) throws RSBException {
        // Success when the response item has an id
        ctx.setOutput("Success", StringUtils.formatBoolean(!StringUtils.isNullOrEmpty(ctx.getOutputItem().getAttr("id"))));
        ctx.pushItem();
    }

    @Override
    public void processItems(ArrayList<RSBItem> ar) {
    }
}
