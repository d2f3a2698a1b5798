package SolriDor;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/** The typed value of a literal node: its kind and its text, read in the given locale. */
public class SchemaInfo implements Cloneable {
    private final ValueType type;
    private final String text;
    private final Locale locale;

    public SchemaInfo(ValueType type, String text) {
        this(type, text, null);
    }

    public SchemaInfo(ValueType type, String text, Locale locale) {
        this.type = type;
        this.text = text;
        this.locale = locale;
    }

    public static SchemaInfo empty() {
        return new SchemaInfo(ValueType.UNKNOWN, null);
    }

    public static SchemaInfo defaultFormat() {
        return new SchemaInfo(ValueType.STRING, null);
    }

    public static SchemaInfo hexFormat() {
        return new SchemaInfo(ValueType.BINARY, null);
    }

    public static SchemaInfo shortFormat() {
        return new SchemaInfo(ValueType.NUMBER, null);
    }

    /** The text read as its kind: a number, a boolean, or the text itself. */
    public Object getValue() {
        if (text == null || type == ValueType.NULL)
            return null;
        if (type == ValueType.BOOLEAN)
            return Boolean.valueOf(text);
        if (type == ValueType.NUMBER) {
            if (locale == null)
                return new BigDecimal(text);
            try {
                return new BigDecimal(NumberFormat.getInstance(locale).parse(text).toString());
            } catch (ParseException e) {
                throw new NumberFormatException(text);
            }
        }
        return text;
    }

    public String getText(String def) {
        return text == null ? def : text;
    }

    /** Length of the text, -1 without one. */
    public int getSize() {
        return text == null ? -1 : text.length();
    }

    @Override
    public Object clone() {
        return new SchemaInfo(type, text, locale);
    }
}
