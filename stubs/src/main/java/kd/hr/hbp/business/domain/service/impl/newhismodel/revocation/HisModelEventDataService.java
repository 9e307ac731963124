/*
 * Stand-in for the HR base platform's history-model event data service. The event group of a
 * history-model entity is its hbp_hiseventgroup row (entity = the entity object of the entity); it
 * names the event, business-event and version-event entities (evententity, busevententity,
 * hisevententity, references to bos_entityobject).
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.revocation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class HisModelEventDataService {

    public static final String EVENT_GROUP_ENTITY = "hbp_hiseventgroup";

    private static final HisModelEventDataService INSTANCE = new HisModelEventDataService();

    public static HisModelEventDataService getInstance() {
        return INSTANCE;
    }

    /**
     * 实体的事件组；没有时为 null
     */
    public DynamicObject getEventGroupDyByEntity(String entityNumber) {
        List<DynamicObject> groups = EntityStore.load(EVENT_GROUP_ENTITY,
                new QFilter[]{new QFilter("entity.number", "=", entityNumber)}, null);
        return groups.isEmpty() ? null : groups.get(0);
    }
}
