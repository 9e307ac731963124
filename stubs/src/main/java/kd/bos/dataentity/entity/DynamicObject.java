/*
 * Stand-in for the host platform's dynamic object: property values by name. A basedata property
 * may hold the referenced object or only its id; the object is loaded on first read. Dotted names
 * ("group.number") are read through references, and "<basedata>_id" reads a reference's id; a
 * property may also be read under its column name (a multi-basedata row's "FPKID").
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.EntityStore;

/**
 * Keeps property values by name in insertion order, seeding id with 0 and any property defaults at
 * construction. A read tries the type's property by name, then by column alias, then the stored
 * value, then a "_id" suffix on a basedata property, then a dotted path. Reads fill values lazily
 * and cache them back: entry and multi-basedata properties get an empty collection owned by this
 * object, a basedata id becomes the object from EntityStore.loadReference, and a String
 * multi-language value becomes a LocaleString. Typed getters build on get, so a missing value
 * gives 0, false or BigDecimal.ZERO.
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType dynamicObjectType;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
        for (IDataEntityProperty property : dynamicObjectType.getProperties()) {
            if (property instanceof LongProp && "id".equals(property.getName())) {
                values.put("id", 0L);
            } else if (property instanceof DynamicProperty && ((DynamicProperty) property).getDefaultValue() != null) {
                values.put(property.getName(), ((DynamicProperty) property).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public DynamicObjectType getDataEntityType() {
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return dynamicObjectType.getProperty(name) != null || values.containsKey(name);
    }

    public Object get(String name) {
        IDataEntityProperty property = dynamicObjectType.getProperty(name);
        if (property == null && !values.containsKey(name)) {
            property = dynamicObjectType.getProperties().stream().filter(prop -> name.equals(prop.getAlias())).findFirst().orElse(null);
        }
        if (property != null) {
            return get(property);
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id")) {
            IDataEntityProperty refProperty = dynamicObjectType.getProperty(name.substring(0, name.length() - 3));
            if (refProperty instanceof BasedataProp) {
                Object value = values.get(refProperty.getName());
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value == null ? 0L : value;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        String name = property.getName();
        Object value = values.get(name);
        if (value == null && (property instanceof EntryProp || property instanceof MulBasedataProp)) {
            DynamicObjectType itemType = property instanceof EntryProp
                    ? ((EntryProp) property).getDynamicCollectionItemPropertyType()
                    : ((MulBasedataProp) property).getDynamicCollectionItemPropertyType();
            value = property instanceof EntryProp ? new DynamicObjectCollection(itemType, this)
                    : new MulBasedataDynamicObjectCollection(itemType, this);
            values.put(name, value);
        } else if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = EntityStore.loadReference(((BasedataProp) property).getBaseEntityId(), value);
            values.put(name, value);
        } else if (property instanceof MuliLangTextProp && value instanceof String) {
            value = new LocaleString((String) value);
            values.put(name, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = dynamicObjectType.getProperty(name);
        if (property == null && name.endsWith("_id")
                && dynamicObjectType.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            name = name.substring(0, name.length() - 3);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    /**
     * 已赋值的属性（不加载引用）
     */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return dynamicObjectType.getName() + values;
    }
}
