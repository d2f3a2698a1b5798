/*
 * Holds one instant together with the zone it is shown in, as a ZonedDateTime that the add methods
 * replace in place. Values come from epoch milliseconds, calendar fields, Windows file-time ticks
 * or parsed text. parse uses a .NET-style pattern when given, or else tries each AUTO formatter in
 * turn; fromParsed then fills a missing time with midnight and a missing zone with the JVM default
 * zone. Formatting first moves the value to the zone asked for, then turns .NET patterns into
 * java.time ones through toFormatter. compareTo uses instants only, while diff counts calendar
 * units in this value's zone.
 */
package SolriDor;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date and time in a time zone. Patterns follow the .NET conventions: the standard one-letter
 * specifiers (d, D, f, F, g, G, r/R, s, t, T), "file" for a Windows file time, and custom patterns
 * such as MM/dd/yy, HH:mm:ss.fff or zzz. A null pattern gives ISO-8601.
 */
public class DateTimeValue {
    /** Milliseconds from 1601-01-01 (the file time epoch) to 1970-01-01. */
    private static final long FILE_TIME_EPOCH_MS = 11644473600000L;

    /**
     * Takes an ISO date alone or followed by a time. The 'T' and the space before the time are
     * each optional, so "yyyy-MM-ddTHH:mm", "yyyy-MM-dd HH:mm" and even "yyyy-MM-ddHH:mm" all
     * match. Seconds are optional, with up to nine fraction digits, and the text may end with an
     * offset such as +02:00 or +0200. Case-insensitive parsing lets 't' stand for 'T'.
     */
    private static final DateTimeFormatter AUTO_ISO = new DateTimeFormatterBuilder().parseCaseInsensitive()
        .append(DateTimeFormatter.ISO_LOCAL_DATE)
        .optionalStart().optionalStart().appendLiteral('T').optionalEnd().optionalStart().appendLiteral(' ').optionalEnd()
        .appendPattern("HH:mm[:ss]").optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
        .optionalEnd().appendPattern("[XXX][XX]").toFormatter(Locale.US);

    /**
     * parse(s) tries these in this order, and the first that parses the whole trimmed text wins.
     * The last form takes US month-first dates, with one- or two-digit fields and an optional
     * 24-hour time.
     */
    private static final DateTimeFormatter[] AUTO = {
        AUTO_ISO, DateTimeFormatter.RFC_1123_DATE_TIME,
        DateTimeFormatter.ofPattern("M/d/uuuu[ H:mm[:ss]]", Locale.US)
    };

    /**
     * Each add method replaces this value. Its zone is the one format(String) and toString print
     * in.
     */
    private ZonedDateTime value;

    public DateTimeValue() {
        this(System.currentTimeMillis());
    }

    public DateTimeValue(long epochMs) {
        // Uses the JVM default zone as it is at construction; a later change of the default does
        // not move this value.
        value = Instant.ofEpochMilli(epochMs).atZone(localZone().toZoneId());
    }

    public DateTimeValue(int year, int month, int day, int hour, int minute, int second) {
        // ZonedDateTime.of resolves a local time that falls in a daylight-saving gap by moving it
        // forward, and one in an overlap by taking the earlier offset.
        value = ZonedDateTime.of(year, month, day, hour, minute, second, 0, localZone().toZoneId());
    }

    private DateTimeValue(ZonedDateTime value) {
        this.value = value;
    }

    public static DateTimeValue now() {
        return new DateTimeValue();
    }

    public static DateTimeValue fromMillis(long epochMs, boolean utc) {
        return new DateTimeValue(Instant.ofEpochMilli(epochMs).atZone(utc ? ZoneOffset.UTC : localZone().toZoneId()));
    }

    /** A Windows file time: 100-nanosecond ticks since 1601-01-01 UTC, shown in the given zone. */
    static DateTimeValue fromFileTime(long ticks, TimeZone zone) {
        // floorDiv and floorMod split the ticks into whole milliseconds and a remainder of 0 to
        // 9999, even for negative ticks. The remainder times 100 restores the sub-millisecond
        // nanoseconds. For example, -1 tick gives -1 ms plus 999,900 ns, which is 100 ns before
        // the file-time epoch; 10,005 ticks give 1 ms plus 500 ns after it.
        Instant at = Instant.ofEpochMilli(Math.floorDiv(ticks, 10000L) - FILE_TIME_EPOCH_MS).plusNanos(Math.floorMod(ticks, 10000L) * 100);
        return new DateTimeValue(at.atZone(zone.toZoneId()));
    }

    public static TimeZone localZone() {
        return TimeZone.getDefault();
    }

    public static DateTimeValue parse(String s) {
        return parse(s, null);
    }

    /** Parses with a .NET-style pattern, or detects ISO-8601, RFC 1123 and M/d/yyyy when the pattern is null. */
    public static DateTimeValue parse(String s, String format) {
        if (s == null)
            throw new IllegalArgumentException("The value is not a valid datetime: null.");
        // With a pattern, only that formatter is tried and its exception reaches the caller
        // unchanged.
        if (format != null)
            return fromParsed(toFormatter(format).parse(s.trim()));
        for (DateTimeFormatter f : AUTO) {
            // Any RuntimeException moves on to the next form. That includes a parse failure, and
            // also a failure in fromParsed when a form yields no date.
            try {
                return fromParsed(f.parse(s.trim()));
            } catch (RuntimeException e) {
                // try the next form
            }
        }
        throw new IllegalArgumentException("The value is not a valid datetime: " + s + ".");
    }

    private static DateTimeValue fromParsed(TemporalAccessor t) {
        LocalDate date = t.query(TemporalQueries.localDate());
        LocalTime time = t.query(TemporalQueries.localTime());
        // This query returns either a region or a plain offset. An offset read by XXX, or an RFC
        // 1123 zone, is kept, so the value prints with the offset it was read with.
        ZoneId zone = t.query(TemporalQueries.zone());
        LocalDateTime local = LocalDateTime.of(date, time == null ? LocalTime.MIDNIGHT : time);
        return new DateTimeValue(local.atZone(zone == null ? localZone().toZoneId() : zone));
    }

    public void addYears(int n) { value = value.plusYears(n); }

    public void addMonths(int n) { value = value.plusMonths(n); }

    public void addDays(int n) { value = value.plusDays(n); }

    public void addHours(int n) { value = value.plusHours(n); }

    public void addMinutes(int n) { value = value.plusMinutes(n); }

    public void addSeconds(int n) { value = value.plusSeconds(n); }

    public void addMilliseconds(int n) { value = value.plus(n, ChronoUnit.MILLIS); }

    public int getYear() { return value.getYear(); }

    public int getMonth() { return value.getMonthValue(); }

    public int getDay() { return value.getDayOfMonth(); }

    public long getTime() { return value.toInstant().toEpochMilli(); }

    public int compareTo(DateTimeValue other) {
        // Only the instants are compared, so the same moment in two zones gives 0. signum folds
        // Instant.compareTo into -1, 0 or 1.
        return Integer.signum(value.toInstant().compareTo(other.value.toInstant()));
    }

    /**
     * This date less the other, in whole units: 0 day, 1 hour, 2 minute, 3 second, 4 millisecond,
     * 5 week, 6 month, 7 quarter, 8 year. Any other unit is rejected.
     */
    public long diff(DateTimeValue other, int unit) {
        // Moving the other value into this zone makes month and day units count in one zone.
        // between truncates toward zero, so a value 47 hours after other gives 1 day, and an
        // earlier value gives a negative count.
        ZonedDateTime from = other.value.withZoneSameInstant(value.getZone());
        switch (unit) {
            case 0: return ChronoUnit.DAYS.between(from, value);
            case 1: return ChronoUnit.HOURS.between(from, value);
            case 2: return ChronoUnit.MINUTES.between(from, value);
            case 3: return ChronoUnit.SECONDS.between(from, value);
            case 4: return ChronoUnit.MILLIS.between(from, value);
            case 5: return ChronoUnit.WEEKS.between(from, value);
            case 6: return ChronoUnit.MONTHS.between(from, value);
            // Quarters are whole months divided by three with integer division, so 5 months give 1
            // and -5 months give -1.
            case 7: return ChronoUnit.MONTHS.between(from, value) / 3;
            case 8: return ChronoUnit.YEARS.between(from, value);
            default: throw new IllegalArgumentException("Invalid interval unit [" + unit + "].");
        }
    }

    public String format(String format) {
        return format(format, value);
    }

    public String format(String format, TimeZone zone) {
        return format(format, value.withZoneSameInstant(zone.toZoneId()));
    }

    public String format(String format, boolean utc) {
        return format(format, value.withZoneSameInstant(utc ? ZoneOffset.UTC : localZone().toZoneId()));
    }

    private static String format(String format, ZonedDateTime v) {
        if (format == null)
            return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(v);
        if (format.equals("file")) {
            Instant at = v.toInstant();
            // This is the inverse of fromFileTime. Epoch seconds become milliseconds, are shifted
            // to the file-time epoch and multiplied by 10,000 ticks per millisecond; the
            // nanoseconds are then added in 100 ns ticks. A value at the Unix epoch yields
            // FILE_TIME_EPOCH_MS times 10,000.
            return String.valueOf((at.getEpochSecond() * 1000L + FILE_TIME_EPOCH_MS) * 10000L + at.getNano() / 100);
        }
        if (format.equals("r") || format.equals("R"))
            v = v.withZoneSameInstant(ZoneOffset.UTC);
        return toFormatter(format).format(v);
    }

    public String toString() {
        return format(null);
    }

    /** Expands a standard specifier, then turns the .NET pattern letters into java.time ones; other letters are literal. */
    private static DateTimeFormatter toFormatter(String format) {
        // Only a pattern that is a single one of these letters is a standard specifier. The same
        // letter inside a longer pattern is a custom letter: "d" alone is a short date, but the d
        // in "d/M" is the day.
        switch (format) {
            case "d": format = "MM/dd/yyyy"; break;
            case "D": format = "dddd, dd MMMM yyyy"; break;
            case "f": format = "dddd, dd MMMM yyyy HH:mm"; break;
            case "F": format = "dddd, dd MMMM yyyy HH:mm:ss"; break;
            case "g": format = "MM/dd/yyyy HH:mm"; break;
            case "G": format = "MM/dd/yyyy HH:mm:ss"; break;
            case "r": case "R": format = "ddd, dd MMM yyyy HH:mm:ss 'GMT'"; break;
            case "s": format = "yyyy-MM-dd'T'HH:mm:ss"; break;
            case "t": format = "HH:mm"; break;
            case "T": format = "HH:mm:ss"; break;
            default: break;
        }
        StringBuilder out = new StringBuilder();
        StringBuilder text = new StringBuilder();
        // Each pass consumes a run of n equal characters, so "yyyy" is one token of count 4, and
        // the mapping below picks its letters by that count.
        for (int i = 0; i < format.length(); ) {
            char c = format.charAt(i);
            int n = 1;
            while (i + n < format.length() && format.charAt(i + n) == c) n++;
            // Text in quotes up to the matching quote becomes literal text, and an unclosed quote
            // takes the rest of the pattern.
            if (c == '\'' || c == '"') {
                int end = format.indexOf(c, i + 1);
                if (end < 0) end = format.length();
                text.append(format, i + 1, end);
                i = end + 1;
                continue;
            }
            if (c == '\\' && i + 1 < format.length()) {
                text.append(format.charAt(i + 1));
                i += 2;
                continue;
            }
            String letters;
            switch (c) {
                // 'u' is the proleptic year, so no era field is needed. One or two y give a
                // two-digit year; three or more give four digits.
                case 'y': letters = n <= 2 ? "uu" : "uuuu"; break;
                case 'M': letters = "MMMM".substring(0, Math.min(n, 4)); break;
                // d and dd are the day of the month; ddd and dddd are the short and full day
                // names.
                case 'd': letters = n <= 2 ? "dd".substring(0, n) : n == 3 ? "EEE" : "EEEE"; break;
                // h is the 12-hour clock and H the 24-hour one. Runs longer than two are cut to
                // two.
                case 'h': case 'H': case 'm': case 's': letters = String.valueOf(c).repeat(Math.min(n, 2)); break;
                // f and F both give n fixed fraction digits, at most nine.
                case 'f': case 'F': letters = "S".repeat(Math.min(n, 9)); break;
                case 't': letters = "a"; break;
                // z and zz give an hour offset such as +05 or +0530, and +00 at zero. zzz gives
                // +05:30, and +00:00 at zero.
                case 'z': letters = n < 3 ? "x" : "xxx"; break;
                // K gives the offset with a colon, but Z for a zero offset.
                case 'K': letters = "XXX"; break;
                // Any other character, upper-case 'T' included, is kept as literal text.
                default: letters = null; text.append(format, i, i + n);
            }
            if (letters != null) {
                // Pending literal text is flushed before the letters, so literals and fields stay
                // in the order of the source pattern.
                literal(out, text);
                out.append(letters);
            }
            i += n;
        }
        literal(out, text);
        // The US locale fixes the month and day names whatever the JVM locale is.
        return DateTimeFormatter.ofPattern(out.toString(), Locale.US);
    }

    /** Writes the pending literal text quoted, and empties it. */
    private static void literal(StringBuilder out, StringBuilder text) {
        if (text.length() > 0)
            out.append('\'').append(text.toString().replace("'", "''")).append('\'');
        text.setLength(0);
    }
}
