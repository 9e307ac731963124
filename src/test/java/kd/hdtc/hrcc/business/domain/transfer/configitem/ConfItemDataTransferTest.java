package kd.hdtc.hrcc.business.domain.transfer.configitem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hdtc.hrcc.business.AccountTestBase;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.SysConfItemBo;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;

/**
 * 配置项数据的导出与导入
 */
public class ConfItemDataTransferTest extends AccountTestBase {

    /**
     * 样例：职位（配置项）引用岗位（配置项），岗位与职位引用组织（非配置项，一个为预置数据）
     */
    public static DynamicObject saveSampleJob() {
        DynamicObject org = save("tst_org", "number", "o1", "name", "总部");
        DynamicObject presetOrg = save("tst_org", "number", "o2", "name", "预置组织", "issyspreset", true);
        DynamicObject position = save("tst_position", "number", "p1", "name", "经理岗", "org", org);
        save("hrcc_configitems", "number", "tst_job", "name", "职位");
        save("hrcc_configitems", "number", "tst_position", "name", "岗位");
        DynamicObject job = save("tst_job", "number", "j1", "name", "经理", "position", position);
        DynamicObjectCollection orgs = job.getDynamicObjectCollection("orgs");
        orgs.addNew().set("fbasedataid", org);
        orgs.addNew().set("fbasedataid", presetOrg);
        DynamicObject grade = job.getDynamicObjectCollection("gradeentry").addNew();
        grade.set("grade", "M1");
        grade.set("gradetype", "A");
        grade.set("ismain", true);
        save(job);
        return job;
    }

    static List<MainEntityBo> export(DynamicObject job) {
        TransferDataParamBo paramBo = new TransferDataParamBo("tst_job", "tst_job", "id", "");
        paramBo.setCp("in");
        paramBo.setFieldValueList(Collections.singletonList(job.getPkValue()));
        return ServiceFactory.createInstance(IConfigItemDomainService.class).getConfItemData(paramBo, new ArrayList<>(2), 0);
    }

    @Test
    void exportsItemWithReferencedItemAndNotPresetBaseData() {
        DynamicObject job = saveSampleJob();
        List<MainEntityBo> mainEntityBoList = export(job);
        assertEquals("[tst_job, tst_position]", mainEntityBoList.stream().map(MainEntityBo::getEntityNumber).collect(Collectors.toList()).toString());
        MainEntityBo jobBo = mainEntityBoList.get(0);
        assertEquals(1, jobBo.getRowDataBoList().size());
        SysConfItemBo orgBo = jobBo.getSysConfItemBoList().get(0);
        assertEquals("tst_org", orgBo.getConfItemEntityNumber());
        Object orgId = ((DynamicObject) job.getDynamicObjectCollection("orgs").get(0).get("fbasedataid")).getPkValue();
        assertEquals(Collections.singleton(orgId), orgBo.getIdValSet());
        assertEquals(Collections.singleton(orgId), mainEntityBoList.get(1).getSysConfItemBoList().get(0).getIdValSet());
    }
}
