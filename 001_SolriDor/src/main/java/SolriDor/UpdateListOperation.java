/*
 * Updates properties of a named list from the operation's inputs. A ListBuilder is configured from
 * the context, each non-empty input is applied with setListProperty in a fixed order, and the
 * builder's pending events are flushed to the context after each one. Success or failure is
 * reported through context outputs and one pushed item.
 */
package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class UpdateListOperation implements RSBOperation {

  /**
   * Null or empty inputs are left out, so only the properties the caller supplies are touched. The
   * first exception stops the remaining properties; ones already set are not undone here, and the
   * error is reported and written to the outputs instead of propagating.
   */
  public void exec(RSBContext context) throws RSBException {
    ListBuilder builder = new ListBuilder(this);
    ContextHelper.configure(context, builder);
    
    // The builder is switched to the platform HTTP client only after StringUtils has initialized
    // it from the context.
    if (StringUtils.usePlatformHttpClient()) {
      StringUtils.initPlatformHttpClient(context, null);
      builder.config("UsePlatformHTTPClient=true");
    }

    String listName = context.getInput("list");

    try {

      if (!StringUtils.isNullOrEmpty(context.getInput("allowmultiresponses"))) {
        builder.setListProperty(listName, "AllowMultiResponses", context.getInput("allowmultiresponses"));
        ContextHelper.flushEvents(context, builder);
      }

      if (!StringUtils.isNullOrEmpty(context.getInput("description"))) {
        builder.setListProperty(listName, "Description", context.getInput("description"));
        ContextHelper.flushEvents(context, builder);
      }

      if (!StringUtils.isNullOrEmpty(context.getInput("direction"))) {
        builder.setListProperty(listName, "Direction", context.getInput("direction"));
        ContextHelper.flushEvents(context, builder);
      }

      if (!StringUtils.isNullOrEmpty(context.getInput("enableassignedtoemail"))) {
        builder.setListProperty(listName, "EnableAssignedToEmail", context.getInput("enableassignedtoemail"));
        ContextHelper.flushEvents(context, builder);
      }
      
      if (!StringUtils.isNullOrEmpty(context.getInput("enableattachments"))) {
        builder.setListProperty(listName, "EnableAttachments", context.getInput("enableattachments"));
        ContextHelper.flushEvents(context, builder);
      }

      if (!StringUtils.isNullOrEmpty(context.getInput("enablemoderation"))) {
        builder.setListProperty(listName, "EnableModeration", context.getInput("enablemoderation"));
        ContextHelper.flushEvents(context, builder);
      }

      if (!StringUtils.isNullOrEmpty(context.getInput("enableversioning"))) {
        builder.setListProperty(listName, "EnableVersioning", context.getInput("enableversioning"));
        ContextHelper.flushEvents(context, builder);
      }

      if (!StringUtils.isNullOrEmpty(context.getInput("hidden"))) {
        builder.setListProperty(listName, "Hidden", context.getInput("hidden"));
        ContextHelper.flushEvents(context, builder);
      }

      if (!StringUtils.isNullOrEmpty(context.getInput("multipledatalist"))) {
        builder.setListProperty(listName, "MultipleDataList", context.getInput("multipledatalist"));
        ContextHelper.flushEvents(context, builder);
      }

      if (!StringUtils.isNullOrEmpty(context.getInput("ordered"))) {
        builder.setListProperty(listName, "Ordered", context.getInput("ordered"));
        ContextHelper.flushEvents(context, builder);
      }

      if (!StringUtils.isNullOrEmpty(context.getInput("showuser"))) {
        builder.setListProperty(listName, "ShowUser", context.getInput("showuser"));
        ContextHelper.flushEvents(context, builder);
      }
      
      // Title gets no flush of its own. The flush after the chain covers it, and that flush also
      // runs when no property input is given.
      if (!StringUtils.isNullOrEmpty(context.getInput("title"))) {
        builder.setListProperty(listName, "Title", context.getInput("title"));
      }

      ContextHelper.flushEvents(context, builder);
      context.setOutput("result", "success");

    } catch (Exception ex) {
      ContextHelper.reportError(context, builder, ex);
      ContextHelper.setErrorOutput(context, ex);
    }

    // One item is pushed either way: result=success, or the error code and message of the failed update.
    context.pushItem();
  }

  /**
   * Returns no descriptor text for this operation.
   */
  public String info() {
    return "";
  }

}
