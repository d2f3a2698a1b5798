/*
 * Lists the tables a file-based connection exposes, pushing one output row per table into the
 * RSBContext. With aggregation enabled it emits a single AggregatedFiles view. Otherwise it
 * resolves the input URI: an HTTP, HTTPS or custom-stream URI, or a single file, becomes one
 * table. A directory is listed through a storage provider, and each file in it becomes a table
 * named by its path relative to the listed folder. Each table that passes validation is pushed
 * twice: once visible and once hidden, with the hidden name gaining or losing a file extension.
 */
package SolriDor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class FileTableOperation implements RSBOperation {
  @Override
  public void exec(RSBContext context) throws RSBException {
    Connection db = (Connection) context.getObject("connection");
    TableOptions tableOptions = TableOptions.load(context, context.getInputItem(), null, db.getSettings());

    if (tableOptions.aggregate) {
      // aggregated files are exposed as a single view
      if (!ConnectionStringParser.checkAggregateInputs(context)) {
        // A failed input check returns without pushing any row.
        return;
      }
      context.getOutputItem().setAttr("BaseTableName", "AggregatedFiles");
      context.getOutputItem().setAttr("TableName", "AggregatedFiles");

      context.setOutput("TableType", "VIEW");

      context.pushItem();
      return;
    }

    if (!ConnectionStringParser.checkInputs(context)) {
      return;
    }

    String tableName = context.getInput("TableName");

    // create items to wrap input
    RSBItem input = context.createItem();
    // Connection settings and the resolved URI are applied to a new item filled from the input
    // attributes, and the URI is then read back from that item.
    StringUtils.copyAttributes(context.getInputItem(), input, false);
    ConnectionStringParser.applyConnection(input, db);
    PathUtils.resolveUri(context, input, db);

    String path = input.getAttr("URI");

    // The connection is passed so that an S3 URI with a storage URL can come back as
    // CUSTOM_S3_SERVICE, which then follows the file or directory path.
    ConnectionType type = ConnectionUriRegistry.detectType(path, db);
    if (type == ConnectionType.HTTP || type == ConnectionType.HTTPS || type == ConnectionType.CUSTOM_STREAM) {
      // Streamed sources are never listed; each one gets the fixed table path "streamedtable".
      emitFileTable(context, path, "streamedtable", tableOptions);
    } else {
      if (!isDirectoryPath(path, type)) {
        // dealing with a file
        String defaultTableName = "";
        try {
          // An explicit TableName overrides the file name; if getFileName throws IOException, the
          // default stays the empty string.
          defaultTableName = StringUtils.isNullOrEmpty(tableName)
              ? StringUtils.getFileName(path)
              : tableName;

        } catch (IOException ignored) {}
        emitFileTable(context, path, defaultTableName, tableOptions);
      } else {
        // assume a directory, need to traverse it
        String folderPrefix = PathUtils.getFolderPrefix(path);
        FileListing fileListing = new FileListing(context, input);
        FileLister fileLister = StorageProviderFactory.getInstance().createProvider(fileListing);
        fileListing.setOption("IncludeFiles", tableOptions.includeFiles);
        final FileEntry parent = new FileEntry(fileListing.getBaseUri(), fileListing.getPath());
        ArrayList<FileEntry> discovered;
        // The lister is closed even when listFiles throws, and that exception then leaves exec.
        try {
          discovered = fileLister.listFiles(parent);
        } finally {
          fileLister.close();
        }

        for (FileEntry subFile : discovered) {
          if (subFile.isFile()) {
            String filePath = subFile.getPath();
            // Strips the listing root and one leading separator, so for listing path "/data" and
            // file "/data/sub/a.csv" the table path becomes "sub/a.csv".
            String tablePath = filePath.substring(fileListing.getPath().length());
            if (tablePath.startsWith("/") || tablePath.startsWith(File.separator)) {
              tablePath = tablePath.substring(1);
            }
            // The URI passed on is the folder prefix joined to the file's full path, not the
            // relative table path.
            emitFileTable(context, folderPrefix + filePath, tablePath, tableOptions);
          }
        }
      }
    }
  }

  @Override
  public String info() {
    return null;
  }

  private void emitFileTable(
      final RSBContext context, final String uri, final String tablePath, final TableOptions tableOptions)
      throws RSBException {
    // Both File.separator and "/" are replaced, so with replacement "_" the path "sub/a.csv" gives
    // the table name "sub_a.csv".
    String pathBasedName = StringUtils.replace(tablePath, File.separator, tableOptions.separatorReplacement);
    String tableName = StringUtils.replace(pathBasedName, "/", tableOptions.separatorReplacement);
    // Rows are pushed only when PathUtils.validate returns 0 for the relative path.
    boolean invalidName = PathUtils.validate(tablePath) != 0;
    if (!invalidName) {
      tableName = maybeNormalize(tableName, tableOptions.normalizeNames);
      emitTableOutput(context, uri, tableName, false);
      // The second, hidden row is named by withCsvExtension.
      emitTableOutput(context, uri, withCsvExtension(tableName), true);
    }
  }

  private void emitTableOutput(
      final RSBContext context, final String uri, final String tableName, final boolean hidden) throws RSBException {

    context.setOutput("BaseTableName", tableName);
    context.setOutput("TableName", tableName);
    // Schema and catalog names are re-read for each row from the connection stored in the context
    // under "connection".
    Connection db = (Connection) context.getObject("connection");
    context.setOutput("BaseSchemaName", db.getSchemaName());
    context.setOutput("BaseCatalogName", db.getCatalogName());

    context.setOutput("TableType", "TABLE");
    context.setOutput("IsHidden", StringUtils.formatBoolean(hidden));

    // the file's URI travels with the table entry
    context.setOutput("other:uri", uri);

    // Each call pushes one row from the outputs set just before it.
    context.pushItem();
  }

  private String maybeNormalize(final String name, final boolean normalize) {
    String tableName = name;
    if (normalize) {
      try {
        // A normalization failure is swallowed and the name is kept unnormalized.
        tableName = StringUtils.normalize(tableName);
      } catch (Exception ignored) {}
    }
    return tableName;
  }

  private boolean isDirectoryPath(final String path, final ConnectionType type) {
    if (type == ConnectionType.LOCAL_FILE) {
      return StringUtils.isDirectory(path);
    }
    if (path.endsWith("/")) {
      return true;
    }
    try {
      String base = new UrlParser(path).getPath();
      return !StringUtils.getFileName(base).contains(".");

    } catch (Exception e) {

      try {
        return !StringUtils.getFileName(path).contains(".");

      } catch (Exception ignored) {
        return false;
      }
    }
  }

  /**
   * A name with no extension gains ".csv", so "report" becomes "report.csv"; a name that has one
   * loses it through stripExtension.
   */
  private String withCsvExtension(final String name) {
    return StringUtils.getExtension(name).length() == 0
        ? name + ".csv"
        : stripExtension(name);
  }

  private String stripExtension(final String name) {
    final String extension = StringUtils.getExtension(name);
    // Removes as many characters from the end as getExtension returned.
    return name.substring(0, name.length() - extension.length());
  }
}
