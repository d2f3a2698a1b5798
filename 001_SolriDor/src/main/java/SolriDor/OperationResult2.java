/*
 * Mutable outcome holder that defaults to failure, a null value and message, and state NONE.
 */
package SolriDor;

public class OperationResult2 {
   public boolean success = false;
   public Object value = null;
   public ComparisonOperator state = ComparisonOperator.NONE;
   public String message = null;
}
