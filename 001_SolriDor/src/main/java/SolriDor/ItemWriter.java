package SolriDor;

import java.util.List;
import java.util.Vector;

import belvomex.RSBItem;

/** A writer of rows in batches: the columns, then the items, flushed at the end. */
public interface ItemWriter {
   void setColumns(List columns);

   void addItem(RSBItem item);

   void flush();

   void addAll(Vector items) throws Exception;
}
