package SolriDor;

import java.math.BigDecimal;
import java.sql.Types;

/** Turns values into text and text into values of a java.sql.Types type. */
public class ValueConverter {
	/** Dates as ISO text, everything else by toString; null stays null. */
	public String convertToString(Object value) {
		if (value == null)
			return null;
		if (value instanceof java.util.Date)
			return new DateTimeValue(((java.util.Date) value).getTime()).format(null);
		if (value instanceof DateTimeValue)
			return ((DateTimeValue) value).format(null);
		return value.toString();
	}

	/** Types not listed stay text. The last argument is not used by the conversions here. */
	public Object convertFromString(String text, int type, int scale) throws Exception {
		if (text == null)
			return null;
		switch (type) {
		case Types.BIT:
		case Types.BOOLEAN:
			return Boolean.valueOf(text.equals("1") || text.equalsIgnoreCase("true"));
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return Integer.valueOf(text.trim());
		case Types.BIGINT:
			return Long.valueOf(text.trim());
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return Double.valueOf(text.trim());
		case Types.NUMERIC:
		case Types.DECIMAL:
			return new BigDecimal(text.trim());
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return DateTimeValue.parse(text);
		default:
			return text;
		}
	}
}
