package kd.hdtc.hrcc.business;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 每个测试使用新的账套（独立的内存数据库）
 */
public abstract class AccountTestBase {

    @BeforeEach
    void useNewAccount() {
        RequestContext.get().setAccountId("t" + UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * 保存一条数据，参数为字段名与值交替
     */
    protected static DynamicObject save(String entityNumber, Object... fieldValues) {
        IBaseEntityService service = CommonEntityServiceFactory.getEntityService(entityNumber);
        DynamicObject dyn = service.generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            dyn.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        service.save(dyn);
        return dyn;
    }
}
