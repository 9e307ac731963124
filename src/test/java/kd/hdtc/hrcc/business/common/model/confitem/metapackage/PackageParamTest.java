/*
 * Checks the conversion of raw parameter maps into metadata and preset data package parameters.
 * Each validAndToBoList call converts every row, adds one message for each missing required key
 * using the 1-based row number, marks the shared result as failed, and appends to any message
 * already there.
 */
package kd.hdtc.hrcc.business.common.model.confitem.metapackage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PackageParamTest {

    @Test
    void metaPackageRowsAreCheckedAndConverted() {
        Map<String, Object> good = new HashMap<>();
        good.put("cloudId", "HR");
        good.put("appId", "hspm");
        good.put("isPackageAppMataData", Boolean.TRUE);
        good.put("pageIdList", Collections.singletonList("p1"));
        MetaDataPackageResult result = new MetaDataPackageResult();

        List<MetaPackageParam> params = MetaPackageParam.validAndToBoList(Collections.singletonList(good), result);
        assertTrue(result.isSuccess());
        assertEquals("hspm", params.get(0).getAppId());
        assertEquals(Collections.singletonList("p1"), params.get(0).getPageIdList());

        // The reused result keeps its success from the first call until the empty second row fails
        // it; both rows are still returned.
        params = MetaPackageParam.validAndToBoList(Arrays.asList(good, new HashMap<>()), result);
        assertEquals(2, params.size());
        assertFalse(result.isSuccess());
        // Only appId and pageIdList are reported for the empty row, so cloudId and
        // isPackageAppMataData are not required keys.
        assertEquals("第2行appId不能为空。第2行pageIdList不能为空。", result.getMsg());
        // An empty input list returns null rather than an empty list.
        assertNull(MetaPackageParam.validAndToBoList(Collections.emptyList(), result));
    }

    @Test
    void presetDataRowsAreCheckedAndConverted() {
        Map<String, Object> good = new HashMap<>();
        good.put("appId", "hspm");
        good.put("entityNumber", "tst_position");
        good.put("idList", Arrays.asList(1L, 2L));
        Map<String, Object> bad = new HashMap<>(good);
        bad.remove("entityNumber");
        MetaDataPackageResult result = new MetaDataPackageResult();
        // The message set before the call shows that new errors are appended to it rather than
        // replacing it.
        result.setMsg("earlier.");

        List<PresetDataPackageParam> params = PresetDataPackageParam.validAndToBoList(Arrays.asList(good, bad), result);

        assertEquals("tst_position", params.get(0).getEntityNumber());
        assertEquals(Arrays.asList(1L, 2L), params.get(0).getIdList());
        // The invalid row is still converted, with its entityNumber left null.
        assertNull(params.get(1).getEntityNumber());
        assertFalse(result.isSuccess());
        assertEquals("earlier.第2行entityNumber不能为空。", result.getMsg());
    }
}
