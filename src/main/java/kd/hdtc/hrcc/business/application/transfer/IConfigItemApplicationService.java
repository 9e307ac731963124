/*
 * Declares the transfer steps for configuration data. For a bill's own rows and its control-table
 * rows, it generates backup insert SQL and delete SQL and writes them into files. It then uploads
 * the backup file and records it. The entity variants choose rows with a QFilter and write to a
 * given temporary path and file name, while the control-table variants take explicit bill ids.
 * Each generator returns a boolean that reports whether the file was written.
 */
package kd.hdtc.hrcc.business.application.transfer;

import java.util.List;

import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.enums.TransferCtrExtEnum;

/**
 * @description 传输服务
 */
public interface IConfigItemApplicationService {

    /**
     * 生成备份数据sql并写入文件
     *
     * @param billNumber   单据标识
     * @param subTableName 分录表名
     * @param queryFilter  过滤条件
     * @param tmpPath      全量文件临时位置
     * @param bakFileName  备份的sql文件名称
     */
    boolean genBakEntityItselfDataSqlAndWriteIntoFile(String billNumber,
                                                      String subTableName,
                                                      QFilter queryFilter,
                                                      String tmpPath,
                                                      String bakFileName);

    /**
     * 生成控件数据备份的sql并写入文件
     *
     * @param billNumber         单据标识
     * @param billIds            数据ids
     * @param bakSqlFilePath     备份路径
     * @param bakDataSqlFileName 数据sql文件名
     * @return 是否成功写文件
     */
    boolean genEntityCtrTableKsqlAndWriteIntoFile(String billNumber,
                                                  List<Object> billIds,
                                                  String bakSqlFilePath,
                                                  String bakDataSqlFileName);

    /**
     * 生成本册表数据删除sql语句并写入文件
     *
     * @param billNumber   单据标识
     * @param subTableName 子表表名
     * @param queryFilter  过滤条件
     * @param tmpPath      文件路径
     * @param bakFileName  备份文件名
     * @return 是否成功
     */
    boolean genEntityDelSqlAndInsertBakFile(String billNumber,
                                            String subTableName,
                                            QFilter queryFilter,
                                            String tmpPath,
                                            String bakFileName);

    /**
     * 生成控制的delete语句并写入文件
     *
     * @param billNumber     单据标识
     * @param billIds        数据ids
     * @param bakSqlFilePath 备份路径
     * @param sqlFileName    数据sql文件名
     * @return 是否写入成功
     */
    boolean genEntityCtrTableDelSqlAndWriteFile(String billNumber,
                                                List<Object> billIds,
                                                String bakSqlFilePath,
                                                String sqlFileName);

    /**
     * 上传备份记录并记录上传备份记录明细
     *
     * @param billNumber      单据标识
     * @param entityNum       实体编码
     * @param path            备份文件路径
     * @param fileName        文件名称
     * @param isCanUploadFile 是否能上传文件
     */
    void uploadBakFileAndSaveRecord(String billNumber,
                                    String entityNum,
                                    String path,
                                    String fileName,
                                    boolean isCanUploadFile);

    /**
     * Takes an entity number, main table name, comma-joined id list and TransferCtrExtEnum value
     * and returns control-table data as Long ids. Unlike the translation method below, it declares
     * no checked exception.
     */
    List<Long> getCtrlTableDataList(String entityNumber, String mainTableName, String whereStr, TransferCtrExtEnum transferCtrExtEnum);

    /**
     * Translates the given ksql for the given database type and returns the result as a
     * StringBuilder that the caller can extend. A failure comes out as the checked
     * SqlTranslateException from the KSQL layer, which callers must catch or rethrow.
     */
    StringBuilder batchTranslateCurDataBaseSql(int dbType, String ksql) throws SqlTranslateException;
}
