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
  private static Hashtable DATE_PART_CODES = new Hashtable();

  static {
    DATE_PART_CODES.put("year", Integer.valueOf(0));
    DATE_PART_CODES.put("yy", Integer.valueOf(0));
    DATE_PART_CODES.put("yyyy", Integer.valueOf(0));

    DATE_PART_CODES.put("quarter", Integer.valueOf(1));
    DATE_PART_CODES.put("qq", Integer.valueOf(1));
    DATE_PART_CODES.put("q", Integer.valueOf(1));

    DATE_PART_CODES.put("month", Integer.valueOf(2));
    DATE_PART_CODES.put("mm", Integer.valueOf(2));
    DATE_PART_CODES.put("m", Integer.valueOf(2));

    DATE_PART_CODES.put("dayofyear", Integer.valueOf(3));
    DATE_PART_CODES.put("dy", Integer.valueOf(3));
    DATE_PART_CODES.put("y", Integer.valueOf(3));

    DATE_PART_CODES.put("day", Integer.valueOf(4));
    DATE_PART_CODES.put("dd", Integer.valueOf(4));
    DATE_PART_CODES.put("d", Integer.valueOf(4));

    DATE_PART_CODES.put("week", Integer.valueOf(5));
    DATE_PART_CODES.put("wk", Integer.valueOf(5));
    DATE_PART_CODES.put("ww", Integer.valueOf(5));

    DATE_PART_CODES.put("weekday", Integer.valueOf(6));
    DATE_PART_CODES.put("dw", Integer.valueOf(6));

    DATE_PART_CODES.put("hour", Integer.valueOf(7));
    DATE_PART_CODES.put("hh", Integer.valueOf(7));

    DATE_PART_CODES.put("minute", Integer.valueOf(8));
    DATE_PART_CODES.put("mi", Integer.valueOf(8));
    DATE_PART_CODES.put("n", Integer.valueOf(8));

    DATE_PART_CODES.put("second", Integer.valueOf(9));
    DATE_PART_CODES.put("ss", Integer.valueOf(9));
    DATE_PART_CODES.put("s", Integer.valueOf(9));

    DATE_PART_CODES.put("millisecond", Integer.valueOf(10));
    DATE_PART_CODES.put("ms", Integer.valueOf(10));

    DATE_PART_CODES.put("microsecond", Integer.valueOf(11));
    DATE_PART_CODES.put("mcs", Integer.valueOf(11));

    DATE_PART_CODES.put("nanosecond", Integer.valueOf(12));
    DATE_PART_CODES.put("ns", Integer.valueOf(12));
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
    // Null dates return null before the part name is checked, so a null part name with a null date
    // gives null, not an error.
    if ((isNull(zArgs[1])) || (isNull(zArgs[2])))
    {
      return null;
    }

    // Dates are converted before the part name is validated, so a conversion failure is reported
    // ahead of an invalid part name.
    DateTimeValue zStartDate = converter.convert(zArgs[1], new DateTimeValue(0L));
    DateTimeValue zEndDate = converter.convert(zArgs[2], new DateTimeValue(0L));

    if (isNull(zArgs[0])) {
      throw ErrorFactory.create("Function", ErrorFactory.translate("The first parameter of function [{0}] is invalid, please make sure the first parameter is quoted."), new Object[] { getName() });
    }

    // Lookup is case-insensitive because every key is lowercase. Note that "m" is month, "mi" and
    // "n" are minute, and "y" is day of year.
    String sDateParamType = converter.convert(zArgs[0], "").toLowerCase();

    int nPartCode = -1;
    if (DATE_PART_CODES.containsKey(sDateParamType))
      nPartCode = ((Integer)DATE_PART_CODES.get(sDateParamType)).intValue();
    // The unit codes passed to diff differ from the part codes. Day of year, day and weekday all
    // pass unit 0 and return the same value.
    switch (nPartCode) {
    case 0:
      return zEndDate.diff(zStartDate, 8);
    case 1:
      return zEndDate.diff(zStartDate, 7);
    case 2:
      return zEndDate.diff(zStartDate, 6);
    case 3:
      return zEndDate.diff(zStartDate, 0);
    case 4:
      return zEndDate.diff(zStartDate, 0);
    case 5:
      return zEndDate.diff(zStartDate, 5);
    case 6:
      return zEndDate.diff(zStartDate, 0);
    case 7:
      return zEndDate.diff(zStartDate, 1);
    case 8:
      return zEndDate.diff(zStartDate, 2);
    case 9:
      return zEndDate.diff(zStartDate, 3);
    case 10:
      return zEndDate.diff(zStartDate, 4);
    case 11:
      throw ErrorFactory.create("Function", ErrorFactory.translate("Microsecond is not yet supported."), new Object[0]);
    case 12:
      throw ErrorFactory.create("Function", ErrorFactory.translate("Nanosecond is not yet supported."), new Object[0]);
    }

    // An unknown part name reaches this line because nPartCode stays -1.
    throw ErrorFactory.create("Function", ErrorFactory.translateFormat("Invalid date part string [{0}],", new Object[] { sDateParamType }), new Object[0]);
  }
}
