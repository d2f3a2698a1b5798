package SolriDor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import belvomex.MemoryItem;
import belvomex.RSBException;

/**
 * A client of an Azure Files share over its REST API. The resource is the share's URL
 * ("https://account.file.core.windows.net/share"), the endpoint its shared access signature
 * (the query text "sv=...&sig=..."). Names are taken relative to the current directory; a
 * failed request throws DecodeException with the HTTP status as its code.
 */
public class AzureFileClient extends ComponentBase
{
	private static final String VERSION = "2021-06-08";

	private final String shareUrl;
	private final String signature;
	private String currentDirectory = "";

	/** Whether an upload may replace an existing file. */
	public boolean overwrite = false;
	/** The local file whose content putFile uploads. */
	public String localFile;
	/** Where getFile writes the reply body while it runs. */
	private StorageSession target;
	/** The mask of the last clear; countItems counts the entries it matches. */
	private String mask = "*";

	public AzureFileClient(Object resource, Object endpoint)
	{
		String url = String.valueOf(resource);
		this.shareUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		this.signature = endpoint == null ? "" : String.valueOf(endpoint);
	}

	/** Reads a file's or directory's properties; throws DecodeException when it does not exist. */
	public void fetchInfo(String name)
	{
		try
		{
			send("HEAD", child(name), "", null, null);
		}
		catch (DecodeException e)
		{
			send("GET", child(name), "restype=directory", null, null);
		}
	}

	/** A path from the share's root ("a/b"); "" or "/" is the root. */
	public void changeDirectory(String path)
	{
		currentDirectory = StringUtils.regexReplace(path, "^/+|/+$", "");
	}

	public void makeDirectory(String name)
	{
		send("PUT", child(name), "restype=directory", null, null);
	}

	public void makeFile(String name)
	{
		send("PUT", child(name), "", new String[] {"x-ms-type", "file", "x-ms-content-length", "0"}, null);
	}

	/** Creates the file with the size of localFile and writes its content as one range. */
	public void putFile(String name)
	{
		byte[] data;
		try
		{
			data = Files.readAllBytes(Paths.get(localFile));
		}
		catch (IOException e)
		{
			throw new DecodeException(e, 600, "Cannot read the local file: " + ErrorMessages.getMessage(e));
		}
		send("PUT", child(name), "", new String[] {"x-ms-type", "file", "x-ms-content-length", String.valueOf(data.length)}, null);
		if (data.length > 0)
			send("PUT", child(name), "comp=range", new String[] {"x-ms-write", "update", "x-ms-range", "bytes=0-" + (data.length - 1)}, data);
	}

	/** Writes the content of the file to the session. */
	public void getFile(String name, StorageSession session)
	{
		target = session;
		try
		{
			send("GET", child(name), "", null, null);
		}
		finally
		{
			target = null;
		}
	}

	/** Deletes every entry of the root. */
	public void clearRoot()
	{
		mask = "*";
		clear("", "*");
	}

	/** Deletes the entries of the current directory whose names match the mask ("*", "?"). */
	public void clearEntries(String mask)
	{
		this.mask = StringUtils.isNullOrEmpty(mask) ? "*" : mask;
		clear(currentDirectory, this.mask);
	}

	public ArrayList<String[]> listRootItems()
	{
		return list("");
	}

	/** The entries of the current directory, each {name, "file" or "directory"}. */
	public ArrayList<String[]> listItems()
	{
		return list(currentDirectory);
	}

	/** The entries that the mask of the last clear matches. */
	public int countItems(ArrayList<String[]> items)
	{
		int count = 0;
		for (String[] item : items)
			if (StringUtils.matchesWildcard(mask, item[0]))
				count++;
		return count;
	}

	public void removeCurrentDirectory()
	{
		send("DELETE", currentDirectory, "restype=directory", null, null);
	}

	public void removeDirectory(String name)
	{
		send("DELETE", child(name), "restype=directory", null, null);
	}

	/** Deletes the file that the current path names. */
	public void removeCurrentFile()
	{
		send("DELETE", currentDirectory, "", null, null);
	}

	public void removeFile(String name)
	{
		send("DELETE", child(name), "", null, null);
	}

	private String child(String name)
	{
		return currentDirectory.isEmpty() ? name : currentDirectory + "/" + name;
	}

	private void clear(String dir, String mask)
	{
		for (String[] entry : list(dir))
		{
			if (!StringUtils.matchesWildcard(mask, entry[0]))
				continue;
			String path = dir.isEmpty() ? entry[0] : dir + "/" + entry[0];
			if (entry[1].equals("file"))
			{
				send("DELETE", path, "", null, null);
			}
			else
			{
				clear(path, "*");
				send("DELETE", path, "restype=directory", null, null);
			}
		}
	}

	/** Every entry of the directory, page after page. */
	ArrayList<String[]> list(String dir)
	{
		ArrayList<String[]> entries = new ArrayList<String[]>();
		String marker = null;
		do
		{
			String xml = send("GET", dir, "restype=directory&comp=list" + (marker == null ? "" : "&marker=" + StringUtils.urlEncode(marker)), null, null);
			try
			{
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
				NodeList nodes = root.getElementsByTagName("Entries").item(0).getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Node node = nodes.item(i);
					if (node instanceof Element)
						entries.add(new String[] {((Element) node).getElementsByTagName("Name").item(0).getTextContent(),
							node.getNodeName().equals("File") ? "file" : "directory"});
				}
				NodeList next = root.getElementsByTagName("NextMarker");
				marker = next.getLength() == 0 || next.item(0).getTextContent().isEmpty() ? null : next.item(0).getTextContent();
			}
			catch (Exception e)
			{
				throw new DecodeException(e, 600, "Invalid directory listing: " + ErrorMessages.getMessage(e));
			}
		}
		while (marker != null);
		return entries;
	}

	private String send(String method, String path, String query, String[] headers, byte[] body)
	{
		try
		{
			HttpRequestOptions options = new HttpRequestOptions(new MemoryItem());
			StringBuilder url = new StringBuilder(shareUrl);
			for (String segment : StringUtils.split(path, true, "/"))
				url.append('/').append(StringUtils.encodePath(segment));
			String q = query + (query.isEmpty() || signature.isEmpty() ? "" : "&") + signature;
			options.setUrl(url + (q.isEmpty() ? "" : "?" + q));
			options.setHeader("x-ms-version", VERSION);
			for (int i = 0; headers != null && i < headers.length; i += 2)
				options.setHeader(headers[i], headers[i + 1]);
			HttpTransfer transfer = new HttpTransfer(options);
			transfer.body = body == null && method.equals("PUT") ? new byte[0] : body;
			transfer.setSession(target);
			byte[] reply = new ResponseReader().execute(transfer, method);
			return reply == null ? "" : StringUtils.bytesToString(reply);
		}
		catch (RSBException e)
		{
			throw new DecodeException(e, StringUtils.toInt(e.getCode(), 600), e.getMessage());
		}
	}
}
