/*
 * Stand-in for the host platform's multi-basedata field: rows (FPKID, FID, FBASEDATAID) in a table
 * of its own, each row's fbasedataid being the referenced object.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty implements IBasedataField {

    private String baseEntityId;
    private String tableName;
    private DynamicObjectType itemType;

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        if (itemType == null) {
            itemType = new DynamicObjectType(getName());
            itemType.setAlias(tableName);
            itemType.setParent(getParent());
            LongProp pk = new LongProp();
            pk.setName("id");
            pk.setAlias("FPKID");
            itemType.addProperty(pk);
            BasedataProp basedata = new BasedataProp();
            basedata.setName("fbasedataid");
            basedata.setAlias("FBASEDATAID");
            basedata.setBaseEntityId(baseEntityId);
            itemType.addProperty(basedata);
        }
        return itemType;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }

    @Override
    public boolean isDbColumn() {
        return false;
    }
}
