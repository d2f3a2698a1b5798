/*
 * Checks DateTimeValue in five areas. It parses ISO 8601, RFC 1123 and US forms, and formats with
 * .NET-style patterns in a given zone. It also counts whole-unit differences, does in-place
 * arithmetic, and covers the StringUtils template and FILETIME helpers.
 */
package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateTimeValueTest {
    static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    @Test
    void parsesIsoRfcAndUsFormsAndKeepsTheOffset() {
        // 2024-01-01T00:00Z is 1704067200 s; one day plus 3h4m5s adds 97445 s, giving 1704164645
        // s.
        assertEquals(1704164645000L, DateTimeValue.parse("2024-01-02T03:04:05Z").getTime());
        assertEquals(1704164645250L, DateTimeValue.parse("2024-01-02T05:04:05.25+02:00").getTime());
        assertEquals(1704164645000L, DateTimeValue.parse("Tue, 02 Jan 2024 03:04:05 GMT").getTime());
        assertEquals("01/02/2024 03:04:05", DateTimeValue.parse("1/2/2024 03:04:05").format("G"));
        assertEquals("2024-01-02T05:04:05+02:00", DateTimeValue.parse("2024-01-02T05:04:05+02:00").toString());
        assertThrows(IllegalArgumentException.class, () -> DateTimeValue.parse("2024-13-45"));
    }

    @Test
    void formatsDotNetPatternsInTheGivenZone() {
        DateTimeValue v = DateTimeValue.parse("2024-01-02T03:04:05.678Z");
        assertEquals("Tuesday, 02 January 2024 03:04", v.format("f", UTC));
        // Traced: yy→24, M→1, d→2, 12-hour h→3, tt→AM, fff→678, zzz→+00:00; the quoted 'at' and
        // the escaped \T are copied as literals.
        assertEquals("24-1-2 3:4 AM .678 +00:00 at T", v.format("yy-M-d h:m tt .fff zzz 'at' \\T", UTC));
        assertEquals("2024-01-02 04:04:05 +01:00", v.format("yyyy-MM-dd HH:mm:ss zzz", TimeZone.getTimeZone("GMT+1")));
        assertEquals("Tue, 02 Jan 2024 03:04:05 GMT", v.format("r", TimeZone.getTimeZone("GMT+5")));
        assertEquals("2024-01-02T03:04:05.678Z", v.format(null, true));
        // file gives Windows FILETIME ticks: (1704164645678 ms + 11644473600000 ms between 1601
        // and 1970) × 10000.
        assertEquals("133486382456780000", v.format("file"));
        assertEquals(v.getTime(), StringUtils.parseFileTime("133486382456780000", UTC).getTime());
    }

    @Test
    void diffCountsWholeUnitsAndRejectsAnUnknownOne() {
        DateTimeValue a = DateTimeValue.parse("2024-03-31T12:00:00Z");
        DateTimeValue b = DateTimeValue.parse("2023-01-01T00:00:00Z");
        // 2023 has 365 days and 1 January to 31 March 2024 adds 90, so unit 0 counts 455 whole
        // days. The extra 12 hours show in unit 1, whose sign follows argument order. Units 5 to 8
        // give 455/7 weeks, 14 months, 4 quarters and 1 year.
        assertEquals(455, a.diff(b, 0));
        assertEquals(-455 * 24 - 12, b.diff(a, 1));
        assertEquals(65, a.diff(b, 5));
        assertEquals(14, a.diff(b, 6));
        assertEquals(4, a.diff(b, 7));
        assertEquals(1, a.diff(b, 8));
        assertThrows(IllegalArgumentException.class, () -> a.diff(b, -1));
        assertThrows(IllegalArgumentException.class, () -> a.diff(b, 9));
    }

    @Test
    void addsAndComparesInPlace() {
        DateTimeValue v = DateTimeValue.parse("2024-01-31T00:00:00Z");
        // 31 January plus one month clamps to 29 February in 2024.
        v.addMonths(1);
        assertEquals("2024-02-29T00:00:00Z", v.toString());
        v.addMilliseconds(-1);
        assertEquals(-1, v.compareTo(DateTimeValue.parse("2024-02-29T00:00:00Z")));
        assertEquals(1, DateTimeValue.parse("2024-02-29T00:00:01Z").compareTo(v));
    }

    @Test
    void messageTemplatesKeepQuotesAndUnknownPlaceholders() {
        // Quotes stay as text, and {1} with no argument and the unclosed {x are left as written.
        assertEquals("'a' {1} {x a", StringUtils.format("'{0}' {1} {x {0}", "a"));
    }
}
