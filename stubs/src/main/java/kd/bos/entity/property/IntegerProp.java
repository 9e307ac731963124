/*
 * Stand-in for the host platform's integer field property.
 */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    @Override
    public Class<?> getPropertyType() {
        return Integer.class;
    }

    @Override
    public int getDbType() {
        return java.sql.Types.INTEGER;
    }
}
