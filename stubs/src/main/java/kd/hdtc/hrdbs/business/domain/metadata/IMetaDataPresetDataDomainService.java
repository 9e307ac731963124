/*
 * Working replacement of the base library's preset-data service interface.
 */
package kd.hdtc.hrdbs.business.domain.metadata;

public interface IMetaDataPresetDataDomainService {

    /**
     * 实体数据的预置脚本：主表中满足 where 的行及其在实体各表中的行的 INSERT 语句
     *
     * @param entityNumber     实体编码
     * @param mainTableWhere   主表上的 where 条件，如 "FID IN (1,2)"
     * @return 脚本，无数据时为空串
     */
    String getPresetDataString(String entityNumber, String mainTableWhere);
}
