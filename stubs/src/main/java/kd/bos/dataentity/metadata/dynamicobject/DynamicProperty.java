/*
 * Stand-in for the host platform's dynamic property: a named value of a DynamicObject stored in a
 * column (alias) of its entity's table.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.sql.Types;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Holds a property's name, column alias, owner type, display name and default value; without a set
 * display name it answers one built from the name, and it counts as a column only when the alias
 * is non-empty.
 */
public class DynamicProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private IDataEntityType parent;
    private LocaleString displayName;
    private Object defaultValue;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }

    /**
     * java.sql.Types 中的数据库类型
     */
    public int getDbType() {
        return Types.VARCHAR;
    }

    /**
     * 属性是否存放在本实体表的列中
     */
    public boolean isDbColumn() {
        return alias != null && !alias.isEmpty();
    }

    @Override
    public String toString() {
        return name;
    }
}
