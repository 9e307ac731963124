/*
 * Stand-in for the host platform's factory of data managers: one per entity type, with its tables
 * created in the stand-in database.
 */
package kd.bos.orm.datamanager;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.dataentity.DataManagerImplement;

public class DataManagerUtils {

    public static IDataManager getDataManager(MainEntityType entityType) {
        EntityStore.ensureTables(entityType.getName());
        return new DataManagerImplement(entityType);
    }
}
