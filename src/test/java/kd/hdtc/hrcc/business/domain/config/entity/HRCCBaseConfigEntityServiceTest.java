/*
 * Checks how the base-config entity service reads number/value rows of hrcc_baseconfig: single and
 * bulk lookup by number, comma-separated values turned into sets, and file-import settings with
 * defaults. Each test saves rows through the inherited save helper and then calls the service, so
 * the assertions pin down what comes back for missing, blank, repeated and malformed entries.
 */
package kd.hdtc.hrcc.business.domain.config.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.hdtc.hrcc.business.AccountTestBase;
import kd.hdtc.hrcc.business.common.ServiceFactory;

class HRCCBaseConfigEntityServiceTest extends AccountTestBase {

    /**
     * Fetched from ServiceFactory when each test instance is created; JUnit Jupiter builds a fresh
     * instance for every test method by default.
     */
    private final IHRCCBaseConfigEntityService service = ServiceFactory.getService(IHRCCBaseConfigEntityService.class);

    @Test
    void readsSettingsByNumber() {
        save("hrcc_baseconfig", "number", "a.b", "value", "1");
        save("hrcc_baseconfig", "number", "c.d", "value", "2");

        assertEquals("1", service.queryBaseConfigValueByNumber("a.b"));
        // A number with no row gives an empty string, not null.
        assertEquals("", service.queryBaseConfigValueByNumber("missing"));
        Map<String, String> expected = new HashMap<>();
        expected.put("a.b", "1");
        expected.put("c.d", "2");
        // The bulk lookup leaves out numbers that have no row instead of mapping them to "", so
        // three requested numbers yield a two-entry map.
        assertEquals(expected, service.queryBaseConfigValueByNumberList(Arrays.asList("a.b", "c.d", "missing")));
        // When none of the requested numbers exist, the result is an empty map rather than null.
        assertEquals(Collections.emptyMap(), service.queryBaseConfigValueByNumberList(Collections.singletonList("missing")));
    }

    @Test
    void splitsBlackAndWhiteLists() {
        // The value " a, b ,a" becomes {a, b}: items are trimmed, and the repeated a collapses
        // into one set element.
        save("hrcc_baseconfig", "number", "hrcc_configitems", "value", " a, b ,a");
        save("hrcc_baseconfig", "number", "f7whitelist#hrpi_person", "value", "x, y");
        // A second row with the same number is merged with the first, so x,y and z end up in one
        // set under hrpi_person.
        save("hrcc_baseconfig", "number", "f7whitelist#hrpi_person", "value", "z");
        // A number with two '#' separators does not appear as a key in the white-list map; only
        // hrpi_person is expected there.
        save("hrcc_baseconfig", "number", "f7whitelist#a#b", "value", "skipped");
        // The number is stored with the spelling the service looks up, f7PersonFieldWhilteList;
        // the value "person ,org" is trimmed into {person, org}.
        save("hrcc_baseconfig", "number", "f7PersonFieldWhilteList", "value", "person ,org");

        assertEquals(new HashSet<>(Arrays.asList("a", "b")), service.getRelBaseEntityBlackList());
        Map<String, Set<String>> white = service.getEntityRelF7White();
        assertEquals(Collections.singleton("hrpi_person"), white.keySet());
        assertEquals(new HashSet<>(Arrays.asList("x", "y", "z")), white.get("hrpi_person"));
        assertEquals(new HashSet<>(Arrays.asList("person", "org")), service.getEntityRelF7PersonFieldWhite());
    }

    @Test
    void importSettingsFallBackWhenMissingOrEmpty() {
        // With no rows at all, the batch size falls back to 1000 and the delimiter to "@___@".
        assertEquals(Integer.valueOf(1000), service.getFileImportBatchSize());
        assertEquals("@___@", service.getFileImportFileComma());
        assertEquals(Collections.emptySet(), service.getRelBaseEntityBlackList());

        save("hrcc_baseconfig", "number", "file.import.batch.size", "value", "500");
        // A stored value of 0 is not used: the het batch size still comes back as 1000 below.
        save("hrcc_baseconfig", "number", "file.import.het.batch.size", "value", "0");
        // An empty delimiter value also falls back to "@___@".
        save("hrcc_baseconfig", "number", "file.import.delimiter.symbol", "value", "");

        // A positive stored value such as 500 replaces the default.
        assertEquals(Integer.valueOf(500), service.getFileImportBatchSize());
        assertEquals(Integer.valueOf(1000), service.getFileImportHetBatchSize());
        assertEquals("@___@", service.getFileImportFileComma());
    }
}
