package SolriDor;

/**
 * Renames TRUNCATE calls to TRUNC and keeps the arguments, plus the alias when there is one.
 */
final class TruncateRewriter implements FunctionRewriter {
   private static final String TRUNCATE_NAME = "TRUNCATE";

   @Override
   public BaseValue rewrite(AbstractNamedElement element) throws Exception {
      FunctionExpression function = (FunctionExpression)element;
      if(function.hasAlias()) {
         return new FunctionExpression("TRUNC", function.getAlias(), function.getArguments());
      }

      return new FunctionExpression("TRUNC", function.getArguments());
   }

   @Override
   public boolean matches(AbstractNamedElement element) {
      return !(element instanceof FunctionExpression)?false:Utils.textEquals("TRUNCATE", ((FunctionExpression)element).getName());
   }
}
