/*
 * Backs up entity data as SQL script files and adds delete statements for the same rows. The ids
 * matching a delete filter are queried, and preset-data ksql for those ids is appended to a data
 * file in batches. Control-table ksql is appended after it, and DELETE statements are inserted at
 * the front of a script file. The data file can then be zipped and uploaded, and a backup log
 * record is saved. Metadata lookups give each entity's main table alias and DB route, and the
 * control-table methods loop over every TransferCtrExtEnum value.
 */
package kd.hdtc.hrcc.business.application.transfer.impl;

import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hdtc.hrcc.business.application.transfer.IConfigItemApplicationService;
import kd.hdtc.hrcc.business.application.transfer.model.EntityDataDelSqlGeneratorBo;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.TransferCtrExtEnum;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.domain.transfer.configitem.impl.ConfigItemDomainServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfBakLogEntityService;
import kd.hdtc.hrdbs.business.domain.metadata.IMetaDataPresetDataDomainService;
import kd.hdtc.hrdbs.business.domain.metadata.impl.MetaDatePresetDataDomainServiceImpl;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.enums.EnumResponseCode;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 转移配置项Service
 *
 */
public class  ConfigItemApplicationServiceImpl implements IConfigItemApplicationService {
    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);
    /**
     * Ids per preset-data query. For 450 ids there are (450 + 199) / 200 = 3 pages, of 200, 200
     * and 50 ids.
     */
    private static final int batchSize = 200;
    private final IMetaDataPresetDataDomainService metaDatePresetDataDomainService = new MetaDatePresetDataDomainServiceImpl();
    /**
     * Prefix of the id filter; a closing ')' is appended after the joined ids, giving for example
     * "FID IN (1,2,3)".
     */
    private static final String Q_FILTER_STRING = "FID IN (";
    private final IConfBakLogEntityService configBakLogEntityService = ServiceFactory.getService(IConfBakLogEntityService.class);
    /**
     * 当前用户id
     */
    private final Long curUserId = RequestContext.get().getCurrUserId();

    /**
     * 生成实体自身数据的sql，并写入文件
     * @param synConfItemEntityNum 配置项实体编码
     * @param entityNumber         表格编码
     * @param delFilter            过滤条件
     * @param bakSqlFilePath       备份路径
     * @param sqlFileName          数据sql文件名
     * @return 是否成功
     */
    @Override
    public boolean genBakEntityItselfDataSqlAndWriteIntoFile(String synConfItemEntityNum,
                                                             String entityNumber, QFilter delFilter, String bakSqlFilePath, String sqlFileName) {
        // A null filter selects nothing, so the method returns false before any query runs.
        if (delFilter == null) {
            return false;
        }
        long startTime = System.currentTimeMillis();
        // 根据过滤条件查出要备份的数据，生成包含实体内部表的完整sql
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        // Only the id column is loaded, because the ids are used just to build per-batch filters.
        List<DynamicObject> dbEntityDataDynList = entityService.queryOriginalList("id", delFilter.toArray());
        try {
            // No matching rows returns false; the finally block still logs the elapsed time.
            if (CollectionUtils.isEmpty(dbEntityDataDynList)) {
                return false;
            }
            List<Object> bakPkIdList =
                    dbEntityDataDynList.stream().map(dyn -> dyn.get("id")).collect(Collectors.toList());
            getDbType(entityNumber);
            // Ceiling division, so a final partial page is still processed.
            int totalPages = (bakPkIdList.size() + batchSize - 1) / batchSize;
            LOG.info("batchSaveEntitySynLogData,newDataDynList.size={},totalPages={}", bakPkIdList.size(),
                    totalPages);
            for (int i = 0; i < totalPages; i++) {
                int fromIndex = i * batchSize;
                int toIndex = Math.min(fromIndex + batchSize, bakPkIdList.size());
                // The sublist is a view of bakPkIdList covering [fromIndex, toIndex).
                List<Object> subList = bakPkIdList.subList(fromIndex, toIndex);
                StringBuilder bakSqlSb = new StringBuilder();
                // 表+实体编码  标识转移配置项-表+实体
                if (i == 0) {
                    bakSqlSb.append("-- ").append(synConfItemEntityNum).append(",").append(entityNumber);
                }
                // Ids [11, 12] become "11,12", so this batch's filter is "FID IN (11,12)".
                String batchIdStrJoin = Joiner.on(',').join(subList);
                    // Preset-data ksql is generated only for the ids in the current batch.
                    String ksql =
                            metaDatePresetDataDomainService.getPresetDataString(entityNumber, Q_FILTER_STRING + batchIdStrJoin + ')');
                    // A batch that yields no ksql writes nothing, and the loop goes on to the next
                    // batch.
                    if(!StringUtils.isEmpty(ksql)){
                        StringBuilder entityKSqlSb = new StringBuilder(ksql);
                        // 放一行空行
                        if (!StringUtils.isEmpty(entityKSqlSb.toString())) {
                            // A CRLF ends each batch's block, so blocks from successive batches
                            // stay on separate lines in the appended file.
                            entityKSqlSb.append("\r\n");
                            FileUtils.writeStr2File(null, sqlFileName, entityKSqlSb.toString());
                        }
                    }
               }
        }catch (Exception exception){
            // Any failure is wrapped with code FAIL_501 and the exception text. Batches written
            // before the failure stay in the file.
            LOG.error("genBakEntityDataSqlAndWriteIntoFile,is,error.", exception);
            throw new HDTCBizException(
                    new ErrorCode(EnumResponseCode.FAIL_501.getCode(), ThrowableUtils.toString(exception)),
                    new Object[0]);
        }finally {
            // Runs on every exit path, including the early false return and exceptions.
            LOG.info("genBakEntityItselfDataSqlAndWriteIntoFile,synConfItemEntityNum={},entityNumber={},cost={}ms",
                    synConfItemEntityNum, entityNumber, System.currentTimeMillis() - startTime);
        }
        // Returns true once rows exist, even if every batch produced empty ksql.
        return true;
    }

    /**
     * 批量翻译sql
     * @param dbType 数据库类型
     * @param ksql ksql
     * @return StringBuilder
     * @throws SqlTranslateException
     */
    @Override
    public StringBuilder batchTranslateCurDataBaseSql(int dbType, String ksql) throws SqlTranslateException {
        // Number of script lines passed to each translate call.
        int ksqlBatchSize = 2000;
        StringBuilder entityKSqlSb = new StringBuilder();
        // Empty input gives an empty builder without calling the translator.
        if (StringUtils.isEmpty(ksql)) {
            return entityKSqlSb;
        }
        // Splits on runs of CR/LF, so blank lines are dropped. For example "a\r\n\r\nb" becomes
        // [a, b].
        List<String> ksqlList = Arrays.asList(ksql.split("[\\r\\n]+"));
        // For 4500 lines there are 3 pages, of 2000, 2000 and 500 lines.
        int ksqlTotalPages = (ksqlList.size() + ksqlBatchSize - 1) / ksqlBatchSize;
        for (int j = 0; j < ksqlTotalPages; j++) {
            int fromIndexKsql = j * ksqlBatchSize;
            int toIndexKsql = Math.min(fromIndexKsql + ksqlBatchSize, ksqlList.size());
            List<String> ksqlBatchList = ksqlList.subList(fromIndexKsql, toIndexKsql);
            StringBuilder ksqlBatchSb = new StringBuilder();
            // Each line gets its CRLF back so the translator sees whole statements line by line.
            ksqlBatchList.forEach(ksqlStr -> ksqlBatchSb.append(ksqlStr).append("\r\n"));
            // Translated pages are appended in order. A SqlTranslateException on any page
            // propagates and the partial builder is not returned.
            entityKSqlSb.append(TransUtil.translate(ksqlBatchSb.toString(), dbType, new FormatOptions()));
        }
        return entityKSqlSb;
    }

    /**
     * 生成控制表的ksql,并写入文件
     * @param entityNumber     表格编码
     * @param idList           id列表
     * @param bakDataSqlFileName 数据sql文件名
     */
    @Override
    public boolean genEntityCtrTableKsqlAndWriteIntoFile(String entityNumber, List<Object> idList, String bakSqlFilePath, String bakDataSqlFileName) {
        long startTime = System.currentTimeMillis();
        EntityBo entityBo = new EntityBo(entityNumber);
        // Entities without base-data control have no control tables, so the method returns false.
        if (!MetadataUtils.checkBaseDataCtrl(entityNumber)) {
            return false;
        }
        // The main entity type's alias serves as the main table name that the control table
        // suffixes are added to.
        String mainTableName = MetadataUtils.getMainEntityType(entityNumber).getAlias();
        if (StringUtils.isEmpty(mainTableName)) {
            return false;
        }
        // An empty idList gives an empty string, and getCtrlTableDataList then returns an empty
        // list for every suffix.
        String    whereStr = Joiner.on(",").join(idList);
        boolean isWriteSuccess = false;
        // 只要有一张表有数据,就返回true
        for (TransferCtrExtEnum transferCtrExtEnum : TransferCtrExtEnum.values()) {
            // Only the ids that actually exist in this control table come back.
            List<Long> ctrTableQueryResultList = getCtrlTableDataList(entityNumber, mainTableName, whereStr, transferCtrExtEnum);
            if (!CollectionUtils.isEmpty(ctrTableQueryResultList)) {
                StringBuilder whereSb = new StringBuilder();
                // The filter uses the found values, for example "<ext field> IN (11,12)", not the
                // full input list.
                whereSb.append(transferCtrExtEnum.getExtFieldName()).append(" IN (").append(Joiner.on(",").join(ctrTableQueryResultList)).append(")");
                // Table name is the upper-cased main table plus the enum suffix, read through the
                // entity's own DB route.
                String tableKSql = entityBo.getTableKSql(mainTableName.toUpperCase() + transferCtrExtEnum.getExtSuffix(), getDBRoute(entityNumber), whereSb);
                // Appends this table's ksql plus CRLF to the data file.
                FileUtils.writeStr2File(null, bakDataSqlFileName, tableKSql + "\r\n");
                isWriteSuccess = true;
            }
        }

        LOG.info("genEntityCtrTableKsqlAndWriteIntoFile,entityNumber={},cost={}ms",
                entityNumber, System.currentTimeMillis() - startTime);
        // True when at least one control table had rows and was written.
        return isWriteSuccess;
    }

    /**
     * 获取ctrTable数据列表
     * @param entityNumber       表格编码
     * @param mainTableName     主表名称
     * @param whereStr          where条件
     * @param transferCtrExtEnum ctrTable的后缀
     * @return ctrTable数据列表
     */
    @Override
    public List<Long> getCtrlTableDataList(String entityNumber, String mainTableName, String whereStr,
                                           TransferCtrExtEnum transferCtrExtEnum) {

        // Any blank argument returns a new empty list without querying.
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(mainTableName) || StringUtils.isEmpty(whereStr)) {
            return new ArrayList<>();
        }
        // Collects the key column of each row as a long, in result set order.
        ResultSetHandler<List<Long>> action = rs -> {
            List<Long> list = new ArrayList<>(10);
            while (rs.next()) {
                list.add(rs.getLong(transferCtrExtEnum.getExtFieldName()));
            }
            return list;
        };
        // The main table name is upper-cased and trimmed before the suffix is added, so a name
        // such as "t_x " becomes "T_X" plus the suffix.
        String tableName = mainTableName.toUpperCase().trim() + transferCtrExtEnum.getExtSuffix();
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Selects the key column filtered by the same column, so the result is the subset of
        // whereStr values present in the table.
        sqlBuilder.append("SELECT ").append(transferCtrExtEnum.getExtFieldName()).append(" FROM ").append(tableName).append(" WHERE ").append(transferCtrExtEnum.getExtFieldName()).append(" IN (").append(whereStr).append(")");
        // The query runs on the DB route of the entity's main type.
        return DB.query(getDBRoute(entityNumber), sqlBuilder, action);
    }

    /**
     * 获取数据库类型
     * @return 数据库类型
     */
    private int getDbType(String entityNumber) {
        // Numeric code of the database type behind the entity's route.
        return DB.getDBType(getDBRoute(entityNumber)).getValue();
    }

    /**
     * 获取数据库路由
     * @return 数据库路由
     */
    private DBRoute getDBRoute(String entityNumber) {
        // The route key comes from the main entity type metadata.
        String dbRouteKey = MetadataUtils.getMainEntityType(entityNumber).getDBRouteKey();
        return DBRoute.of(dbRouteKey);
    }


    /**
     * 上传备份文件并保存记录
     *
     * @param confItemNum   配置项编码
     * @param entityNum     实体编码
     * @param bakSqlFilePath    备份文件路径
     * @param dataSqlFileName   数据sql文件名
     * @param isCanUploadFile   是否能上传文件
     */
    @Override
    public void uploadBakFileAndSaveRecord(String confItemNum, String entityNum, String bakSqlFilePath, String dataSqlFileName, boolean isCanUploadFile) {
        // Logged before the flag check, so calls that do nothing are logged too.
        LOG.info("uploadBakFileAndSaveRecord,confItemNum={},entityNum={},dataSqlFileName={},bakSqlFilePath={}",
                confItemNum, entityNum, dataSqlFileName, bakSqlFilePath);
        try {
            // When uploading is not allowed, nothing is zipped, uploaded or recorded.
            if (!isCanUploadFile) {
                return;
            }
            File file = new File(bakSqlFilePath + File.separator + dataSqlFileName);
            // A missing or zero-length data file means there is nothing to back up, so the method
            // returns without saving a log record.
            if (!file.exists() || file.length() <= 0) {
                return;
            }
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
            // The zip name replaces ".sql" in the data file name, so "a.sql" gives "a.zip".
            String zipFileName = dataSqlFileName.replace(".sql", ".zip");
            // File handles under bakSqlFilePath; they are used for the upload and for deleting the
            // local files.
            File zipSqlFile = FileUtils.createFile(bakSqlFilePath, zipFileName);
            File sqlBakDataFile = FileUtils.createFile(bakSqlFilePath, dataSqlFileName);
            FileUtils.toZip(dataSqlFileName, zipFileName);
            File zipFile = new File(bakSqlFilePath + File.separator + zipFileName);
            LOG.info("uploadBakFileAndSaveRecord,confItemNum={},entityNum={},zipFile.length={}",
                confItemNum, entityNum, zipFile.length());
            // The returned map supplies uploadId, serverUrl and clientUrl for the backup log.
            Map<String, String> uploadRetMap = FileUtils.uploadFile(zipFileName, zipSqlFile.getPath());
            // An empty upload result is treated as a failure and rethrown below as
            // HDTCBizException.
            if (ObjectUtils.isEmpty(uploadRetMap)) {
                throw new HDTCBizException("uploadRetMap is empty.");
            }
                // 保存备份记录
            saveConfBakDataLog(confItemNum, entityNum, dataEntityType.getAppId(), uploadRetMap, zipFileName);
             // 删除本地文件
                FileUtils.deleteLocalFile(sqlBakDataFile);
                // Local files are deleted only after the log record is saved, so on any failure
                // they remain on disk.
                FileUtils.deleteLocalFile(zipSqlFile);
            }catch (Exception exception){
            // Logs with the data file name and rethrows with only the exception text.
            LOG.error("synBakDataSqlFileName=" + dataSqlFileName, exception);
            throw new HDTCBizException(ThrowableUtils.toString(exception));
        }
    }

    /**
     * 保存配置备份日志
     *
     * @param confItemNum 配置项编码
     * @param entityNum    实体编码
     * @param appId        应用id
     * @param uploadRetMap 附件上传返回Map
     */
    private void saveConfBakDataLog(String confItemNum, String entityNum, String appId, Map<String, String> uploadRetMap, String zipFileName) {
        // Starts from a new empty backup log record.
        DynamicObject configBakLogDyn = configBakLogEntityService.generateEmptyDynamicObject();
        configBakLogDyn.set("confentitynumber", confItemNum);
        configBakLogDyn.set("appid", appId);
        configBakLogDyn.set("bakfilename", zipFileName);
        configBakLogDyn.set("entitynumber", entityNum);
        // Upload keys are copied as returned; a missing key stores null.
        configBakLogDyn.set("uploadid", uploadRetMap.get("uploadId"));
        configBakLogDyn.set("serverurl", uploadRetMap.get("serverUrl"));
        configBakLogDyn.set("clienturl", uploadRetMap.get("clientUrl"));
        // The creator is the user id read from the request context when this instance was built.
        configBakLogDyn.set("creator", curUserId);
        configBakLogEntityService.save(configBakLogDyn);
    }

    /**
     * 生成实体删除sql
     * @param synConfItemEntityNum 配置项实体编码
     * @param entityNumber         表格编码
     * @param delFilter            过滤条件
     * @param bakSqlFilePath       备份路径
     * @param sqlFileName          数据sql文件名
     * @return 是否成功
     */
    @Override
    public boolean genEntityDelSqlAndInsertBakFile(String synConfItemEntityNum, String entityNumber,
                                                   QFilter delFilter, String bakSqlFilePath, String sqlFileName) {
        // A null filter returns false before any query runs.
        if (delFilter == null) {
            return false;
        }
        // 根据过滤条件查出要删除的数据，生成包含实体内部表的删除sql
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        List<DynamicObject> dbEntityDataDynList = entityService.queryOriginalList("id", delFilter.toArray());
        try {
            // No matching rows returns true, since nothing needs deleting. The backup method
            // returns false in the same case.
            if (!CollectionUtils.isNotEmpty(dbEntityDataDynList)) {
                return true;
            }
            List<Object> bakPkIdList =
                    dbEntityDataDynList.stream().map(dyn -> dyn.get("id")).collect(Collectors.toList());
            // Logs the full id list, which can be long for large deletes.
            LOG.info("genEntityDelSql,bakPkIdList={},synConfItemEntityNum={},entityNumber={}",
                    bakPkIdList, synConfItemEntityNum, entityNumber);
            String tableWhereValStr = Joiner.on(",").join(bakPkIdList);
            // Unlike the backup method, all ids go into a single filter with no batching.
            EntityDataDelSqlGeneratorBo entityDataDelSqlGeneratorBo =
                    new EntityDataDelSqlGeneratorBo(entityNumber, Q_FILTER_STRING + tableWhereValStr + ')');
            StringBuilder delSqlSb = entityDataDelSqlGeneratorBo.genEntityDelDataSql();
            // If no delete SQL is produced, false is returned and no file is touched.
            if (StringUtils.isEmpty(delSqlSb.toString())) {
                return false;
            }
            // Two CRLFs separate the delete block from the content that follows it in the file.
            delSqlSb.append("\r\n");
            delSqlSb.append("\r\n");
            // The target file lives under FileUtils.generateLocalPath(), not under bakSqlFilePath.
            String sourceFilePath = FileUtils.generateLocalPath() + File.separator + sqlFileName;
            // 将 StringBuilder 内容插入到指定文件的第一行
            if (this.createFileIfNotExists(sourceFilePath)) {
                FileUtils.insertContentBeforeFile(sourceFilePath, delSqlSb.toString());
                return true;
            }
        }catch (Exception exception){
            LOG.error("genEntityDelSqlAndInsertBakFile,is,error.", exception);
            throw new HDTCBizException(
                    new ErrorCode(EnumResponseCode.FAIL_501.getCode(), ThrowableUtils.toString(exception)),
                    new Object[0]);
        }
        // Reached only when the file did not exist and could not be created.
        return false;
    }

    /**
     *
     *创建文件，如果文件不存在的话
     * @param sourceFilePath 文件路径
     * @return 文件已存在或创建成功
     * @throws IOException
     */
    private boolean createFileIfNotExists(String sourceFilePath) throws IOException {
        File file = new File(sourceFilePath);
        // An existing file counts as success; otherwise the result of createNewFile decides.
        if (!file.exists()) {
            return file.createNewFile(); // 创建文件
        }
        return true;
    }

    /**
     * Builds one DELETE per control table suffix, keyed by that table's ext field, for all given
     * ids. The block is inserted at the front of bakSqlFilePath/sqlFileName. An empty id list
     * returns false without touching the file.
     */
    @Override
    public boolean genEntityCtrTableDelSqlAndWriteFile(String entityNumber, List<Object> delPkIdList, String bakSqlFilePath, String sqlFileName) {
        if(CollectionUtils.isEmpty(delPkIdList)){
            return false;
        }
        // 获取主实体对应的主表名
        String curMainTableName = MetadataUtils.getMainEntityType(entityNumber).getAlias();
        StringBuilder delSqlSb = new StringBuilder();
        String tableWhereValStr = Joiner.on(",").join(delPkIdList);
        delSqlSb.append("\r\n");
        for (TransferCtrExtEnum transferCtrExtEnum : TransferCtrExtEnum.values()) {
            // Locale.ROOT keeps upper-casing independent of the server locale.
            String curTableName = curMainTableName.toUpperCase(Locale.ROOT).trim() + transferCtrExtEnum.getExtSuffix();
            // A statement is written for every suffix, without checking whether the table holds
            // matching rows.
            delSqlSb.append("DELETE FROM ").append(curTableName).append(" WHERE ")
                    .append(transferCtrExtEnum.getExtFieldName()).append(" IN (").append(tableWhereValStr).append(");")
                    .append("\r\n");
        }
        // Blank lines before and after the block keep it apart from neighbouring content.
        delSqlSb.append("\r\n");
        FileUtils.insertContentBeforeFile(bakSqlFilePath + File.separator + sqlFileName, delSqlSb.toString());
        // Returns true whenever the id list is non-empty; failures from the file insert propagate
        // instead.
        return true;
    }
}
