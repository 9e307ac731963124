/*
 * Stand-in for the host platform's ORM entry point: flat queries through the stand-in engine.
 */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * 平铺查询，行的键为选择字段（可为点路径）
     */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return EntityStore.query(entityName, selectFields, filters, orderBy, -1);
    }
}
