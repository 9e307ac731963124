/*
 * Stand-in for the host platform's entity type interface.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    /**
     * 数据库表名
     */
    String getAlias();

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();

    IDataEntityProperty getPrimaryKey();
}
