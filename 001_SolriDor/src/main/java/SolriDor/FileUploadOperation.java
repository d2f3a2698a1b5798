/*
 * Uploads a file, either new or as an update, as a multipart POST and reports the resulting item's
 * identifiers. exec takes the connection from the context, checks disk access only when a local
 * FilePath is given, and calls uploadFile in create mode with a JsonReader that uses this class as
 * its handler. uploadFile builds JSON metadata and headers from the inputs, streams the file body,
 * then loads the JSON response and copies the first entry's fields to the output.
 */
package SolriDor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class FileUploadOperation implements RestOperation, RSBOperation
{
	public void exec(RSBContext ctxt) throws RSBException
	{
		Connection conn = (Connection)ctxt.getObject("connection");

		// Reading a local file needs the diskio permission; an upload from the Content stream
		// skips this check.
		boolean bUpload = !StringUtils.isNullOrEmpty(ctxt.getInput("FilePath"));
		if (bUpload)
		{
			conn.checkAccess("diskio", "UploadFile");
		}

		String url = "https://upload.box.com/api/2.0/files/content";

		JsonReader helper = new JsonReader(ctxt);
		helper.setHandler(this);

		uploadFile(ctxt, url, false, helper);
	}

	public static void uploadFile(RSBContext ctxt, String url, boolean bUpdate, JsonReader helper) throws RSBException
	{
		RSBItem input = ctxt.createItem();
		StringUtils.copyAttributes(ctxt.getInputItem(), input, false);

		input.setAttr("timeout", "0");

		String filePath = ctxt.getInput("FilePath");
		InputStream fileData = (InputStream)ctxt.getObject("stream:Content");
		JsonWriter metadata = new JsonWriter();

		String fileName;
		// In update mode the name is sent only when NewName is given, and no FilePath or Content
		// check is made.
		if (bUpdate)
		{
			fileName = StringUtils.defaultIfEmpty(ctxt.getInput("NewName"), "");
			if (!StringUtils.isNullOrEmpty(fileName))
				metadata.add("/json/name", fileName, JsonType.STRING);
		}
		else
		{
			fileName = StringUtils.defaultIfEmpty(ctxt.getInput("FileName"), "");
			// Create mode needs either a local path, or both a Content stream and a FileName.
			if (StringUtils.isNullOrEmpty(filePath) && (fileData == null || StringUtils.isNullOrEmpty(fileName)))
			{
				throw new RSBException("500", "FilePath, or FileName and Content must be specified to upload file.");
			}

			// With FilePath 'in/report.txt' and no FileName, the name sent is 'report.txt'; an
			// explicit FileName wins.
			if (StringUtils.isNullOrEmpty(fileName) && !StringUtils.isNullOrEmpty(filePath))
			{
				fileName = new File(filePath).getName();
			}

			// An empty ParentId sends '0' as the parent folder id.
			String folderId = StringUtils.defaultIfEmpty(ctxt.getInput("ParentId"), "0");
			DateTimeValue createdAt = StringUtils.parseDate(ctxt.getInput("CreatedAt"), null, null);

			metadata.add("/json/name", fileName, JsonType.STRING);
			metadata.add("/json/parent/id", folderId, JsonType.STRING);
			if (createdAt != null)
				metadata.add("/json/content_created_at", createdAt.format(null, true), JsonType.STRING);
		}

		DateTimeValue modifiedAt = StringUtils.parseDate(ctxt.getInput("ModifiedAt"), null,
			null, true);
		if (modifiedAt != null)
			metadata.add("/json/content_modified_at", modifiedAt.format(null, true), JsonType.STRING);

		HttpRequestOptions request = new HttpRequestOptions(input);
		request.setUrl(url);
		request.setAuthorization("Bearer " + input.getAttr("accesstoken"));
		request.setAccept("*/*");
		request.setHeader("Expect", "100-Continue");
		request.setHeader("Timeout", "0");
		request.setHeader("Proxy-Connection", "Keep-Alive");

		String asUserId = ctxt.getInput("AsUserId");
		if (!StringUtils.isNullOrEmpty(asUserId))
			request.setHeader("As-User", asUserId);

		String checksum = ctxt.getInput("Hash");
		if (!StringUtils.isNullOrEmpty(checksum))
			request.setHeader("content-md5", checksum);

		String etag = ctxt.getInput("IfMatch");
		// if-match is sent only for updates, which makes the write conditional on the given Etag.
		if (bUpdate && !StringUtils.isNullOrEmpty(etag))
			request.setHeader("if-match", etag);

		MultipartRequest req = new MultipartRequest(request);
		req.addField("attributes", metadata.toString());

		InputStream fs = null;
		// A local FilePath takes priority over the Content stream when both are given.
		if (!StringUtils.isNullOrEmpty(filePath))
		{
			fs = ProtectedFileIO.openInputFromContext(ctxt, filePath, ProtectedFileIO.LEVEL_NONE);
		}
		else
		{
			fs = fileData;
		}
		req.addFile("file", fileName, StringUtils.wrapStream(fs));

		String respBuffer;
		// The finally block closes the multipart request even when the POST or the response read
		// fails.
		try
		{
			respBuffer = new ResponseReader().read(req, "POST");
		}
		finally
		{
			req.close();
		}

		RSBItem outItem = ctxt.getOutputItem();
		// Clears every output attribute before the result fields are set.
		outItem.clearAttrs("*");

		// Only the first entry of the response is read; an empty entries list makes get(0) throw.
		helper.load(respBuffer, "/json/entries/");
		ctxt.setOutput("ID", helper.getItems().get(0).getAttr("id"));
		ctxt.setOutput("VersionID", helper.getItems().get(0).getAttr("file_version_id"));
		ctxt.setOutput("Etag", helper.getItems().get(0).getAttr("etag"));
		ctxt.setOutput("Hash", helper.getItems().get(0).getAttr("file_version_sha1"));
		ctxt.setOutput("Success", "true");
		ctxt.pushItem();
	}

	/**
	 * Strips every output attribute except id, compared case-insensitively.
	 */
	public void processItem(RSBContext ctxt) throws RSBException
	{
		RSBItem output = ctxt.getOutputItem();
		for(String key : output.listAttrs())
		{
			if (!StringUtils.equalsIgnoreCase(key, "id"))
			{
				ctxt.getOutputItem().clearAttrs(key);
			}
		}
	}

	public void processItems(ArrayList<RSBItem> results) { }

	public String info() { return null; }
}
