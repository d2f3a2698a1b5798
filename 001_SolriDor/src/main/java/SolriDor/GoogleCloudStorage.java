/*
 * Implements listing, download, existence checks, copy and upload against the Google Cloud Storage
 * JSON API. StorageUtils.getPathPart splits each FileEntry path into a bucket part and an object
 * part, and each request sends a bearer token taken from the connection. The request field keeps
 * the most recent transfer so that cancel and close can act on it together with the shared
 * session. Listing follows nextPageToken across pages and passes each JSON item to ItemCollector;
 * copying a folder lists it and rewrites each file object in turn, and move always throws.
 */
package SolriDor;

import java.io.InputStream;
import java.util.ArrayList;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

public class GoogleCloudStorage implements FileLister
{
	private static final String BASE_URL = "https://storage.googleapis.com/storage/v1/b";
	private static final String PROJECT_ID_KEY = "ProjectId";
	
	public static final String DOWNLOAD_CHUNK_SIZE_B_KEY = "ChunkSizeB";

	public static final String CHUNK_SIZE_KEY = "ChunkSize";

	private final StorageSession session;

	private final FileListing connection;
	
	/**
	 * Overwritten by download, exists and copyObject, so only the latest transfer is kept; listing
	 * builds its transfers locally in fetchPage, so they are never stored here.
	 */
	private HttpTransfer request;
	
	public GoogleCloudStorage(FileListing connection, StorageSession session) throws RSBException
	{
		this.connection = connection;
		this.session = session;
		
		// With a null connection the error and code paths are not registered.
		if (this.connection != null)
		{		
			// register the JSON error message and code paths.
			StringUtils.setErrorPaths(connection.getItem(), new String[] {"/json/error/message"}, new String[] {"/json/error/code"});
		}
	}

	@Override
	public void download(FileEntry fileEntry) throws RSBException 
	{	
		String bucket = StorageUtils.getPathPart(fileEntry.getPath(), true);
		String object = StorageUtils.getPathPart(fileEntry.getPath(), false);
		// alt=media asks the API for the object's content rather than its metadata.
		String url = BASE_URL + "/" + StringUtils.encodePath(bucket) + "/o/" + StringUtils.encodePath(object) + "?alt=media";
		HttpRequestOptions httpRequest = new HttpRequestOptions(connection.getItem());
		request = new HttpTransfer(httpRequest);
		httpRequest.setAuthorization("Bearer " + connection.getProperty("token"));
		// The buffer size is set to 10000000 bytes for this transfer.
		httpRequest.setBufferSize(10000000);
		httpRequest.setUrl(url);
		request.setSession(session);
		request.execute("GET");
	}

	@Override
	public FilteredFileList listFiles(FileEntry fileEntry) throws RSBException 
	{		
		String path = fileEntry.getPath();
		
		// The trailing slash makes the object part end with "/", so a folder docs lists docs/
		// objects only and not docs2; an empty path stays empty and has no prefix.
		if (path.length() > 0 && !path.endsWith("/"))
		{
			path = path + "/";
		}
		
		String bucket = StorageUtils.getPathPart(path, true);
		String prefix = StorageUtils.getPathPart(path, false);
				
		ItemCollector collector = new ItemCollector(bucket, connection);
		String token = null;
		
		// The first request carries no pageToken, and each later request sends the token returned
		// by the previous page; the loop ends when the token is null or empty.
		do 
		{
			// build the url.
			ArrayList<QueryParameter> arguments = new ArrayList<QueryParameter>();
			
			arguments.add(new QueryParameter("prettyPrint", "false"));
			// The fields parameter limits each response to the three item fields read by
			// ItemCollector plus the next page token.
			arguments.add(new QueryParameter("fields", "items(name,updated,timeCreated),nextPageToken"));
			arguments.add(new QueryParameter("project", connection.getProperty(PROJECT_ID_KEY)));
			
			if (!StringUtils.isNullOrEmpty(prefix))
			{
				arguments.add(new QueryParameter("prefix", prefix));
			}
			
			if (token != null)
			{
				arguments.add(new QueryParameter("pageToken", token));
			}
			
			String url = BASE_URL + "/" + StringUtils.encodePath(bucket) + "/o" + StorageUtils.toQueryString(arguments);
			token = fetchPage(connection, url, "/json/items", collector);
		}
		while (!StringUtils.isNullOrEmpty(token));
		
		return collector.getResult();
	}


	@Override
	public void cancel() 
	{
		if (session != null)
		{
			session.cancel();
		}
		
		if (request != null)
		{
			request.abort();
		}
	}

	@Override
	public boolean exists(FileEntry fileEntry) 
	{
		try
		{
			String bucket = StorageUtils.getPathPart(fileEntry.getPath(), true);
			String object = StorageUtils.getPathPart(fileEntry.getPath(), false);
			// Any exception during the check is logged and turns into false, and otherwise the
			// result depends only on whether the status code counts as success.
			String url = BASE_URL + "/" + StringUtils.encodePath(bucket) + "/o/" + StringUtils.encodePath(object) + "?project=" + connection.getProperty(PROJECT_ID_KEY);
			HttpRequestOptions httpRequest = new HttpRequestOptions(connection.getItem());
			request = new HttpTransfer(httpRequest);		
			httpRequest.setAuthorization("Bearer " + connection.getProperty("token"));
			httpRequest.setUrl(url);
			request.send();
			return StorageUtils.isSuccess(request.getStatusCode());
		} 
		catch (Exception e) 
		{
			StorageUtils.logError(connection.getLogger(), e);
		}
		
		return false;
	}

	@Override
	public void copy(FileEntry source, FileEntry destination) throws RSBException 
	{
		// copy the files.
		if (source.isDirectory())
		{
			// copy the directory content.
			if (destination.isFile())
			{
				// A folder can only be copied into a folder, so a file destination is refused
				// before anything is listed.
				throw new ProtectionException("[GCloud Storage][COPY] The " + destination.getPath() + " destination path must point to a folder.");
			}
			
			// list the source folder.
			ArrayList<FileEntry> entries = listFiles(source);
			String root = source.getPath();
			// Example: destination bkt/backup and source name docs give bkt/backup/docs/, and the
			// regex collapses any run of slashes into one.
			String prefix = destination.getPath() + "/" + source.getName() + "/";
			prefix = StringUtils.regexReplace(prefix, "\\/+", "/");
			
			for (FileEntry entry : entries)
			{
				// Only file entries are copied, because each object path already carries its
				// folders.
				if (entry.isFile())
				{
					// Example: entry bkt/docs/a/b.txt with root bkt/docs gives /a/b.txt, then
					// bkt/backup/docs//a/b.txt, which is collapsed to bkt/backup/docs/a/b.txt.
					String path = entry.getPath().substring(root.length());
						
					path = prefix + path;
					
					// make sure the path is simplified.
					path = StringUtils.regexReplace(path, "\\/+", "/");
					FileEntry destinationEntry = new FileEntry(ConnectionType.GOOGLE_CLOUD_STORAGE, path, entry.getName(), true);
					copyObject(entry, destinationEntry);
				}
			}
		}
		else
		{
			// copy a single file.
			String path = destination.getPath() + "/" + source.getName();
			// Example: destination bkt/backup and file a.txt give bkt/backup/a.txt.
			path = StringUtils.regexReplace(path, "\\/+", "/");

			FileEntry destinationEntry = new FileEntry(ConnectionType.GOOGLE_CLOUD_STORAGE, path, source.getName(), true);
			copyObject(source, destinationEntry);
		}		
	}

	@Override
	public void move(FileEntry sourceEntry, FileEntry targetEntry) throws RSBException 
	{
		throw new ProtectionException("The 'MOVE' operation is not supported for this storage.");
	}

	@Override
	public void upload(FileEntry fileEntry, InputStream stream) throws RSBException 
	{
		// pass the upload operation.
		String bucket = StorageUtils.getPathPart(fileEntry.getPath(), true);
		String object = StorageUtils.getPathPart(fileEntry.getPath(), false);
		// The upload is handed to GoogleCloudUploader with the bucket and object parts of the
		// path.
		new GoogleCloudUploader(connection).upload(bucket, object, stream);
	}

	@Override
	public void close() 
	{
		if (session != null)
		{
			session.close();
		}
		
		if (request != null)
		{
			request.close();
		}
	}
	
	public static ConnectionType[] getSupportedTypes()
	{
		return new ConnectionType[] 
		{
			ConnectionType.GOOGLE_CLOUD_STORAGE
		};
	}

	/**
	 * Copies one object with the rewriteTo call, POSTing until the response reports done; the same
	 * transfer and body are reused, and only the URL changes between rounds.
	 */
	private void copyObject(FileEntry source, FileEntry destination) throws RSBException 
	{
		String sourceBucket = StorageUtils.getPathPart(source.getPath(), true);
		String sourceObject = StorageUtils.getPathPart(source.getPath(), false);
		String destinationBucket = StorageUtils.getPathPart(destination.getPath(), true);
		String destinationObject = StorageUtils.getPathPart(destination.getPath(), false);
		String url = BASE_URL + "/" + StringUtils.encodePath(sourceBucket) + "/o/" + StringUtils.encodePath(sourceObject) + "/rewriteTo/b/" 
			+ StringUtils.encodePath(destinationBucket) + "/o/" + StringUtils.encodePath(destinationObject) + "?project=" 
			+ connection.getProperty(PROJECT_ID_KEY);
		HttpRequestOptions httpRequest = new HttpRequestOptions(connection.getItem());
		request = new HttpTransfer(httpRequest);
				
		httpRequest.setAuthorization("Bearer " + connection.getProperty("token"));
		httpRequest.setContentType("application/json");
		
		JsonWriter body = new JsonWriter();
		// Both hold flags are sent as false in the body of every rewrite request.
		body.add("/json/temporaryHold", "false", JsonType.BOOLEAN);
		body.add("/json/eventBasedHold", "false", JsonType.BOOLEAN);
		request.setBody(body.toString());

		boolean done;
		String token = null;
		
		do 
		{
			// build the url.
			String requestUrl = url;
			
			if (!StringUtils.isNullOrEmpty(token))
			{
				// From the second round on, the token returned by the previous response is
				// URL-encoded and added so the service continues the same rewrite.
				requestUrl = url + "&rewriteToken=" + StringUtils.urlEncode(token);
			}
			
			httpRequest.setUrl(requestUrl);		
			
			String result = new ResponseReader().read(request, "POST");
			JsonDocument json = new JsonDocument();
			json.setBuildDom(true);
			json.setText(result);
			json.parse();
			json.selectNode("/json/done");
			// The done node is turned into text and then into a boolean with false as the default,
			// so a value that cannot be read keeps the loop going.
			done = StringUtils.toBoolean(StringUtils.toText(json.getNodeValue(), true), false);
			
			// When a response has no rewriteToken the previous token is kept and sent again.
			if (json.hasNode("/json/rewriteToken"))
			{
				json.selectNode("/json/rewriteToken");
				token = StringUtils.toText(json.getNodeValue(), true);
			}
		}
		while (!done);
	}
	
	/**
	 * Retrieve the next page from Google API.
	 * @return the token of the next page
	 */
	private static String fetchPage(FileListing connection, String url, String outputPath, RestOperation operation) throws RSBException 
	{		
		// get the folder listing.
		HttpRequestOptions httpRequest = new HttpRequestOptions(connection.getItem());
		httpRequest.setUrl(url);
		httpRequest.setAuthorization("Bearer " + connection.getItem().getAttr("token"));
		httpRequest.setAccept("application/json");
		httpRequest.setContentType("application/json");
		String result = new ResponseReader().read(new HttpTransfer(httpRequest), "GET");
		
		// list the files.
		JsonReader parser = new JsonReader(connection.getContext());
		// JsonReader passes each element under outputPath to the handler and keeps the value at
		// nextPageToken, which is returned as the next page's token.
		parser.setNextTokenPath("/json/nextPageToken");
		parser.setStrict(false);
		parser.setHandler(operation);
		parser.load(result, outputPath);
		return parser.getNextToken();
	}
	
	/**
	 * Turns each listed JSON item into a FileEntry whose path is bucket + "/" + name, treating a
	 * name ending in "/" as a folder.
	 */
	class ItemCollector implements RestOperation
	{
		private final FilteredFileList result;
		
		private final String prefix; 
		
		public ItemCollector(String bucket, FileListing connection) throws RSBException
		{
			this.prefix = bucket;			
			this.result = StorageUtils.createFileList(connection);
		}
		
		@Override
		public void processItem(RSBContext context) throws RSBException 
		{
			RSBItem item = context.getOutputItem();						
			String name = item.getAttr("name");
			int pos = name.lastIndexOf("/");
			boolean isFile = name.endsWith("/") ? false : true;
			String shortName = name;
			
			if (pos != -1)
			{
				// Example: "docs/a.txt" gives "a.txt", while the folder name "docs/sub/" gives an
				// empty short name because its last slash is the final character.
				shortName = name.substring(pos + 1);
			}			
			
			// -1 marks a missing date; a present date is parsed and stored as its time value.
			long lastModified = -1;
			
			if (!StringUtils.isNullOrEmpty(item.getAttr("updated")))
			{
				// parse the modified date.
				DateTimeValue date = DateTimeValue.parse(item.getAttr("updated"));
				lastModified = date.getTime();
			}
			
			long created = -1;
			
			if (!StringUtils.isNullOrEmpty(item.getAttr("timeCreated")))
			{
				// parse the creation date.
				DateTimeValue date = DateTimeValue.parse(item.getAttr("timeCreated"));
				created = date.getTime();
			}
				
			FileEntry fileEntry = new FileEntry(ConnectionType.GOOGLE_CLOUD_STORAGE, prefix + "/" + name, shortName, isFile, lastModified, created);
			result.addFiltered(fileEntry);
		}
		
		public FilteredFileList getResult() 
		{			
			return result;
		}
	}
}
