/*
 * Stand-in for the host platform's business data helper: loads whole objects (references
 * navigable, entries filled) and saves them through the stand-in ORM.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityStore.ensureTables(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /**
     * selectProperties is not used here: the whole object is loaded with every property, where the
     * platform loads only the listed ones. loadSingle with filters ignores it the same way.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return EntityStore.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return load(type.getName(), null, new QFilter[]{new QFilter("id", "in", pkArray)});
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.loadReference(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> objects = EntityStore.load(entityName, filters, null);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : EntityStore.load(entityName, filters, null)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static boolean exists(String entityName) {
        return EntityMetadataCache.exists(entityName);
    }
}
