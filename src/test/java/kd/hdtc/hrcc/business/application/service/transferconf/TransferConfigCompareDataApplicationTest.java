/*
 * Compares a sample job record in the source account with its copy in a target account, which a
 * local target environment server started for each test serves. The compare helper saves a
 * destination account record pointing at that server, runs the application on one request, and
 * keeps the returned message in configName so tests can assert on it. One test edits the target
 * copy and checks the comparison type of every field; the other uses a wrong secret and expects a
 * login failure message.
 */
package kd.hdtc.hrcc.business.application.service.transferconf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.TargetEnvironmentServer;
import kd.hdtc.hrcc.business.AccountTestBase;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.compare.TransferConfigCompareDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.compare.TransferConfigCompareDataDetailBo;
import kd.hdtc.hrcc.business.common.model.confitem.compare.TransferConfigCompareResultDataBo;
import kd.hdtc.hrcc.business.domain.transfer.configitem.ConfItemDataTransferTest;

/**
 * 与目标环境（本机上的目标环境替身）比较配置数据
 */
class TransferConfigCompareDataApplicationTest extends AccountTestBase {

    /**
     * Prefix for the target account id; it is joined with the current random account id, so each
     * test gets its own target.
     */
    private static final String TARGET_ACCOUNT = "target";

    private TargetEnvironmentServer targetServer;

    private String evnUrl;

    @BeforeEach
    void startTarget() throws Exception {
        // The server serves the target account and accepts the secret "secret"; the URL that start
        // returns is what the destination account record points at.
        targetServer = new TargetEnvironmentServer(TARGET_ACCOUNT + RequestContext.get().getAccountId(), "secret");
        evnUrl = targetServer.start(0);
    }

    @AfterEach
    void stopTarget() {
        targetServer.stop();
    }

    private TransferConfigCompareDataBo compare(DynamicObject job, String appSecret) {
        // appSecret is stored in the appsecuret field; any value other than the server's secret
        // makes the login fail.
        DynamicObject destAccount = save("ricc_destaccount", "number", TARGET_ACCOUNT + RequestContext.get().getAccountId(),
                "evnurl", evnUrl, "appsecuret", appSecret);
        TransferConfigCompareDataBo bo = new TransferConfigCompareDataBo();
        bo.setEntityNumber("tst_job");
        bo.setUniqueKeyValue(job.getPkValue());
        bo.setTargetDataCenter(destAccount);
        bo.setTargetDatacenterUser("13800000000");
        String message = ServiceFactory.getService(ITransferConfigCompareDataApplication.class)
                .getConfigCompareDataByConfigInfo(Collections.singletonList(bo));
        // The application returns a message instead of throwing; a null message means success, as
        // the first test asserts.
        bo.setConfigName(message);
        return bo;
    }

    @Test
    void comparesRecordWithTarget() {
        DynamicObject job = ConfItemDataTransferTest.saveSampleJob();
        DynamicObjectCollection grades = job.getDynamicObjectCollection("gradeentry");
        // The source job ends with two grade rows, M1 from the sample and the new M2.
        grades.addNew().set("grade", "M2");
        save(job);
        String account = RequestContext.get().getAccountId();
        // Switches to the target account so the saves below land there; the org and position
        // references are saved first so the job's base data links resolve in the target.
        RequestContext.get().setAccountId(TARGET_ACCOUNT + account);
        for (DynamicObject org : job.getDynamicObjectCollection("orgs")) {
            save(org.getDynamicObject("fbasedataid"));
        }
        save(job.getDynamicObject("position"));
        // Makes the target copy differ: new name, and row M2 replaced by a new row M3, leaving M1
        // and M3.
        job.set("name", "高级经理");
        grades.remove(1);
        grades.addNew().set("grade", "M3");
        save(job);
        // Switches back to the source account before comparing.
        RequestContext.get().setAccountId(account);

        TransferConfigCompareDataBo bo = compare(job, "secret");
        // A null message means the comparison ran without error.
        assertNull(bo.getConfigName());
        TransferConfigCompareResultDataBo jobResult = bo.getResult().get(0);
        assertEquals("tst_job", jobResult.getSubEntityNumber());
        // TreeMap sorts the keys, so the single string assertion below has a stable order.
        Map<String, String> types = new TreeMap<>();
        for (TransferConfigCompareDataDetailBo detail : jobResult.getDetails()) {
            types.put(detail.getNumber(), detail.getType().name());
            if ("gradeentry".equals(detail.getNumber())) {
                for (TransferConfigCompareDataDetailBo row : detail.getChildren()) {
                    // Merges the per-row types of each grade field into a sorted comma list; over
                    // the three compared rows, for example, grade gives one ADD, one DELETE and
                    // one SAME.
                    row.getChildren().forEach(field -> types.merge("gradeentry." + field.getNumber(), field.getType().name(),
                            (a, b) -> Stream.of((a + "," + b).split(",")).sorted().collect(Collectors.joining(","))));
                }
            }
        }
        // name.zh_CN is MODIFY because of the rename and gradeentry is MODIFY because its rows
        // differ, while every other top-level field is SAME.
        assertEquals("{enable=SAME, gradeentry=MODIFY, gradeentry.grade=ADD,DELETE,SAME, gradeentry.gradename.en_US=SAME,SAME,SAME, "
                + "gradeentry.gradename.zh_CN=SAME,SAME,SAME, gradeentry.gradetype=SAME,SAME,SAME, "
                + "gradeentry.id=ADD,DELETE,SAME, gradeentry.ismain=ADD,DELETE,SAME, gradeentry.startdate=SAME,SAME,SAME, gradeentry.stepentry=SAME,SAME,SAME, "
                + "id=SAME, issyspreset=SAME, name.en_US=SAME, name.zh_CN=MODIFY, number=SAME, orgs=SAME, position=SAME}", types.toString());
        // Two modified items, the Chinese name and the grade entry, and no top-level additions or
        // deletions.
        assertEquals(2, jobResult.getModifyNum());
        assertEquals(0, jobResult.getAddNum() + jobResult.getDeleteNum());
    }

    @Test
    void answersTargetLoginFailure() {
        DynamicObject job = ConfItemDataTransferTest.saveSampleJob();
        TransferConfigCompareDataBo bo = compare(job, "wrong");
        // A wrong secret yields a message that starts with the failure prefix and a newline; the
        // message is also passed as the assertion text to help diagnose a failure.
        assertTrue(bo.getConfigName().startsWith("目标环境数据获取失败\n"), bo.getConfigName());
    }
}
