/*
 * Decides whether an entity object belongs to the HR business by following references. It loads
 * the entity object by id, takes the application it points to through bizappid, and checks whether
 * that application's bizcloud number exists in hrcs_hrcloud. Both lookups go through entity
 * services taken from ServiceFactory once, when the class loads, and held in static fields, so
 * calls share no other state.
 */
package kd.hdtc.hrcc.business.application.external.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.application.external.IHbpEntityObjectDomainService;
import kd.hdtc.hrcc.business.application.external.entity.IHbpEntityObjectEntityService;
import kd.hdtc.hrcc.business.application.external.entity.IHrcsHrCloudEntityService;
import kd.hdtc.hrcc.business.common.ServiceFactory;

/**
 * @description 实体对象服务
 */
public class HbpEntityObjectDomainServiceImpl implements IHbpEntityObjectDomainService {

    private static final Log LOG = LogFactory.getLog(HbpEntityObjectDomainServiceImpl.class);

    private static final IHbpEntityObjectEntityService hbpEntityObjectEntityService = ServiceFactory.getService(IHbpEntityObjectEntityService.class);
    private static final IHrcsHrCloudEntityService hrcsHrCloudEntityService = ServiceFactory.getService(IHrcsHrCloudEntityService.class);

    @Override
    public boolean isHrEntityObject(String entityObjectId) {
        DynamicObject entityObject = hbpEntityObjectEntityService.queryByEntityObjectId(entityObjectId);
        if (entityObject == null) {
            LOG.warn("entityObjectId:{} is not exist!", entityObjectId);
            return false;
        }
        // A missing entity object and an entity with no application both return false with a
        // warning log, not an exception.
        DynamicObject app = entityObject.getDynamicObject("bizappid");
        if (app == null) {
            LOG.warn("entityNumber:{} of bizappid is not exist!", entityObject.getString("number"));
            return false;
        }
        // Any hrcs_hrcloud record with this number means HR. A blank cloud number makes
        // queryByNumber return null, so the answer is false.
        DynamicObject bizCloud = hrcsHrCloudEntityService.queryByNumber(app.getString("bizcloud.number"));
        return bizCloud != null;
    }
}
