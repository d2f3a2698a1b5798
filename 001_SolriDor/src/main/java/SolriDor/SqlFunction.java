/*
 * Base for scalar SQL functions: a subclass supplies evaluate(), calls checkArguments() to enforce
 * the argument range fixed at construction, and uses the shared Converter to read arguments as
 * dates or text with a default.
 */
package SolriDor;

import belvomex.RSBException;

/** A scalar SQL function: its name, its result type (java.sql.Types) and how many arguments it takes. */
public abstract class SqlFunction
{
  private final String name;
  final int resultType;
  private final int minArgs;
  private final int maxArgs;
  protected final Converter converter = new Converter();

  protected SqlFunction(String name, int resultType, int minArgs, int maxArgs)
  {
    this.name = name;
    this.resultType = resultType;
    this.minArgs = minArgs;
    this.maxArgs = maxArgs;
  }

  public String getName()
  {
    return name;
  }

  public abstract Object evaluate(QueryConnection connection, Object[] args) throws Exception;

  protected void checkArguments(Object[] args) throws RSBException
  {
    // A null argument array counts as zero arguments; for a function taking 1 to 2 arguments, a
    // call with 3 fails with a message naming both bounds and the count.
    int count = args == null ? 0 : args.length;
    if (count < minArgs || count > maxArgs)
      throw ErrorFactory.create("Function", ErrorFactory.translate("The function [{0}] takes {1} to {2} arguments but was given {3}."), name, minArgs, maxArgs, count);
  }

  protected boolean isNull(Object value)
  {
    return value == null;
  }

  /** Reads an argument as the type of the default, which it returns for null. */
  protected static class Converter
  {
    @SuppressWarnings("unchecked")
    public <T> T convert(Object value, T dflt) throws RSBException
    {
      // The default also sets the target type: a DateTimeValue default yields dates, a String
      // default yields text, and a default of any other type throws.
      if (value == null)
        return dflt;
      if (dflt instanceof DateTimeValue) {
        if (value instanceof DateTimeValue)
          return (T) value;
        try {
          // Values that are not dates already are parsed from their string form; a parse failure
          // becomes an RSBException naming the value.
          return (T) DateTimeValue.parse(value.toString());
        } catch (IllegalArgumentException e) {
          throw ErrorFactory.create("Function", ErrorFactory.translate("The value [{0}] is not a valid date."), value);
        }
      }
      if (dflt instanceof String)
        return (T) value.toString();
      throw new IllegalArgumentException("No conversion to " + dflt.getClass().getSimpleName() + ".");
    }
  }
}
