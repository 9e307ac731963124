/*
 * Stand-in for the host platform's picture (file url) field property.
 */
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
}
