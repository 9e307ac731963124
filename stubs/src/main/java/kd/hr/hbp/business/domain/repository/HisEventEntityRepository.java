/*
 * Stand-in for the HR base platform's repository of history-model business events (rows with boid
 * and event).
 */
package kd.hr.hbp.business.domain.repository;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisEventEntityRepository {

    /**
     * 仍引用这些事件的、其它业务对象的业务事件：event 在 eventIds 中且 boid 不在 boIds 中
     */
    public static DynamicObject[] queryBussEventByEventIds(HRBaseServiceHelper bussEventHelper, Long[] boIds, Long[] eventIds) {
        if (eventIds == null || eventIds.length == 0) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("event", "in", Arrays.asList(eventIds));
        if (boIds != null && boIds.length > 0) {
            filter.and(new QFilter("boid", "not in", Arrays.asList(boIds)));
        }
        return bussEventHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }
}
