/*
 * Formatter that adds a signed integer to one part of a date and returns the result. formatValues
 * takes 3 or 4 parameters: date part name, number, date, and an optional output format. It parses
 * the number, then the date, then maps the part name through a case-insensitive alias table to a
 * code, which a switch turns into a year, month, day, hour, minute, second or millisecond
 * addition. Microsecond, nanosecond and unknown parts raise errors.
 */
package SolriDor;

import java.util.Hashtable;

import belvomex.RSBException;
import belvomex.RSBFormatter;

/**
 * DATEADD formatter: adds a number to the given part of a date.
 */
public class DateAddFormatter2 extends BaseFormatter implements RSBFormatter {
    /**
     * Codes used only as values in PART_CODES and as switch cases in formatValues.
     */
    private static final int PART_YEAR = 0;
    private static final int PART_QUARTER = 1;
    private static final int PART_MONTH = 2;
    private static final int PART_DAY_OF_YEAR = 3;
    private static final int PART_DAY = 4;
    private static final int PART_WEEK = 5;
    private static final int PART_WEEKDAY = 6;
    private static final int PART_HOUR = 7;
    private static final int PART_MINUTE = 8;
    private static final int PART_SECOND = 9;
    private static final int PART_MILLISECOND = 10;
    private static final int PART_MICROSECOND = 11;
    private static final int PART_NANOSECOND = 12;

    /**
     * Maps each lower-case part name or alias to its code; lookups lower-case the input first, so
     * "YYYY" finds "yyyy".
     */
    private static Hashtable PART_CODES = new Hashtable();

    static {
        PART_CODES.put("year", new Integer(PART_YEAR));
        PART_CODES.put("yy", new Integer(PART_YEAR));
        PART_CODES.put("yyyy", new Integer(PART_YEAR));

        PART_CODES.put("quarter", new Integer(PART_QUARTER));
        PART_CODES.put("qq", new Integer(PART_QUARTER));
        PART_CODES.put("q", new Integer(PART_QUARTER));

        PART_CODES.put("month", new Integer(PART_MONTH));
        PART_CODES.put("mm", new Integer(PART_MONTH));
        PART_CODES.put("m", new Integer(PART_MONTH));

        PART_CODES.put("dayofyear", new Integer(PART_DAY_OF_YEAR));
        PART_CODES.put("dy", new Integer(PART_DAY_OF_YEAR));
        PART_CODES.put("y", new Integer(PART_DAY_OF_YEAR));

        PART_CODES.put("day", new Integer(PART_DAY));
        PART_CODES.put("dd", new Integer(PART_DAY));
        PART_CODES.put("d", new Integer(PART_DAY));

        PART_CODES.put("week", new Integer(PART_WEEK));
        PART_CODES.put("wk", new Integer(PART_WEEK));
        PART_CODES.put("ww", new Integer(PART_WEEK));

        PART_CODES.put("weekday", new Integer(PART_WEEKDAY));
        PART_CODES.put("dw", new Integer(PART_WEEKDAY));

        PART_CODES.put("hour", new Integer(PART_HOUR));
        PART_CODES.put("hh", new Integer(PART_HOUR));

        PART_CODES.put("minute", new Integer(PART_MINUTE));
        PART_CODES.put("mi", new Integer(PART_MINUTE));
        PART_CODES.put("n", new Integer(PART_MINUTE));

        PART_CODES.put("second", new Integer(PART_SECOND));
        PART_CODES.put("ss", new Integer(PART_SECOND));
        PART_CODES.put("s", new Integer(PART_SECOND));

        PART_CODES.put("millisecond", new Integer(PART_MILLISECOND));
        PART_CODES.put("ms", new Integer(PART_MILLISECOND));

        PART_CODES.put("microsecond", new Integer(PART_MICROSECOND));
        PART_CODES.put("mcs", new Integer(PART_MICROSECOND));

        PART_CODES.put("nanosecond", new Integer(PART_NANOSECOND));
        PART_CODES.put("ns", new Integer(PART_NANOSECOND));
    }

    public DateAddFormatter2() {
    }

    /**
     * Returns the info for this formatter
     */
    @Override
    public String info() {
        // Describes the formatter's syntax, parameters and output for callers.
        return "<rsb:info title='DATEADD (datepart , integer_number , date [, dateformat])' desc='Returns the datetime value that results from adding the specified number (a signed integer) to the specified date part of the date.'><ns prefix=SqlDate         name=http://www.belvomex.com/formatters/string /><input name='datepart' desc='The part of the date to add the specified number to. The valid values and abbreviations are year (yy, yyyy), quarter (qq, q), month (mm, m), dayofyear (dy, y), day (dd, d), week (wk, ww), weekday (dw), hour (hh), minute (mi, n), second (ss, s), and millisecond (ms).' req=true/><input name='number' desc='The number to be added.' req=true/><input name='date' desc='The expression of the datetime data type.' /><input name='dateformat' desc='The optional output date format.' /><output desc='The new date.' xs:type='date'/></rsb:info>";
    }

    /**
     * Formats the string using the given parameters
     */
    @Override
    public String formatValues(String[] parameters) throws RSBException {

        // Anything outside 3 to 4 parameters is rejected before any parsing.
        if (parameters.length < 3) {
            throw ErrorFactory.create(StringUtils.getFormatterName(this), "You must set one parameter.", new Object[0]);
        } else if (parameters.length > 4) {
            throw ErrorFactory.create(StringUtils.getFormatterName(this), "You must set one parameter.", new Object[0]);
        }

        // retrieve the number to add.
        int number = 0;
        // Integer.parseInt rejects decimals and values outside int range, so "1.5" raises the
        // integer error.
        try {
            number = Integer.parseInt(parameters[1]);
        } catch (Exception pe) {
            throw ErrorFactory.create(StringUtils.getFormatterName(this), "You must provide an integer. Provided [{0}].", new Object[]{parameters[1]});
        }

        DateTimeValue dateTime = null;
        // The date is parsed before the part name is checked, so a bad date is reported even when
        // the part name is also bad.
        try {
            dateTime = DateTimeValue.parse(parameters[2]);
        } catch (Exception pe) {
            throw ErrorFactory.create(StringUtils.getFormatterName(this), "The value is not a valid datetime. Provided [{0}].", new Object[]{parameters[2]});
        }

        String dateFormat = null;
        if (parameters.length > 3) {
            dateFormat = parameters[3];
        }

        // A null part name becomes "", which is not in the table and ends in the invalid date part
        // error.
        String datePart = parameters[0] == null ? "" : parameters[0].toLowerCase();
        int dateCode = -1;
        if (PART_CODES.containsKey(datePart)) {
            dateCode = ((Integer) PART_CODES.get(datePart)).intValue();
        }

        // Quarters add 3 months each and weeks 7 days each, so "q" with 2 adds 6 months;
        // dayofyear, day and weekday all add whole days.
        switch (dateCode) {
            case PART_YEAR:
                dateTime.addYears(number);
                break;
            case PART_QUARTER:
                dateTime.addMonths(3 * number);
                break;
            case PART_MONTH:
                dateTime.addMonths(number);
                break;
            case PART_DAY_OF_YEAR:
                dateTime.addDays(number);
                break;
            case PART_DAY:
                dateTime.addDays(number);
                break;
            case PART_WEEK:
                dateTime.addDays(7 * number);
                break;
            case PART_WEEKDAY:
                dateTime.addDays(number);
                break;
            case PART_HOUR:
                dateTime.addHours(number);
                break;
            case PART_MINUTE:
                dateTime.addMinutes(number);
                break;
            case PART_SECOND:
                dateTime.addSeconds(number);
                break;
            case PART_MILLISECOND:
                dateTime.addMilliseconds(number);
                break;
            case PART_MICROSECOND:
                throw ErrorFactory.create("dateadd", "Microsecond is not yet supported.", new Object[0]);
            case PART_NANOSECOND:
                throw ErrorFactory.create("dateadd", "Nanosecond is not yet supported.", new Object[0]);
            default: {
                throw ErrorFactory.create("dateadd", "Invalid date part string [{0}].", new Object[]{datePart});
            }
        }

        // Without a fourth parameter the date's own toString form is returned.
        if (dateFormat == null) {
            return dateTime.toString();
        } else {
            return dateTime.format(dateFormat);
        }

    }

}
