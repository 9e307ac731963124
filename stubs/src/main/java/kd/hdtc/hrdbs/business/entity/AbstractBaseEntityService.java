/*
 * Working replacement of the base library's entity service base class: every helper bound to the
 * entity named in the constructor, on the platform's data helpers.
 */
package kd.hdtc.hrdbs.business.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractBaseEntityService implements IBaseEntityService {

    private final String entityNumber;

    protected AbstractBaseEntityService(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityNumber, selectFields, filters, orderBy);
    }

    @Override
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityNumber, selectFields, filters);
    }

    @Override
    public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters) {
        return queryOriginalList(selectFields, filters, null);
    }

    @Override
    public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters, String orderBy) {
        return new ArrayList<>(QueryServiceHelper.query(entityNumber, selectFields, filters, orderBy));
    }

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityNumber, null, filters);
    }

    @Override
    public DynamicObject[] queryPageCollection(String selectFields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<DynamicObject> objects = EntityStore.load(entityNumber, filters, orderBy);
        int from = Math.min(objects.size(), Math.max(0, pageIndex) * pageSize);
        return objects.subList(from, Math.min(objects.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }

    @Override
    public int count(QFilter[] filters) {
        return EntityStore.load(entityNumber, filters, null).size();
    }

    @Override
    public Object save(DynamicObject dynamicObject) {
        return EntityStore.save(new DynamicObject[]{dynamicObject})[0];
    }

    @Override
    public Object save(DynamicObject[] dynamicObjects) {
        return EntityStore.save(dynamicObjects);
    }

    @Override
    public void delete(Object[] ids) {
        EntityStore.delete(entityNumber, ids);
    }

    @Override
    public void deleteByFilter(QFilter[] filters) {
        Object[] ids = EntityStore.load(entityNumber, filters, null).stream().map(DynamicObject::getPkValue).toArray();
        EntityStore.delete(entityNumber, ids);
    }

    @Override
    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityNumber);
    }

    @Override
    public Map<Object, DynamicObject> getMapFromCache(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityNumber, selectFields, filters);
    }
}
