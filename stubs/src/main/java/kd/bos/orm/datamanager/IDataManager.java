/*
 * Stand-in for the host platform's data manager of an entity type.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IDataManager {

    IDataEntityType getDataEntityType();
}
