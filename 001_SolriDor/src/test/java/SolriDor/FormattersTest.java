/*
 * Runs each RSBFormatter implementation through one helper that passes an optional single value
 * plus any parameters, then checks the formatted string or the code and message of the
 * RSBException raised on bad input. The default time zone is set to UTC once before the tests, so
 * the date expectations do not depend on the host. Every call builds a new formatter, so no
 * formatter state carries over between assertions.
 */
package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belvomex.RSBException;
import belvomex.RSBFormatter;

class FormattersTest {
    static final String FOX = "The quick brown fox jumps over the lazy dog";

    /**
     * TimeZone.setDefault changes the JVM-wide default and nothing restores it, so any later test
     * in the same JVM also runs in UTC.
     */
    @BeforeAll
    static void utc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /**
     * A null value becomes an empty value array, not a one-element array holding null, which is
     * how the formatters see no input; with no extra arguments params is an empty array.
     */
    static String run(RSBFormatter f, String value, String... params) throws RSBException {
        return f.format(value == null ? new String[0] : new String[] {value}, params);
    }

    /**
     * Returns the caught exception so callers can check its code or message; the assertion fails
     * if the formatter returns normally.
     */
    static RSBException fails(RSBFormatter f, String value, String... params) {
        return assertThrows(RSBException.class, () -> run(f, value, params));
    }

    @Test
    void decimal() throws Exception {
        // The parameter is the number of decimals, so 1234.5 is grouped and padded to two places.
        // Text that is not a number yields zero printed with two decimals when no parameter is
        // given, and zero decimals turns 1.5 into 2.
        assertEquals("1,234.50", run(new DecimalFormatter(), "1234.5", "2"));
        assertEquals("0.00", run(new DecimalFormatter(), "abc"));
        assertEquals("2", run(new DecimalFormatter(), "1.5", "0"));
    }

    @Test
    void defaultValueGetsNullForNoValuesAndEmptyParamsForNull() throws Exception {
        // With no value the first parameter is returned; with a value and a second parameter, the
        // second parameter is returned. Null params returns the value itself, and a null value
        // array with null params gives the empty string.
        assertEquals("n/a", run(new DefaultValueFormatter(), null, "n/a"));
        assertEquals("set", run(new DefaultValueFormatter(), "x", "n/a", "set"));
        assertEquals("x", new DefaultValueFormatter().format(new String[] {"x"}, null));
        assertEquals("", new DefaultValueFormatter().format((String[]) null, null));
    }

    @Test
    void isSpace() throws Exception {
        // Only whitespace yields true, and any other character yields false. The two optional
        // parameters replace true and false, and the empty string takes the false branch.
        assertEquals("true", run(new IsSpaceFormatter(), " \t"));
        assertEquals("false", run(new IsSpaceFormatter(), "a "));
        assertEquals("no", run(new IsSpaceFormatter(), "", "yes", "no"));
    }

    @Test
    void hmacSha1() throws Exception {
        // The first parameter is the key. The digest is Base64 by default, and a second parameter
        // of false gives lowercase hex instead. Calling without a key throws with code hmacsha1.
        assertEquals("3nybhbi3iqa8ino29wqQcBydtNk=", run(new HmacSha1Formatter(), FOX, "key"));
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9", run(new HmacSha1Formatter(), FOX, "key", "false"));
        RSBException e = fails(new HmacSha1Formatter(), FOX);
        assertEquals("hmacsha1", e.getCode());
        assertEquals("You must set at least one parameter.", e.getMessage());
    }

    @Test
    void azureLink() throws Exception {
        // The second parameter becomes the host prefix and the third and fourth become the path.
        // The first and fifth parameters are percent-encoded into the query, so + becomes %2B and
        // / becomes %2F. Three parameters are too few and throw with code missingparameters.
        assertEquals("mscs://acct.blob.core.windows.net/docs/a.txt?SharedKey=k%2B%2F&contentType=text%2Fplain",
            run(new AzureLinkFormatter(), null, "k+/", "acct", "docs", "a.txt", "text/plain"));
        assertEquals("missingparameters", fails(new AzureLinkFormatter(), null, "k", "acct", "docs").getCode());
    }

    @Test
    void googleMeter() throws Exception {
        // The value fills both the data and the label of the chart URL, and the ampersands are
        // written as &amp; so the tag is valid HTML.
        assertEquals("<img src='http://chart.apis.google.com/chart?chs=225x125&amp;cht=gom&amp;chd=t:75&amp;chl=75%'>",
            run(new GoogleMeterFormatter(), "75"));
    }

    @Test
    void currentDirectory() throws Exception {
        // The expected value is the canonical working directory, so the formatter must return a
        // resolved path, not ".".
        assertEquals(new File(".").getCanonicalPath(), run(new CurrentDirectoryFormatter(), null));
    }

    @Test
    void dirExists() throws Exception {
        // pom.xml is not an existing directory, so the third parameter stands in for false. An
        // empty path also gives false.
        assertEquals("true", run(new DirExistsFormatter(), System.getProperty("java.io.tmpdir")));
        assertEquals("no", run(new DirExistsFormatter(), "pom.xml", "yes", "no"));
        assertEquals("false", run(new DirExistsFormatter(), ""));
    }

    @Test
    void fromFileTime() throws Exception {
        // Ticks are 100-nanosecond units, so 116444736000000000 ticks is 11644473600 seconds and
        // lands exactly on the Unix epoch under the s pattern. The R letter gives the RFC 1123
        // form, and text that is not a number throws with code filetime.
        assertEquals("1970-01-01T00:00:00", run(new FileTimeFormatter(), "116444736000000000", "s"));
        assertEquals("Wed, 17 Jan 2024 21:20:00 GMT", run(new FileTimeFormatter(), "133500000000000000", "R"));
        assertEquals("filetime", fails(new FileTimeFormatter(), "abc").getCode());
    }

    @Test
    void dateCompare() throws Exception {
        // The value is compared with the first parameter: 1 when the value is later and 0 when
        // they are equal. A third parameter is the pattern used to parse both dates.
        assertEquals("1", run(new DateCompareFormatter(), "2024-01-02", "2024-01-01"));
        assertEquals("0", run(new DateCompareFormatter(), "05.01.2024", "05.01.2024", "dd.MM.yyyy"));
        assertEquals("datecompare", fails(new DateCompareFormatter(), "nodate", "2024-01-01").getCode());
    }

    @Test
    void dateDiff() throws Exception {
        // Units match without regard to case. From 08:00 on the first to 10:00 on the second is 24
        // + 2 = 26 hours. An unknown unit throws with code datediff.
        assertEquals("1", run(new DateDiffFormatter(), "2024-01-02", "day", "2024-01-01"));
        assertEquals("26", run(new DateDiffFormatter(), "2024-01-02 10:00", "HOUR", "2024-01-01 08:00"));
        assertEquals("datediff", fails(new DateDiffFormatter(), "2024-01-02", "fortnight", "2024-01-01").getCode());
    }

    @Test
    void dateAdd() throws Exception {
        // The parameters are date part, amount, start date and an optional output pattern, and
        // parts match without regard to case. Two quarters move January 15 by six months to July
        // 15, and -2 weeks moves it back 14 days. With no pattern the output is an ISO form ending
        // in Z. One month after January 31 clamps to February 29 in the leap year.
        assertEquals("2024-07-15", run(new DateAddFormatter2(), null, "q", "2", "2024-01-15", "yyyy-MM-dd"));
        assertEquals("2024-01-01", run(new DateAddFormatter2(), null, "WK", "-2", "2024-01-15", "yyyy-MM-dd"));
        assertEquals("2024-02-29T00:00:00Z", run(new DateAddFormatter2(), null, "m", "1", "2024-01-31"));
        // The amount must be an integer, mcs is recognised but refused, and an unknown part is
        // named in the message. Leaving out the start date also fails.
        assertEquals("You must provide an integer. Provided [1.5].", fails(new DateAddFormatter2(), null, "dd", "1.5", "2024-01-15").getMessage());
        assertEquals("Microsecond is not yet supported.", fails(new DateAddFormatter2(), null, "mcs", "1", "2024-01-15").getMessage());
        assertEquals("Invalid date part string [x].", fails(new DateAddFormatter2(), null, "x", "1", "2024-01-15").getMessage());
        assertEquals("You must set one parameter.", fails(new DateAddFormatter2(), null, "d", "1").getMessage());
    }

    @Test
    void utcDate() throws Exception {
        // The lower bound is rounded down to a whole second, so a result printed without fractions
        // of a second still compares as not earlier.
        long before = System.currentTimeMillis() / 1000 * 1000;
        String now = run(new UtcDateFormatter(), null);
        assertTrue(now.endsWith("Z"), now);
        assertTrue(DateTimeValue.parse(now).getTime() >= before);
    }
}
