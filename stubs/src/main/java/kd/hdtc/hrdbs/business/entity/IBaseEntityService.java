/*
 * Working replacement of the base library's entity service: the data access of one entity.
 */
package kd.hdtc.hrdbs.business.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IBaseEntityService {

    String getEntityNumber();

    DynamicObject[] query(String selectFields, QFilter[] filters);

    DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy);

    DynamicObject queryOne(String selectFields, QFilter[] filters);

    List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters);

    List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters, String orderBy);

    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    DynamicObject[] queryPageCollection(String selectFields, QFilter[] filters, String orderBy, int pageIndex, int pageSize);

    int count(QFilter[] filters);

    Object save(DynamicObject dynamicObject);

    Object save(DynamicObject[] dynamicObjects);

    void delete(Object[] ids);

    void deleteByFilter(QFilter[] filters);

    DynamicObject generateEmptyDynamicObject();

    Map<Object, DynamicObject> getMapFromCache(String selectFields, QFilter[] filters);
}
