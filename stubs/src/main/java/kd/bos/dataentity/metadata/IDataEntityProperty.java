/*
 * Stand-in for the host platform's entity property interface.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    /**
     * 数据库字段名
     */
    String getAlias();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    /**
     * 不存数据库的属性；本平台的属性都存数据库
     */
    default boolean isDbIgnore() {
        return false;
    }
}
