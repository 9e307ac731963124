/*
 * Stand-in for the host platform's date and time field property.
 */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    @Override
    public Class<?> getPropertyType() {
        return java.util.Date.class;
    }

    @Override
    public int getDbType() {
        return java.sql.Types.TIMESTAMP;
    }
}
