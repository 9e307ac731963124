/*
 * Generates a backup script for a sample job, then alters the live data and runs the script to
 * prove it restores the original rows. All four generation calls write into the same file: backups
 * of the entity's own rows and of its control table, then the delete statements for both.
 * runScript translates the script to H2 SQL and runs it one statement at a time. Finally the file
 * is uploaded and the resulting backup log record is checked.
 */
package kd.hdtc.hrcc.business.application.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DatabaseType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrcc.business.AccountTestBase;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.transfer.configitem.ConfItemDataTransferTest;
import kd.hdtc.hrdbs.common.util.FileUtils;

/**
 * 导入前数据的备份脚本
 */
class ConfigItemApplicationServiceTest extends AccountTestBase {

    /**
     * Route to the hr database, where both the job tables and the control table are read and
     * written.
     */
    private static final DBRoute HR = DBRoute.of("hr");

    /**
     * 执行备份脚本（先翻译为当前数据库的 sql）
     */
    static void runScript(File script) throws Exception {
        String ksql = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
        // The script is written in the ksql dialect, so it is translated for H2 before running.
        String sql = ServiceFactory.getService(IConfigItemApplicationService.class)
                .batchTranslateCurDataBaseSql(DatabaseType.H2.getValue(), ksql).toString();
        // Splits on a semicolon followed by optional spaces and at least one line break, so
        // semicolons inside a line stay part of their statement; blank pieces are skipped.
        for (String statement : sql.split(";\\s*[\\r\\n]+")) {
            if (!statement.trim().isEmpty()) {
                DB.execute(HR, statement.trim());
            }
        }
    }

    @Test
    void scriptStepsRestoreReplacedRows() throws Exception {
        DynamicObject job = ConfItemDataTransferTest.saveSampleJob();
        Object orgId = job.getDynamicObjectCollection("orgs").get(0).getDynamicObject("fbasedataid").getPkValue();
        // Adds one control table row linking the job to its first org, so the script must restore
        // that table too.
        DB.execute(HR, "INSERT INTO T_TST_JOBUSEREG (FDATAID, FORGID) VALUES (?, ?)", new Object[]{job.getPkValue(), orgId});
        IConfigItemApplicationService service = ServiceFactory.getService(IConfigItemApplicationService.class);
        String path = FileUtils.generateLocalPath();
        String fileName = "tst_job_" + System.nanoTime() + ".sql";
        QFilter idFilter = new QFilter("id", "in", Collections.singletonList(job.getPkValue()));
        List<Object> idList = Collections.singletonList(job.getPkValue());
        // Back up the job's own rows, then its control table rows, then write the deletes for
        // both.
        service.genBakEntityItselfDataSqlAndWriteIntoFile("tst_job", "tst_job", idFilter, path, fileName);
        service.genEntityCtrTableKsqlAndWriteIntoFile("tst_job", idList, path, fileName);
        service.genEntityDelSqlAndInsertBakFile("tst_job", "tst_job", idFilter, path, fileName);
        service.genEntityCtrTableDelSqlAndWriteFile("tst_job", idList, path, fileName);
        File script = new File(path, fileName);

        // Alters the job after the script was written: new name, grade rows replaced by a single
        // X9 row, and the control row removed.
        job.set("name", "被替换");
        job.getDynamicObjectCollection("gradeentry").clear();
        job.getDynamicObjectCollection("gradeentry").addNew().set("grade", "X9");
        save(job);
        DB.execute(HR, "DELETE FROM T_TST_JOBUSEREG");
        // Running the script should bring back the name, grade row M1 with its step S1, both orgs
        // and the single control row.
        runScript(script);

        DynamicObject restored = BusinessDataServiceHelper.loadSingle(job.getPkValue(), "tst_job");
        assertEquals("经理", restored.getString("name"));
        assertEquals(1, restored.getDynamicObjectCollection("gradeentry").size());
        DynamicObject grade = restored.getDynamicObjectCollection("gradeentry").get(0);
        assertEquals("M1", grade.getString("grade"));
        assertEquals("一级", grade.getString("gradename"));
        assertEquals("S1", grade.getDynamicObjectCollection("stepentry").get(0).getString("step"));
        assertEquals(2, restored.getDynamicObjectCollection("orgs").size());
        assertEquals(1, (int) DB.query(HR, "SELECT COUNT(1) FROM T_TST_JOBUSEREG", rs -> rs.next() ? rs.getInt(1) : 0));

        // With the last flag true, the upload should save a backup log with the zip name and a
        // temporary URL and delete the local .sql file, as the asserts below check.
        service.uploadBakFileAndSaveRecord("tst_job", "tst_job", path, fileName, true);
        DynamicObject bakLog = BusinessDataServiceHelper.loadSingle("hrcc_confbaklog", "bakfilename,entitynumber,clienturl", null);
        assertEquals(fileName.replace(".sql", ".zip"), bakLog.getString("bakfilename"));
        assertTrue(FileUtils.getCacheContentFromTempUrl(bakLog.getString("clienturl")) != null);
        assertFalse(script.exists());
    }
}
