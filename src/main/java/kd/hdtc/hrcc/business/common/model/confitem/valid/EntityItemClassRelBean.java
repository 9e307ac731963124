/*
 * Holds, for one row identified by its primary key, the value of its item-class type property and
 * a map of item-class related F7 property values. Either constructor sets the key, but the type
 * value and the map stay null until set, so readers must allow for null.
 */
package kd.hdtc.hrcc.business.common.model.confitem.valid;

import java.util.Map;

public class EntityItemClassRelBean {

    /**
     * Typed as Object, so key values of any type are stored as given.
     */
    private Object rowDataPkId;
    /**
     * 事项分类类型属性值
     */
    private String itemClassTypeProVal;
    /**
     * 事项分类关联的F7属性值
     */
    private Map<String, Object> itemClassRelF7Map;

    public EntityItemClassRelBean(Object rowDataPkId) {
        this.rowDataPkId = rowDataPkId;
    }

    public EntityItemClassRelBean(Object rowDataPkId, String itemClassTypeProVal) {
        this.rowDataPkId = rowDataPkId;
        this.itemClassTypeProVal = itemClassTypeProVal;
    }

    public Object getRowDataPkId() {
        return rowDataPkId;
    }

    public void setRowDataPkId(Object rowDataPkId) {
        this.rowDataPkId = rowDataPkId;
    }

    public String getItemClassTypeProVal() {
        return itemClassTypeProVal;
    }

    public void setItemClassTypeProVal(String itemClassTypeProVal) {
        this.itemClassTypeProVal = itemClassTypeProVal;
    }

    public Map<String, Object> getItemClassRelF7Map() {
        return itemClassRelF7Map;
    }

    public void setItemClassRelF7Map(Map<String, Object> itemClassRelF7Map) {
        this.itemClassRelF7Map = itemClassRelF7Map;
    }
}
