/*
 * Reads each URI in a resolved list in turn through a ReadOperation iterator and pushes all of
 * their rows as one paged output stream. An AggregateState kept in the context's StateStore under
 * "AggregateIterator" holds the URI list, the current index, the live iterator and the counters,
 * so each exec call picks up where the last one stopped. Each call pushes at most pageSize rows,
 * tags each row with its URI and a running rows@next number, and checks the first row of every
 * file against the table's columns. A read failure ends that file, reports it and moves on to the
 * next URI. A short page triggers a follow-up AggregateOperation call, up to a retry limit.
 */
package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBIterator;
import belvomex.RSBOperation;

public class AggregateOperation extends BaseFileOperation implements RSBOperation {
   public static final String AGGREGATE_KEY_ATTR = "@AggregateKey";

   @Override
   public void exec(RSBContext context) throws RSBException {
      this.init(context);
      StateStore store = (StateStore)context.getObject("StateStore");
      // A null state means this is the first call for this aggregation, so the URIs are resolved
      // and the first iterator is started here.
      AggregateOperation.AggregateState state = (AggregateOperation.AggregateState)store.get("AggregateIterator");
      if(state == null) {
         this.reset();
         state = new AggregateOperation.AggregateState();
         state.uris = this.filterUris(UriResolver.resolve(context, this.config, store));
         // With no URIs, nothing is pushed and no state is stored, so a later call resolves the
         // URIs again.
         if(state.uris.length == 0) {
            return;
         }

         this.startIterator(state);
         store.put("AggregateIterator", state);
      }

      RSBIterator iterator = state.iterator;

      // While the current iterator has nothing left, it is restarted for the URI at state.index.
      // The index moves on only when that fresh iterator is empty as well, and it stops at
      // uris.length, so startIterator never reads past the array.
      while(!iterator.hasNext() && state.index < state.uris.length) {
         iterator = this.startIterator(state);
         if(!iterator.hasNext()) {
            ++state.index;
         }
      }

      // Every URI has been used and nothing is left, so the call returns without pushing anything.
      if(state.index >= state.uris.length && !iterator.hasNext()) {
         return;
      }

      // The output item is cleared before each row, so attributes from the previous row do not
      // carry over.
      while(iterator.hasNext() && state.rowCount < this.pageSize) {
         RSBItem outputItem = context.getOutputItem();
         outputItem.useVectorItem(true);
         outputItem.clearAttrs(null);

         RSBItem item;
         try {
            item = iterator.next();
            // startIterator sets started, so only the first row read from each file is checked
            // against the schema.
            if(state.started) {
               this.validateSchema(item);
               state.started = false;
            }
         } catch (Exception e) {
            // handleError ends the iterator, reports the URI and advances the index. Returning
            // here skips the rowCount reset at the end of exec.
            this.handleError(state, iterator, e);
            return;
         }

         for(String name : item.listAttrs()) {
            outputItem.setAttr(name, item.getAttr(name));
         }

         outputItem.setAttr("URI", state.uris[state.index]);
         // The counter is post-incremented and never reset in the state, so the first row of the
         // whole aggregation gets "0" and numbering continues across files and pages.
         outputItem.setAttr("rows@next", "" + state.rowsNext++);
         context.pushItem();
         ++state.rowCount;
      }

      // When a page comes up short, the operation calls itself again with the same config, and
      // that call resumes from the stored state. Once retries passes 100, the counter goes back to
      // 0 and no further call is made.
      if(state.rowCount < this.pageSize) {
         ++state.retries;
         if(state.retries > 100) {
            state.retries = 0;
         } else {
            context.call(new AggregateOperation(), this.config, forwardTo(context));
         }
      }

      // The counter is cleared so the next call can push a full page.
      state.rowCount = 0;
   }

   /**
    * Every column except URI must appear in the item's keys, and the item's key count must match
    * the columns. For example, with columns URI, A and B and item keys A, B, URI and rows@next,
    * the extra count is 2, 4 - 2 = 2, and that equals 3 - 1, so the row passes.
    */
   private void validateSchema(RSBItem item) throws RSBException {
      Column[] columns = TableUtils.getColumns(this.output, this.connection.getTableInfo().getTableName());
      for(Column column : columns) {
         String name = column.getName();
         if(!name.equals("URI") && !item.getKeyIndex().containsKey(name)) {
            throw ErrorFactory.create("500", "File does not match schema.", new Object[0]);
         }
      }

      // Attributes added by the aggregation itself are not part of the schema.
      int extra = 0;
      if(item.getKeyIndex().containsKey("URI")) {
         ++extra;
      }

      if(item.getKeyIndex().containsKey("rows@next")) {
         ++extra;
      }

      if(item.getKeyIndex().containsKey("_ResourceURI")) {
         ++extra;
      }

      if(item.getKeyIndex().containsKey("")) {
         ++extra;
      }

      // The 1 subtracted from the column count accounts for the URI column, which the file itself
      // does not supply.
      if(item.getKeyIndex().size() - extra != columns.length - 1) {
         throw ErrorFactory.create("500", "File does not match schema.", new Object[0]);
      }
   }

   private void handleError(AggregateOperation.AggregateState state, RSBIterator iterator, Exception error) throws RSBException {
      try {
         // A failure to end the iterator is ignored, so the read error is the one that gets
         // reported.
         iterator.end();
      } catch (Exception e) {
      }

      // This guard skips the report when the index has already run past the list.
      if(state.index < state.uris.length) {
         this.reportError(state.uris[state.index], ErrorMessages.getMessage(error));
      }

      ++state.index;
      if(state.index < state.uris.length) {
         this.startIterator(state);
         // The next file is started and a fresh operation is called on this.output, so rows keep
         // flowing after a bad file.
         this.output.call(new AggregateOperation(), this.config, forwardTo(this.output));
      }

   }

   private RSBIterator startIterator(AggregateOperation.AggregateState state) throws RSBException {
      this.config.setAttr("URI", state.uris[state.index]);
      this.config.setAttr("BASEURI", state.uris[state.index]);
      this.config.setAttr("@AggregateKey", state.index + "");
      this.config.setAttr("includeresourcecolumns", "true");
      state.iterator = this.output.iterate(new ReadOperation(), this.config);
      state.iterator.setOverflowPolicy(1);
      state.started = true;
      return state.iterator;
   }

   @Override
   public String info() {
      return null;
   }

   /**
    * This is the per-aggregation state that lives in the StateStore between exec calls. Its
    * dispose method ends the current iterator.
    */
   public class AggregateState implements Disposable {
      public int rowCount = 0;
      public RSBIterator iterator;
      public int index = 0;
      public int retries = 0;
      public int rowsNext = 0;
      public String[] uris;
      public boolean started;

      @Override
      public void dispose() throws Exception {
         this.iterator.end();
      }
   }
}
