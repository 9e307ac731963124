/*
 * Stand-in for the host platform's text field property.
 */
package kd.bos.entity.property;

public class TextProp extends VarcharProp {
}
