/*
 * Stand-in for the host platform's long integer field property.
 */
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }

    @Override
    public int getDbType() {
        return java.sql.Types.BIGINT;
    }
}
