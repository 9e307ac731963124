/*
 * Stand-in for the host platform's entry type: rows keyed by FENTRYID with FID to the parent (a
 * sub-entry's rows keyed by FDETAILID with FENTRYID to the parent entry row).
 */
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
