/*
 * Implements the SQL DATEDIFF(datepart, start, end) function. It looks up the lower-cased datepart
 * name in a static alias table to get a unit code, then returns end.diff(start, unit) for that
 * code. A null start or end yields a null result. A null datepart, microsecond or nanosecond
 * parts, and unknown names all throw errors built by ErrorFactory.
 */
package SolriDor;

import java.util.Hashtable;

public class DateDiffFunction extends SqlFunction
{
  private static final int YEAR = 0;
  private static final int QUARTER = 1;
  private static final int MONTH = 2;
  private static final int DAY_OF_YEAR = 3;
  private static final int DAY = 4;
  private static final int WEEK = 5;
  private static final int WEEKDAY = 6;
  private static final int HOUR = 7;
  private static final int MINUTE = 8;
  private static final int SECOND = 9;
  private static final int MILLISECOND = 10;
  private static final int MICROSECOND = 11;
  private static final int NANOSECOND = 12;
  /**
   * Keys are lower-case and are matched after toLowerCase, so "YYYY" and "Yy" both resolve to
   * YEAR; several spellings share each code.
   */
  private static Hashtable DATE_PART_CODES = new Hashtable();

  static {
    DATE_PART_CODES.put("year", Integer.valueOf(YEAR));
    DATE_PART_CODES.put("yy", Integer.valueOf(YEAR));
    DATE_PART_CODES.put("yyyy", Integer.valueOf(YEAR));

    DATE_PART_CODES.put("quarter", Integer.valueOf(QUARTER));
    DATE_PART_CODES.put("qq", Integer.valueOf(QUARTER));
    DATE_PART_CODES.put("q", Integer.valueOf(QUARTER));

    DATE_PART_CODES.put("month", Integer.valueOf(MONTH));
    DATE_PART_CODES.put("mm", Integer.valueOf(MONTH));
    DATE_PART_CODES.put("m", Integer.valueOf(MONTH));

    DATE_PART_CODES.put("dayofyear", Integer.valueOf(DAY_OF_YEAR));
    DATE_PART_CODES.put("dy", Integer.valueOf(DAY_OF_YEAR));
    DATE_PART_CODES.put("y", Integer.valueOf(DAY_OF_YEAR));

    DATE_PART_CODES.put("day", Integer.valueOf(DAY));
    DATE_PART_CODES.put("dd", Integer.valueOf(DAY));
    DATE_PART_CODES.put("d", Integer.valueOf(DAY));

    DATE_PART_CODES.put("week", Integer.valueOf(WEEK));
    DATE_PART_CODES.put("wk", Integer.valueOf(WEEK));
    DATE_PART_CODES.put("ww", Integer.valueOf(WEEK));

    DATE_PART_CODES.put("weekday", Integer.valueOf(WEEKDAY));
    DATE_PART_CODES.put("dw", Integer.valueOf(WEEKDAY));

    DATE_PART_CODES.put("hour", Integer.valueOf(HOUR));
    DATE_PART_CODES.put("hh", Integer.valueOf(HOUR));

    DATE_PART_CODES.put("minute", Integer.valueOf(MINUTE));
    DATE_PART_CODES.put("mi", Integer.valueOf(MINUTE));
    DATE_PART_CODES.put("n", Integer.valueOf(MINUTE));

    DATE_PART_CODES.put("second", Integer.valueOf(SECOND));
    DATE_PART_CODES.put("ss", Integer.valueOf(SECOND));
    DATE_PART_CODES.put("s", Integer.valueOf(SECOND));

    DATE_PART_CODES.put("millisecond", Integer.valueOf(MILLISECOND));
    DATE_PART_CODES.put("ms", Integer.valueOf(MILLISECOND));

    DATE_PART_CODES.put("microsecond", Integer.valueOf(MICROSECOND));
    DATE_PART_CODES.put("mcs", Integer.valueOf(MICROSECOND));

    DATE_PART_CODES.put("nanosecond", Integer.valueOf(NANOSECOND));
    DATE_PART_CODES.put("ns", Integer.valueOf(NANOSECOND));
  }

  public DateDiffFunction()
  {
    super("DATEDIFF", -5, 3, 3);
  }

  @Override
  public Object evaluate(QueryConnection aConnection, Object[] zArgs)
    throws Exception
  {
    checkArguments(zArgs);
    // Null dates are checked before the datepart, so DATEDIFF(NULL, NULL, x) returns null instead
    // of raising the invalid first parameter error.
    if ((isNull(zArgs[1])) || (isNull(zArgs[2])))
    {
      return null;
    }

    // Both arguments are converted using a zero-valued DateTimeValue as the target type.
    DateTimeValue zStartDate = converter.convert(zArgs[1], new DateTimeValue(0L));
    DateTimeValue zEndDate = converter.convert(zArgs[2], new DateTimeValue(0L));

    if (isNull(zArgs[0])) {
      throw ErrorFactory.create("Function", ErrorFactory.translate("The first parameter of function [{0}] is invalid, please make sure the first parameter is quoted."), new Object[] { getName() });
    }

    String sDateParamType = converter.convert(zArgs[0], "").toLowerCase();

    // A name missing from the table keeps -1, which no case matches, so it reaches the invalid
    // date part error at the end.
    int nPartCode = -1;
    if (DATE_PART_CODES.containsKey(sDateParamType))
      nPartCode = ((Integer)DATE_PART_CODES.get(sDateParamType)).intValue();
    switch (nPartCode) {
    case YEAR:
      return zEndDate.diff(zStartDate, 8);
    case QUARTER:
      return zEndDate.diff(zStartDate, 7);
    case MONTH:
      return zEndDate.diff(zStartDate, 6);
    // The dayofyear, day and weekday parts all use unit 0, so they give the same result as a day
    // difference.
    case DAY_OF_YEAR:
      return zEndDate.diff(zStartDate, 0);
    case DAY:
      return zEndDate.diff(zStartDate, 0);
    case WEEK:
      return zEndDate.diff(zStartDate, 5);
    case WEEKDAY:
      return zEndDate.diff(zStartDate, 0);
    case HOUR:
      return zEndDate.diff(zStartDate, 1);
    case MINUTE:
      return zEndDate.diff(zStartDate, 2);
    case SECOND:
      return zEndDate.diff(zStartDate, 3);
    case MILLISECOND:
      return zEndDate.diff(zStartDate, 4);
    case MICROSECOND:
      // These parts are recognized names but always raise an error instead of computing a value.
      throw ErrorFactory.create("Function", ErrorFactory.translate("Microsecond is not yet supported."), new Object[0]);
    case NANOSECOND:
      throw ErrorFactory.create("Function", ErrorFactory.translate("Nanosecond is not yet supported."), new Object[0]);
    }

    // Reports the lower-cased name, so "Hours" is reported as "hours".
    throw ErrorFactory.create("Function", ErrorFactory.translateFormat("Invalid date part string [{0}],", new Object[] { sDateParamType }), new Object[0]);
  }
}
