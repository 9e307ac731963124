/*
 * Stand-in for the host platform's multi-select drop-down list field property.
 */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
