/*
 * Stand-in for the HR base platform's history-model delete service. Deleting the event data of
 * business objects removes, for the entity's event group: their business events (boid in the
 * ids), the version events of those business events (busievent), and the events that no business
 * event of another object still refers to. The entity's own rows are left to the caller.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.repository.HisEventEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.HisModelEventDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisDeleteService {

    private static final HisDeleteService INSTANCE = new HisDeleteService();

    public static HisDeleteService getInstance() {
        return INSTANCE;
    }

    public void deleteBoEventData(HisBaseBo hisBaseBo) {
        if (hisBaseBo == null || hisBaseBo.getBoIdList().isEmpty()) {
            return;
        }
        DynamicObject group = HisModelEventDataService.getInstance().getEventGroupDyByEntity(hisBaseBo.getEntityNumber());
        if (group == null) {
            return;
        }
        String eventEntity = number(group, "evententity");
        String bussEventEntity = number(group, "busevententity");
        String versionEventEntity = number(group, "hisevententity");
        if (bussEventEntity == null) {
            return;
        }
        Set<Object> bussEventIds = new HashSet<>();
        Set<Long> eventIds = new HashSet<>();
        for (DynamicObject bussEvent : EntityStore.load(bussEventEntity,
                new QFilter[]{new QFilter("boid", "in", hisBaseBo.getBoIdList())}, null)) {
            bussEventIds.add(bussEvent.getPkValue());
            eventIds.add(bussEvent.getLong("event"));
        }
        if (bussEventIds.isEmpty()) {
            return;
        }
        if (versionEventEntity != null) {
            Object[] versionEventIds = EntityStore.load(versionEventEntity,
                    new QFilter[]{new QFilter("busievent", "in", bussEventIds)}, null).stream().map(DynamicObject::getPkValue).toArray();
            EntityStore.delete(versionEventEntity, versionEventIds);
        }
        EntityStore.delete(bussEventEntity, bussEventIds.toArray());
        eventIds.remove(0L);
        if (eventEntity != null && !eventIds.isEmpty()) {
            for (DynamicObject other : HisEventEntityRepository.queryBussEventByEventIds(new HRBaseServiceHelper(bussEventEntity),
                    hisBaseBo.getBoIdList().toArray(new Long[0]), eventIds.toArray(new Long[0]))) {
                eventIds.remove(other.getLong("event"));
            }
            EntityStore.delete(eventEntity, eventIds.toArray());
        }
    }

    private static String number(DynamicObject group, String property) {
        DynamicObject entityObject = group.getDynamicObject(property);
        return entityObject == null ? null : entityObject.getString("number");
    }
}
