/*
 * Stand-in for the host platform's sub-entry field property.
 */
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
