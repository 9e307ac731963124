/*
 * Stand-in for the host platform's attachment (multi-basedata of bd_attachment) field property.
 */
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
}
