/*
 * Rewrites calls to a function named TRUNCATE, matched ignoring case, into TRUNC calls with the
 * same arguments.
 */
package SolriDor;

final class TruncateRewriter implements ExpressionTransform {
   private static final String TRUNCATE_NAME = "TRUNCATE";

   @Override
   public BaseValue transform(AbstractNamedElement element) throws Exception {
      FunctionCall function = (FunctionCall)element;
      // A labelled call keeps its label on the new TRUNC call.
      if(function.hasLabel()) {
         return new FunctionCall("TRUNC", function.getLabel(), function.getArguments());
      }

      return new FunctionCall("TRUNC", function.getArguments());
   }

   @Override
   public boolean matches(AbstractNamedElement element) {
      // Only function calls can match. transform casts without checking, so it relies on matches
      // having accepted the element first.
      return !(element instanceof FunctionCall)?false:StringUtils.equalsIgnoreCase("TRUNCATE", element.getName());
   }
}
