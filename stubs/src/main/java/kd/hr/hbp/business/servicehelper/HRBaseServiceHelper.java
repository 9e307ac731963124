/*
 * Stand-in for the HR base platform's entity helper: new objects, loads and saves of one entity
 * through the stand-in ORM.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /**
     * 加载满足条件的完整对象
     */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        List<DynamicObject> objects = EntityStore.load(entityName, filters, null);
        return objects.toArray(new DynamicObject[0]);
    }

    public Object[] save(DynamicObject[] dynamicObjects) {
        return dynamicObjects.length == 0 ? dynamicObjects : EntityStore.save(dynamicObjects);
    }
}
