/*
 * Stand-in for the host platform's multi-language text (stored in the <table>_L table) field property.
 */
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {

    @Override
    public Class<?> getPropertyType() {
        return kd.bos.dataentity.entity.ILocaleString.class;
    }
}
