/*
 * Stand-in for the host platform's drop-down list field property.
 */
package kd.bos.entity.property;

import java.util.HashMap;
import java.util.Map;

public class ComboProp extends FieldProp {

    /**
     * 下拉项：值 -> 名称
     */
    private Map<String, String> items = new HashMap<>();

    public void setItems(Map<String, String> items) {
        this.items = items == null ? new HashMap<>() : items;
    }

    /**
     * 下拉项值对应的名称，无此项时为null
     */
    public String getItemByName(String value) {
        return items.get(value);
    }
}
