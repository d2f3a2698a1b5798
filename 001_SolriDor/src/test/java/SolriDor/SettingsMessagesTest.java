/*
 * Checks three kinds of driver support code. The first is the static product and
 * connection-property catalogue in RestDriverSettings. The second is the message catalogues, which
 * look up or format text and wrap it in an RSBException that carries a code. The third is option
 * lookup and merging in ProviderSettings. The tests share one piece of state: enableFipsCompliance
 * changes a value that a separately created RuntimeConfig then reads back.
 */
package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import belvomex.RSBException;

class SettingsMessagesTest {

    @Test
    void driverMetadataReadsTheCatalogueAndRefusesEveryLicenceCall() {
        assertEquals("22.0.8292.0", RestDriverSettings.getProductInfo("version"));
        assertNull(RestDriverSettings.getProductInfo("nosuchkey"));
        PropertySetting[] settings = RestDriverSettings.getConnectionProperties().settings;
        assertEquals(153, settings.length);
        // Every one of the 153 settings must hold the same value in field 10 and field 14; the
        // loop fails at the first setting where they differ.
        for (PropertySetting s : settings) assertEquals(s.fields[10], s.fields[14]);
        assertEquals("Auth Scheme", settings[0].fields[0]);
        assertEquals("PASSWORD", RestDriverSettings.findSetting("password").fields[9]);
        // findSetting returns null for "PWD", so that spelling is not accepted as a key even
        // though "password" is.
        assertNull(RestDriverSettings.findSetting("PWD"));
        // The licence-related keys give null from getProductInfo, and the licence manager reports
        // that it is unlicensed.
        assertNull(RestDriverSettings.getProductInfo("License"));
        assertNull(RestDriverSettings.getProductInfo("SNO"));
        assertNull(RestDriverSettings.getProductInfo("NodeId"));
        assertFalse(RestDriverSettings.getLicenseManager().isLicensed());
        // The flag is observed through a newly created RuntimeConfig, so the value that
        // enableFipsCompliance sets must be held outside any single instance.
        RestDriverSettings.enableFipsCompliance();
        assertEquals("true", new RuntimeConfig().config("UseFIPSCompliantAPI"));
    }

    @Test
    void catalogues() {
        assertEquals("Cannot execute a command on a closed connection.", ErrorMessages.getMessage(201));
        // An unknown code such as 500 yields an empty string, not null and not an exception.
        assertEquals("", ErrorMessages.getMessage(500));
        assertEquals("The 'main' Connection is not opened", ResourceMessages.formatMessage(ResourceMessages.CONNECTION_NOT_OPENED, "main"));
        // "Cache" and "DataAccess" together form the code, and the remaining arguments fill the
        // message in order. "{x}" comes out literally; it is not treated as a placeholder.
        RSBException e = ResourceMessages.createException("Cache", ResourceMessages.DROP_TABLE_FAILED, "t", "{x}");
        assertEquals("CacheDataAccess", e.getCode());
        assertEquals("Failed to drop table [t]. Error message: [{x}].", e.getMessage());
        // In this catalogue the code is passed in directly ("400"), and the column name fills the
        // single slot in the message.
        e = ErrorMessages2.createException(ErrorMessages2.COLUMN_REQUIRED, "400", "Id");
        assertEquals("400", e.getCode());
        assertEquals("Column Id is required", e.getMessage());
        assertEquals("Operator LIKE not supported", ErrorMessages2.format(ErrorMessages2.OPERATOR_NOT_SUPPORTED, "LIKE"));
    }

    @Test
    void providerSettingsOptions() {
        // The last argument is the option list of name=value strings that getOption searches.
        ProviderSettings p = new ProviderSettings("n", "l", "h", "u", "t", true, false, 5, null, 80, Arrays.asList("timeout=30", "Mode=fast"));
        // Option names match without regard to case, so "TIMEOUT" finds "timeout=30".
        assertEquals("30", p.getOption("TIMEOUT"));
        assertNull(p.getOption("other"));
        Hashtable overrides = new Hashtable();
        overrides.put("mode", "slow");
        overrides.put("retries", "2");
        // withOptions leaves p untouched and builds a new object. The overridden option stays in
        // second place as "mode", and the new "retries" is appended at the end.
        ProviderSettings q = ProviderSettings.withOptions(p, overrides);
        assertArrayEquals(new String[] {"timeout", "mode", "retries"}, q.getOptionNames());
        assertEquals("slow", q.getOption("Mode"));
        assertEquals("fast", p.getOption("Mode"));
    }
}
