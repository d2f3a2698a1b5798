/*
 * Wraps an ItemWriter together with a base column set, and passes items, bulk vectors and flushes
 * straight to the writer.
 */
package SolriDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import belvomex.RSBItem;

public class ItemBatch {
   ItemWriter target;
   Column[] columns;

   public ItemBatch(ItemWriter target, Column[] columns) {
      this.target = target;
      this.columns = columns;
   }

   public void addColumns(Column[] extra) {
      // The list built here holds the base columns followed by the extra ones, and the writer gets
      // that list. this.columns itself is not changed, so repeated calls do not accumulate
      // columns.
      List list = new ArrayList(this.columns.length + extra.length);

      for(int i = 0; i < this.columns.length; ++i) {
         list.add(this.columns[i]);
      }

      for(int i = 0; i < extra.length; ++i) {
         list.add(extra[i]);
      }

      this.target.setColumns(list);
   }

   public void addItem(RSBItem item) {
      this.target.addItem(item);
   }

   public void flush() {
      this.target.flush();
   }

   public void addAll(Vector items) throws Exception {
      this.target.addAll(items);
   }
}
