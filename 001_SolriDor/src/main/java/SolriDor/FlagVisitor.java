/*
 * Walks a SqlStatement and notes whether it uses a nested table source, a filter that is a
 * VisitableNode, or a CompoundFilter. The flags are only ever set and never cleared, so one
 * visitor collects results across everything it visits.
 */
package SolriDor;

import belvomex.RSBException;

class FlagVisitor implements Visitor {
   private boolean hasVisitableNode = false;
   private boolean hasCompoundFilter = false;
   private boolean hasNestedTable = false;

   @Override
   public void visit(SqlStatement query) throws RSBException {
      if(query != null) {
         if(query.hasSource()) {
            try {
               // accept dispatches back into this visitor, and that is how a nested TableNode
               // source reaches visit(Context). Any exception it throws is wrapped in an
               // RSBException.
               query.getSource().accept(this);
            } catch (Exception e) {
               throw new RSBException(null, null, e);
            }
         }

         if(query.hasFilter()) {
            // Only the top filter object is checked, because visit(Filter) does not descend into
            // child filters.
            this.visit(query.getFilter());
         }

         UnionClause union;
         // Each union's query is visited, and that visit walks its own unions as well. The loop
         // then moves to the same query, so later queries may be visited more than once, which
         // only sets flags again.
         for(; query.hasUnion(); query = union.getQuery()) {
            union = query.getUnion();
            this.visit(union.getQuery());
         }

      }
   }

   @Override
   public void visit(Context node) throws RSBException {
      if(node instanceof TableNode && ((TableNode)node).isNested()) {
         this.hasNestedTable = true;
      }

   }

   @Override
   public void visit(AbstractNamedElement element) throws RSBException {
   }

   @Override
   public void visit(Filter filter) throws RSBException {
      if(filter instanceof VisitableNode) {
         this.hasVisitableNode = true;
      }

      if(filter instanceof CompoundFilter) {
         this.hasCompoundFilter = true;
      }

   }

   public boolean usesVisitableNode() {
      return this.hasVisitableNode;
   }

   public boolean usesCompoundFilter() {
      return this.hasCompoundFilter;
   }

   public boolean usesNestedTable() {
      return this.hasNestedTable;
   }
}
