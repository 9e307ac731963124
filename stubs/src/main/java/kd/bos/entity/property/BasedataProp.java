/*
 * Stand-in for the host platform's basedata (F7) field property: the column holds the referenced
 * object's id, the property value is the referenced object.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp implements IBasedataField {

    private String baseEntityId;

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /**
     * 引用实体的编码字段名（有 number 字段时），否则 null
     */
    public String getNumberProp() {
        return getNumbProp() == null ? null : "number";
    }

    public IDataEntityProperty getNumbProp() {
        return refProperty("number");
    }

    /**
     * 引用实体的名称字段名（有 name 字段时），否则 null
     */
    public String getDisplayProp() {
        return getDispProp() == null ? null : "name";
    }

    public IDataEntityProperty getDispProp() {
        return refProperty("name");
    }

    private IDataEntityProperty refProperty(String name) {
        return EntityMetadataCache.exists(baseEntityId) ? getComplexType().getProperty(name) : null;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }

    @Override
    public int getDbType() {
        return java.sql.Types.BIGINT;
    }
}
