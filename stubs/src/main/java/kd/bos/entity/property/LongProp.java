/*
 * Stand-in for the host platform's long integer field property.
 */
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    /**
     * 是否为引用id列；元数据中的长整数字段都不是
     */
    public boolean isRefId() {
        return false;
    }

    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }

    @Override
    public int getDbType() {
        return java.sql.Types.BIGINT;
    }
}
