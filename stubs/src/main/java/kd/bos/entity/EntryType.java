/*
 * Stand-in for the host platform's entry type: rows keyed by FENTRYID with FID to the parent.
 */
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
