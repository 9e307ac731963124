/*
 * Stand-in for the host platform's check box field property.
 */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    @Override
    public Class<?> getPropertyType() {
        return Boolean.class;
    }

    @Override
    public int getDbType() {
        return java.sql.Types.CHAR;
    }
}
