/*
 * Runs ConfItemPresetDataSyncTask twice and checks what it leaves in the ricc tables, the pack
 * schemes and a schedule. The seed has two preset root groups (HDTC, HR), each with one preset
 * child, and a preset item under each child. It also has a non-preset legacy group that already
 * has a ricc_configtree row with the same id and a matching hrdt_configtree row. The first run
 * passes isRepeatExecution "true" and the second "false", and both must finish with status
 * COMPLETED before any table is checked.
 */
package kd.hdtc.hrcc.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hdtc.hrcc.business.AccountTestBase;

class ConfItemPresetDataSyncTaskTest extends AccountTestBase {

    /**
     * Collects the number of every row in the given entity. A duplicate number is absorbed by the
     * set, so exact counts are checked separately.
     */
    private static Set<String> numbers(String entityNumber) {
        return QueryServiceHelper.query(entityNumber, "number", null).stream()
                .map(dyn -> dyn.getString("number")).collect(Collectors.toSet());
    }

    @Test
    void presetsRiccTreeItemsAndPackSchemes() throws InterruptedException {
        // HDTC and hrcc get fixed ids; every other seeded row gets a generated id.
        DynamicObject hdtc = save("hrcc_configtree", "id", 1830015537464390656L, "number", "HDTC", "level", 1,
                "longnumber", "HDTC", "issyspreset", true, "orderfield", "99");
        DynamicObject hrcc = save("hrcc_configtree", "id", 1866074162905400320L, "number", "hrcc", "level", 2,
                "parent", hdtc, "longnumber", "HDTC.hrcc", "issyspreset", true, "orderfield", "99.01");
        DynamicObject hr = save("hrcc_configtree", "number", "HR", "level", 1, "longnumber", "HR", "issyspreset", true, "orderfield", "10");
        DynamicObject hspm = save("hrcc_configtree", "number", "hspm", "level", 2, "parent", hr, "longnumber", "HR.hspm",
                "issyspreset", true, "orderfield", "10.01");
        DynamicObject position = save("bos_entityobject", "number", "tst_position");
        DynamicObject org = save("bos_entityobject", "number", "tst_org");
        save("hrcc_configitems", "number", "tst_position", "bizentity", position, "group", hspm, "issyspreset", true, "orderfield", "10.01.001");
        save("hrcc_configitems", "number", "tst_org", "bizentity", org, "group", hrcc, "issyspreset", true, "orderfield", "99.01.004");
        DynamicObject legacy = save("hrcc_configtree", "number", "legacy", "level", 1, "longnumber", "legacy");
        // This ricc row reuses the legacy group's id. After the runs it is gone, because only the
        // four preset group numbers remain in ricc_configtree.
        save("ricc_configtree", "id", legacy.getPkValue(), "number", "legacy");
        save("hrdt_configtree", "number", "legacy", "issyspreset", true, "level", 1);

        assertEquals(TaskInfo.COMPLETED, runTask(ConfItemPresetDataSyncTask.class, Collections.singletonMap("isRepeatExecution", "true")).getStatus());
        TaskInfo second = runTask(ConfItemPresetDataSyncTask.class, Collections.singletonMap("isRepeatExecution", "false"));
        // The failure reason serves as the assertion message, so a failed second run shows why it
        // failed.
        assertEquals(TaskInfo.COMPLETED, second.getStatus(), second.getFailureReason());

        assertEquals(new HashSet<>(Arrays.asList("HDTC", "hrcc", "HR", "hspm")), numbers("ricc_configtree"));
        // Besides the two seeded items, ricc_configitems must also hold rows numbered
        // hrcc_configtree, hrcc_configitems and hrcc_relentityconf.
        assertEquals(new HashSet<>(Arrays.asList("hrcc_configtree", "hrcc_configitems", "hrcc_relentityconf", "tst_position", "tst_org")),
                numbers("ricc_configitems"));
        // Pack scheme numbers take the root group number, or parent and child joined by "_". The
        // row count of 4 shows the two runs created no duplicate schemes.
        assertEquals(Arrays.asList("HDTC", "HDTC_hrcc", "HR", "HR_hspm"),
                numbers("ricc_packscheme").stream().sorted().collect(Collectors.toList()));
        assertEquals(4, QueryServiceHelper.query("ricc_packscheme", "id", null).size());
        // After the runs, the schedule with this number must be stored with enable "0".
        assertEquals("0", QueryServiceHelper.queryOne("sch_schedule", "enable",
                new QFilter("number", "=", "3V2XOO4D5QB9").toArray()).getString("enable"));
    }
}
