/*
 * Stand-in for the host platform's multi-basedata value: rows holding fbasedataid. A value loaded
 * from the database keeps the row ids it was loaded (or last saved) with, so that a save deletes
 * only the rows removed from it, not rows that others added since.
 */
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private Set<Object> snapshotPkIds;

    public MulBasedataDynamicObjectCollection() {
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        super(dynamicObjectType, parent);
    }

    /**
     * 加载时的行主键；未从数据库加载时为 null
     */
    public Set<Object> getSnapshotPkIds() {
        return snapshotPkIds;
    }

    public void markLoaded() {
        snapshotPkIds = new HashSet<>();
        forEach(row -> snapshotPkIds.add(row.getPkValue()));
    }
}
