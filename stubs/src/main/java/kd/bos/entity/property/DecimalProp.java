/*
 * Stand-in for the host platform's decimal field property.
 */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    @Override
    public Class<?> getPropertyType() {
        return java.math.BigDecimal.class;
    }

    @Override
    public int getDbType() {
        return java.sql.Types.DECIMAL;
    }
}
