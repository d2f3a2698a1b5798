/*
 * Downloads one file's content from the Box REST API and sends it to one of three places: a file
 * under the DownloadTo folder, the output stream found in the context, or the FileData output as a
 * string. The file name comes from the Name input, or else from the response's content-disposition
 * header, and UseSimpleName can strip path characters from it. Before writing, isWithinFolder
 * resolves the full target path and rejects any name that ends up outside the download folder.
 */
package SolriDor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class BoxFileDownloadOperation implements RSBOperation 
{
	
	public static final String BASE_URL = "https://api.box.com/2.0/";

	public static final String[] ERROR_PATHS = {"/json/message", "/json/context_info/errors/*/message"};

	public static final String[] STATUS_PATHS = {"/json/status"};
	
	/**
	 * Download a file from Box.
	 */
	@Override
	public void exec(RSBContext context) throws RSBException
	{
		Connection connection = (Connection) context.getObject("connection");

		// The disk access check is made only when a DownloadTo folder is given, and it happens
		// before any request is built.
		if (!StringUtils.isNullOrEmpty(context.getInput("DownloadTo")))
		{
			connection.checkAccess("diskio", "DownloadFile");
		}

		// create the request.
		RSBItem item = context.createItem();			
		// Input attributes such as accesstoken are copied onto the request item, and then the JSON
		// paths where Box reports errors and status are registered on it.
		StringUtils.copyAttributes(context.getInputItem(), item, false);
		StringUtils.setErrorPaths(item, ERROR_PATHS, STATUS_PATHS);
		
		String downloadTo = context.getInput("DownloadTo");	
		OutputStream stream = (OutputStream) context.getObject("stream:FileStream");
		
		// download the file
		HttpRequestOptions httpRequest = new HttpRequestOptions(item);		
		httpRequest.setAuthorization("Bearer " + item.getAttr("accesstoken"));		
		httpRequest.setAccept("*/*");
		httpRequest.setHeader("Expect", "100-Continue");
		httpRequest.setHeader("Proxy-Connection", "Keep-Alive");
		
		// With DownloadTo given the bytes go to the file, so they are not sent to the stream as well.
		if (stream != null && StringUtils.isNullOrEmpty(downloadTo))
		{
			httpRequest.setOutputStream(stream);
		}
		
		String asUser = context.getInput("AsUserId");
		
		if (!StringUtils.isNullOrEmpty(asUser))
		{
			httpRequest.setHeader("As-User", asUser);
		}
		
		String fileID = context.getInput("FileID");
		
		// A missing FileID throws here, after the headers are set but before any URL is built or
		// any network call is made.
		if (StringUtils.isNullOrEmpty(fileID))
		{
			throw new RSBException("", "FileId is required.");
		}
		
		String versionID = context.getInput("FileVersionID");
		// Example: FileVersionID 42 and FileID 123 give files/123/content?version=42, while an
		// empty version gives files/123/content.
		versionID = StringUtils.isNullOrEmpty(versionID) ? "" : ("?version=" + versionID);
		httpRequest.setUrl(BASE_URL + "files/" + fileID + "/content" + versionID);

		HttpTransfer request = new HttpTransfer(httpRequest);		
		ResponseReader reader = new ResponseReader();
		request.setResponseHandler(reader);
		byte[] fileData = null;
		
		try 
		{
			fileData = reader.execute(request, "GET");
		} 
		finally 
		{
			// The transfer is closed even when execute throws, and its response headers are still
			// read below to find the file name.
			request.close();
		}
		
		String resultName = context.getInput("Name");
		
		if (StringUtils.isNullOrEmpty(resultName))
		{
			// Takes the name from the filename* segment, after "''", URL decoded, or else from the
			// filename segment. Example: `attachment; filename="a.txt"; filename*=UTF-8''a%20b.txt`
			// gives "a b.txt"; `attachment; filename="a.txt"` gives "a.txt".
			String disposition = request.getResponseHeaders().get("content-disposition");
			
			// use the content-disposition to retrieve the file name.
			for (String part : StringUtils.split(disposition, false, ";"))
			{
				part = part.trim();
				// A filename* segment breaks out of the loop, so it wins wherever it appears, and
				// it overwrites any plain filename already taken.
				if (part.toLowerCase().startsWith("filename*="))
				{
					resultName = StringUtils.urlDecode(StringUtils.split(part, "''")[1]);
					break;
				}
				if (part.toLowerCase().startsWith("filename="))
				{
					// substring(9) drops the nine characters of "filename=", and then every double
					// quote is removed.
					resultName = StringUtils.replace(part.substring(9), "\"", "");
				}
			}
		}
		
		// sanitize the file name
		if (StringUtils.toBoolean(context.getInput("UseSimpleName"), false))
		{
			resultName = sanitizeFileName(resultName);
		}
		
		context.getOutputItem().clearAttrs("*");
		
		if (!StringUtils.isNullOrEmpty(downloadTo))
		{
			String folder = downloadTo;
			
			// The separator is added only when it is missing, while folder keeps the original
			// value for the containment check.
			if (!StringUtils.endsWith(downloadTo, File.separator, true))
			{
				downloadTo += File.separator;
			}

			downloadTo += resultName;
			
			// Example on a Unix path: folder /tmp/d and name ../x.txt resolve to /tmp/x.txt, none
			// of whose parents is /tmp/d, so the write is refused.
			if (!isWithinFolder(folder, downloadTo))
			{
				throw new RSBException("", "The file name [" + resultName + "] does not resolve to a location inside the download folder.");
			}

			ProtectedFileIO.writeFileBytesDefaultFromContext(context, fileData, downloadTo, ProtectedFileIO.LEVEL_NONE);
		}
		else if (stream == null)
		{
			// convert the file content to a string.
			context.setOutput("FileData", StringUtils.bytesToString(fileData));
		}		
		
		context.setOutput("Success", "true");
		context.pushItem();
	}
	
	/**
	 * Makes both paths canonical and walks up the target's parent chain, returning true only if
	 * some ancestor equals the base; the walk starts at the parent, so a target equal to the
	 * folder itself gives false, and an IOException is rethrown as RSBException.
	 */
	private static boolean isWithinFolder(String folder, String path) throws RSBException
	{
		try
		{
			File base = new File(folder).getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			
			for (File current = target.getParentFile(); current != null; current = current.getParentFile())
			{
				if (current.equals(base))
				{
					return true;
				}
			}
			
			return false;
		}
		catch (IOException e)
		{
			throw new RSBException("", e.getMessage());
		}
	}
	
	/**
	 * Removes every occurrence of the eight listed characters, for example "a/b:c?.txt" becomes
	 * "abc.txt".
	 */
	public String sanitizeFileName(String value)
	{
		String[] forbiddenChars = {"/", "\\", ":", "*", "?", "<", ">", "|"};
		
		for (String ch : forbiddenChars)
		{
			value = StringUtils.replace(value, ch, "");
		}
		
		return value;
	}
	
	@Override
	public String info() 
	{
		return null;
	}

}
