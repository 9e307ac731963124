/*
 * Stand-in for the host platform's field property: a value in a column of the entity's table.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    /**
     * 基础资料引用id属性；本平台的引用id随基础资料属性保存，没有单独的引用id属性
     */
    public boolean isRefId() {
        return false;
    }
}
