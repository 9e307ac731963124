package kd.hdtc.hrcc.business.domain.config.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * @desc 数据库迁移系统基础配置实体服务
 */
public interface IHRCCBaseConfigEntityService extends IBaseEntityService {

    /**
     * 通过配置项编号查询基础配置项值
     *
     * @param baseConfigNumber 配置项编号
     * @return 基础配置项值
     */
    String queryBaseConfigValueByNumber(String baseConfigNumber);

    /**
     * 通过配置项编号List查询基础配置项值
     *
     * @param baseConfigNumbers 配置项编号List
     * @return 基础配置项值
     */
    Map<String, String> queryBaseConfigValueByNumberList(List<String> baseConfigNumbers);

    /**
     * 从配置表获取迁移关联黑名单
     *
     * @return  迁移关联黑名单
     */
    Set<String> getRelBaseEntityBlackList();

    /**
     * 从配置表获取迁移关联F7字段白名单
     *
     * @return 实体编码与F7字段白名单的映射
     */
    Map<String, Set<String>> getEntityRelF7White();

    /**
     * 从配置表获取人员信息相关F7控件白名单
     *
     * @return  人员信息相关F7控件白名单
     */
    Set<String> getEntityRelF7PersonFieldWhite();

    /**
     * 获取批量导入配置
     *
     * @return 单次导入最大条数
     */
    Integer getFileImportBatchSize();

    /**
     * 获取批量导入配置
     *
     * @return 单次导入最大条数
     */
    Integer getFileImportHetBatchSize();

    /**
     * 获取附件导入分割符
     *
     * @return 附件导入分割符
     */
    String getFileImportFileComma();
}
