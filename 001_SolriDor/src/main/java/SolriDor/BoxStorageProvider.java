/*
 * Lists, downloads and deletes items in Box storage through its REST API, turning slash-separated
 * paths into Box item Ids folder by folder. Each call goes through sendRequest, which builds a
 * bearer-token JSON request and keeps it in the request field so cancel can abort it. When given a
 * handler, sendRequest parses one listing page and returns the next paging marker. Otherwise it
 * just executes the request. Folder listings page by marker through fetchAllPages. Copy, move and
 * upload always throw.
 */
package SolriDor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

class BoxStorageProvider implements FileLister {
   private static final String ID_ATTR = "Id";
   private static final String API_BASE_URL = "https://api.box.com/2.0";
   private static final String FOLDERS_URL = "https://api.box.com/2.0/folders";
   private static final String FILES_URL = "https://api.box.com/2.0/files";
   /**
    * The connection supplies the request item, the "token" property, the parsing context and the
    * logger.
    */
   private final FileListing connection;
   /**
    * This session receives downloaded content, and cancel and close act on it. It may be null.
    */
   private final StorageSession progress;
   /**
    * Holds the most recent request so cancel() can abort one still running. Every sendRequest
    * replaces it.
    */
   private HttpTransfer request;

   BoxStorageProvider(FileListing connection, StorageSession progress) throws RSBException {
      this.connection = connection;
      this.progress = progress;
   }

   @Override
   public void download(FileEntry entry) throws RSBException {
      // A path that does not resolve, or that names a folder, downloads nothing. A file's content
      // is sent into the progress session.
      entry = this.resolvePath(entry);
      if(entry != null && entry.isFile()) {
         this.sendTo("https://api.box.com/2.0/files/" + entry.getAttribute("Id") + "/content", this.progress, "GET");
      }

   }

   @Override
   public FilteredFileList listFiles(FileEntry entry) throws RSBException {
      entry = this.resolvePath(entry);
      if(entry != null && entry.isDirectory()) {
         // resolvePath gives every resolved folder a trailing slash, so a child "a.txt" of "docs/"
         // is listed with path "docs/a.txt". All pages are fetched.
         BoxStorageProvider.BoxItemCollector collector = new BoxStorageProvider.BoxItemCollector(entry.getPath(), this.connection);
         this.fetchAllPages(entry.getAttribute("Id"), null, collector, true);
         return collector.getResult();
      } else {
         // A missing path or a file yields an empty list rather than an error.
         return StorageUtils.createFileList(this.connection);
      }
   }

   @Override
   public void cancel() {
      // The session is cancelled first, then any request still held is aborted.
      if(this.progress != null) {
         this.progress.cancel();
      }

      if(this.request != null) {
         this.request.abort();
      }

   }

   @Override
   public boolean delete(FileEntry entry) {
      try {
         entry = this.resolvePath(entry);
         if(entry == null) {
            return false;
         } else {
            // The endpoint is chosen by entry type: files use the files URL and folders use the
            // folders URL, each followed by the Id.
            this.send((entry.isFile()?"https://api.box.com/2.0/files":"https://api.box.com/2.0/folders") + "/" + entry.getAttribute("Id"), "DELETE");
            return true;
         }
      } catch (RSBException e) {
         StorageUtils.logError(this.connection.getLogger(), e);
         return false;
      }
   }

   @Override
   public void copy(FileEntry source, FileEntry target) throws RSBException {
      throw new ProtectionException("The 'COPY' operation is not supported for this storage.");
   }

   @Override
   public void move(FileEntry source, FileEntry target) throws RSBException {
      throw new ProtectionException("The 'MOVE' operation is not supported for this storage.");
   }

   @Override
   public void upload(FileEntry entry, InputStream stream) throws RSBException {
      throw new ProtectionException("The 'UPLOAD' operation is not supported for this storage.");
   }

   @Override
   public void close() {
      if(this.progress != null) {
         this.progress.close();
      }

      if(this.request != null) {
         this.request.close();
      }

   }

   public static ConnectionType[] getSupportedTypes() {
      return new ConnectionType[]{ConnectionType.BOX};
   }

   /**
    * Each page asks for marker paging and only the fields the collector reads. The next marker
    * comes from /json/next_marker. With all set to false, one page is fetched and its marker is
    * returned so the caller can continue. With all set to true, paging runs until the marker comes
    * back empty.
    */
   private String fetchAllPages(String folderId, String marker, RestOperation handler, boolean all) throws RSBException {
      do {
         ArrayList params = new ArrayList();
         params.add(new QueryParameter("usemarker", "true"));
         params.add(new QueryParameter("fields", "id,name,type,created_at,modified_at"));
         if(!StringUtils.isNullOrEmpty(marker)) {
            params.add(new QueryParameter("marker", marker));
         }

         marker = this.sendRequest("https://api.box.com/2.0/folders/" + folderId + "/items" + StorageUtils.toQueryString(params), "/json/entries", handler, null, "GET");
      } while(all && !StringUtils.isNullOrEmpty(marker));

      return marker;
   }

   /**
    * Turns a path into an entry that carries its Box Id. A path with no segments ("" or "/") is the
    * root folder, Id "0".
    * An entry that already has an Id is not looked up. Returns null when a path segment is
    * missing.
    */
   private FileEntry resolvePath(FileEntry entry) throws RSBException {
      // The path is split with empty segments dropped, so both "" and "/" give zero segments.
      if(StringUtils.split(entry.getPath(), true, "/").length == 0) {
         FileEntry root = new FileEntry(ConnectionType.BOX, "", "", false);
         root.setAttribute("Id", "0");
         return root;
      }

      if(StringUtils.isNullOrEmpty(entry.getAttribute("Id"))) {
         // Walk the path segment by segment, paging through each folder until the segment is found.
         int index = 0;
         String[] segments = StringUtils.split(entry.getPath(), true, "/");
         String folderId = "0";

         // Worked example for "docs/a.txt": folder "0" is paged for a child named "docs", ignoring
         // case. Its Id becomes folderId, index goes to 1, and the outer loop starts a fresh
         // search of that folder for "a.txt". When that is found, index reaches 2 and the found
         // entry is returned.
         resolve:
         while(true) {
            String marker = null;
            FileEntry found = null;

            while(true) {
               BoxStorageProvider.BoxItemCollector collector = new BoxStorageProvider.BoxItemCollector(null, this.connection);
               marker = this.fetchAllPages(folderId, marker, collector, false);
               for(Iterator iterator = collector.getResult().iterator(); iterator.hasNext();) {
                  FileEntry child = (FileEntry)iterator.next();
                  if(StringUtils.equalsIgnoreCase(child.getName(), segments[index])) {
                     folderId = child.getAttribute("Id");
                     found = child;
                     break;
                  }
               }

               // A page without a match is followed by the next page of the same folder while the
               // marker is non-empty. Once the folder is exhausted without a match, the result is
               // null.
               if(StringUtils.isNullOrEmpty(marker) || found != null) {
                  ++index;
                  if(index < segments.length && found != null) {
                     break;
                  }

                  if(found != null) {
                     // The found entry keeps its Id, type and dates but takes the caller's path in
                     // place of the bare name the collector gave it.
                     found.setPath(entry.getPath());
                     entry = found;
                     break resolve;
                  }

                  entry = null;
                  break resolve;
               }
            }
         }
      }

      // Every resolved entry except the root gets a trailing slash, files included, so
      // "docs/a.txt" becomes "docs/a.txt/". An entry that already had an Id skips the lookup but
      // still gets the slash here.
      if(entry != null) {
         String path = entry.getPath();
         entry.setPath(path.endsWith("/")?path:path + "/");
      }

      return entry;
   }

   private String send(String url, String method) throws RSBException {
      return this.sendTo(url, null, method);
   }

   private String sendTo(String url, StorageSession target, String method) throws RSBException {
      return this.sendRequest(url, null, null, target, method);
   }

   /**
    * Error code and message are read from /json/code and /json/message. The request is closed in
    * finally on every path, but the field keeps pointing to it.
    */
   private String sendRequest(String url, String xpath, RestOperation handler, StorageSession target, String method) throws RSBException {
      HttpRequestOptions settings = new HttpRequestOptions(this.connection.getItem());
      settings.setUrl(url);
      settings.setAuthorization("Bearer " + this.connection.getProperty("token"));
      settings.setContentType("application/json");
      Hashtable options = new Hashtable();
      options.put("errorcodepath", new String[]{"/json/code"});
      options.put("errormessagepath", new String[]{"/json/message"});
      settings.setErrorPaths(options);
      this.request = new HttpTransfer(settings);

      try {
         if(target != null) {
            this.request.setSession(target);
         }

         if(handler != null) {
            // When a handler is given, the response is always read with GET, whatever method was
            // passed in.
            String response = (new ResponseReader()).read(this.request, "GET");
            JsonReader parser = new JsonReader(this.connection.getContext());
            parser.setNextTokenPath("/json/next_marker");
            parser.setPushRoot(false);
            parser.setHandler(handler);
            // xpath picks the repeating element, "/json/entries" for listings, and the handler
            // receives each entry as an output item.
            parser.load(response, xpath);
            return parser.getNextToken();
         }

         this.request.execute(method);
      } finally {
         this.request.close();
      }

      return null;
   }

   /**
    * Collects file and folder entries from a listing page into a FilteredFileList, building each
    * path as the folder path plus the name. Any other item type is skipped.
    */
   class BoxItemCollector implements RestOperation {
      private final String folderPath;
      private final FilteredFileList result;

      public BoxItemCollector(String folderPath, FileListing connection) throws RSBException {
         this.folderPath = StringUtils.defaultIfEmpty(folderPath, "");
         this.result = StorageUtils.createFileList(connection);
      }

      public FilteredFileList getResult() {
         return this.result;
      }

      @Override
      public void processItem(RSBContext context) throws RSBException {
         RSBItem item = context.getOutputItem();
         if(StringUtils.equalsIgnoreCase(item.getAttr("type"), "file") || StringUtils.equalsIgnoreCase(item.getAttr("type"), "folder")) {
            String name = item.getAttr("name");
            String path = this.folderPath + name;
            long modified;
            // A missing timestamp is recorded as -1. A present one is parsed and stored as getTime
            // of the parsed value.
            if(!StringUtils.isNullOrEmpty(item.getAttr("modified_at"))) {
               modified = DateTimeValue.parse(item.getAttr("modified_at")).getTime();
            } else {
               modified = -1L;
            }

            long created;
            if(!StringUtils.isNullOrEmpty(item.getAttr("created_at"))) {
               created = DateTimeValue.parse(item.getAttr("created_at")).getTime();
            } else {
               created = -1L;
            }

            FileEntry entry = new FileEntry(ConnectionType.BOX, path, name, StringUtils.equalsIgnoreCase(item.getAttr("type"), "file"), modified, created);
            entry.setAttribute("Id", item.getAttr("Id"));
            this.result.add(entry);
         }

      }
   }
}
