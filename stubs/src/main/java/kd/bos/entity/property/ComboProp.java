/*
 * Stand-in for the host platform's drop-down list field property.
 */
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
}
