/*
 * Writes inserted rows to a CSV file through the writer held in the connection's current-file
 * state, choosing the target path from the uri, table and insert mode. exec resolves the path and
 * records the initial size, path and mode once per current file. It then sets OutputStreamURI,
 * Delimiter and HideRowNumber on config, decides whether a header is needed and calls the writer.
 * In FilePerBatch mode each call builds a batch file name and ends by sending INTERNAL_COMMIT to
 * FileBatchOperation. getOutputUri builds a relative name by the same naming rules without writing
 * anything.
 */
package SolriDor;

import java.io.IOException;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class CsvInsertOperation extends BaseFileOperation implements RSBOperation {
  private static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmssSSS";

  @Override
  public void exec(RSBContext context) throws RSBException {
	  init(context);
	  TableOptions topt = TableOptions.load(context, config, config.getAttr("table"), settings.getTableSettings());
	  String insertMode = StringUtils.defaultIfEmpty(config.getAttr("InsertMode"), "SingleFile");
	  String uri = config.getAttr("uri");
	  String fileExt = null;
	  String table = config.getAttr("table");
	  try {
		  // A table given as orders.csv yields table orders and fileExt .csv, which is reused
		  // later as the file's extension.
		  if( table != null ) {
			  fileExt = StringUtils.getExtension(table);
			  table = StringUtils.removeExtension(table);
		  }
	  }
	  catch(IOException e ) {
		  /* Do nothing */
	  }

	  boolean filePerBatch = StringUtils.equalsIgnoreCase(insertMode, "FilePerBatch");
	  FileBatchOperation.CurrentFile file = getCurrentFile(context);
	  if (filePerBatch) {
		  uri = buildFileName(uri, table, file, topt.batchNamingConvention, topt.createBatchFolder);
	  }
	  else {
		  // SingleFile always adds the table as a path segment, so uri out and table orders.csv
		  // end as the absolute form of out/orders.csv.
		  if (table != null) {
			  // URI is the output path, append the table name to it
			  uri = resolveFolderPath(uri, table, true);
		  }
	  }

	  if(StringUtils.isNullOrEmpty(StringUtils.getExtension(uri))) {
		  if(!StringUtils.isNullOrEmpty(fileExt)) uri += fileExt;
		  else uri += ".csv"; //$NON-NLS-1$
	  }

	  // Captured only while the file is not yet started and no size is recorded, so later calls
	  // keep the values from the start.
	  if( !file.started && file.initialSize == -1 ) {
		  file.initialSize = StringUtils.getFileSize(uri);
		  file.initialPath = uri;
		  file.initialMode = insertMode;
	  }

	  // An OutputStreamURI already on config is kept; the computed uri only fills an empty one.
	  if (StringUtils.isNullOrEmpty(config.getAttr("OutputStreamURI"))) {
		  config.setAttr("OutputStreamURI", uri);
	  }

	  config.setAttr("Delimiter", getDelimiter(topt));
	  if (topt.hideRowNumber) {
		  config.setAttr("HideRowNumber", "true");//$NON-NLS-1$ //$NON-NLS-2$
	  }

	  String filepath;
	  try {
		  // The canonical form lets two spellings of one file compare equal below; if it fails,
		  // the raw uri is used.
		  filepath = StringUtils.getCanonicalPath(uri);
	  }
	  catch(Exception ex) {
		  filepath = uri;
	  }

	  // a new target file needs its header
	  if(!StringUtils.samePath(filepath, file.currentPath)) {
		  // A path different from the last one written gets a header; the same path keeps the
		  // writer's current header setting.
		  file.writer.setWriteHeader(true);
	  }
	  file.currentPath = filepath;

	  // In SingleFile mode an explicit header setting on the table overrides the decision above.
	  if( StringUtils.equalsIgnoreCase(insertMode, "SingleFile") &&  //$NON-NLS-1$
		  topt.hasHeaderSetting ) {
		  file.writer.setWriteHeader(topt.includeHeader());
	  }

	  context.call(file.writer, config);

	  if (filePerBatch)
		  sendVerb("INTERNAL_COMMIT", context);//$NON-NLS-1$
  }

    @Override
  public String info() {
    return null;
  }

  private static void sendVerb(String verb, RSBContext context) throws RSBException {
    RSBItem item = context.createItem();
    StringUtils.copyAttributes(context.getInputItem(), item, false);
    item.setAttr("Verb", verb);
    context.call(new FileBatchOperation(), item);
  }

  private static String buildFileName(String uri, String table, FileBatchOperation.CurrentFile file, String namingConvention, boolean isCreateBatchFolder) throws RSBException {
    String folderAddress = resolveFolderPath(uri, table, isCreateBatchFolder);
    if (!StringUtils.pathExists(folderAddress)) {
      StringUtils.createDirectory(folderAddress);
    }

    // The default name is the timestamp in TIMESTAMP_FORMAT, an underscore and the batch number;
    // TableName_BatchNumber, compared ignoring case, gives orders_3 instead.
    String fileName = file.timestamp.format(TIMESTAMP_FORMAT) + "_" + file.batchNumber;
    if ( StringUtils.equalsIgnoreCase(namingConvention, "TableName_BatchNumber")) { //$NON-NLS-1$
    	fileName = table + "_" + file.batchNumber; //$NON-NLS-1$
    }

    fileName = StringUtils.combinePath(folderAddress, fileName);
    return fileName;
  }

  private static String resolveFolderPath(String uri, String table, boolean isCreateBatchFolder) {
    String newUri = uri;
    
    // resolve relative paths
    if (!StringUtils.isAbsolutePath(uri)) {
    	newUri = StringUtils.getAbsolutePath(uri);
    }

    if (isCreateBatchFolder) {
      newUri = StringUtils.combinePath(newUri, table);
    }

    return newUri;
  }

  /**
   * Initialize file if not set.
   *
   * @param context the rsbus context
   * @return the current file object
   * @throws RSBException
   */
  private static FileBatchOperation.CurrentFile getCurrentFile(RSBContext context) throws RSBException {

    // The current file is looked up by the connection object stored in the context; if none
    // exists, BEGIN is sent and the lookup repeated once, and a second miss throws.
    Connection connection = (Connection) context.getObject("connection");
    FileBatchOperation.CurrentFile file = FileBatchOperation.forConnection(connection);
    if (file == null) {
      sendVerb("BEGIN", context);
      file = FileBatchOperation.forConnection(connection);
      if (file == null) {
        throw new RSBException("", "Could not initialize the current file.");
      }
    }

    return file;
  }

  /**
   * Builds the name of the output file for the current insert.
   *
   * @param context the rsbus context
   * @return the output URI
   * @throws RSBException
   */
  public static String getOutputUri(RSBContext context) throws RSBException {
    String tableName = StringUtils.defaultIfEmpty(context.getInput("Table"),
            ((SqlStatement)context.getObject("Query")).getTable().getName());

    String insertMode = StringUtils.defaultIfEmpty(context.getInput("InsertMode"), "SingleFile"); //$NON-NLS-1$ //$NON-NLS-2$
	String fileExt = null;
    try {
		if(tableName != null ) {
			fileExt = StringUtils.getExtension(tableName);
			tableName = StringUtils.removeExtension(tableName);
		}
    }
    catch(Exception e){
        /* Do nothing */
    }
    
    boolean isFilePerBatch = StringUtils.equalsIgnoreCase(insertMode, "FilePerBatch"); //$NON-NLS-1$

    String fileName = "";

    if (isFilePerBatch) {
      FileBatchOperation.CurrentFile file = getCurrentFile(context);
      String namingConvention = StringUtils.defaultIfEmpty(context.getInput("BatchNamingConvention"), //$NON-NLS-1$
              "Timestamp_BatchNumber"); //$NON-NLS-1$
      boolean isCreateBatchFolder = StringUtils.toBoolean(context.getInput("CreateBatchFolder"), true); //$NON-NLS-1$

      // Unlike exec, the name is relative and uses a forward slash; with CreateBatchFolder on by
      // default, table orders, TableName_BatchNumber and batch 2 give orders/orders_2.csv.
      String folder = isCreateBatchFolder ? (tableName + "/") : ""; //$NON-NLS-1$ //$NON-NLS-2$
      if ( StringUtils.equalsIgnoreCase(namingConvention, "TableName_BatchNumber") ) { //$NON-NLS-1$
        fileName = folder+ tableName + "_" + file.batchNumber;
      } else { // Timestamp_BatchNumber
        String timestamp = file.timestamp.format(TIMESTAMP_FORMAT);
        fileName =  folder + timestamp + "_" + file.batchNumber;//$NON-NLS-1$
      } // Timestamp_BatchNumber
    } 
    else {
      // SingleFile with no table name returns an empty string rather than a bare extension.
      if (StringUtils.isNullOrEmpty(tableName)) { //$NON-NLS-1$
        return "";
      }
      fileName = tableName;
    }

    if(StringUtils.isNullOrEmpty(StringUtils.getExtension(fileName))) {
    	fileName+= StringUtils.defaultIfEmpty(fileExt, ".csv");
    }

    return fileName;
  }
}
