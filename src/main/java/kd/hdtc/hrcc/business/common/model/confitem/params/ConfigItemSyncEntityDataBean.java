/*
 * Collects, for one entity of a configuration item, the row data to package together with its
 * history events and control-relation tables. It also prepares a local directory and a timestamped
 * SQL file name for backing up that entity's data. The six-argument constructor drives everything:
 * it records the inputs and derives the file name from the creation time. It then filters the rows
 * against the primary keys that failed validation, keeping the rest along with their keys. The
 * upload and full-history flags are plain state set and read by callers.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.hdtc.hrcc.business.common.model.confitem.entitydata.CtrlRelTableBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HisEventBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;

/**
 * description: 配置项实体数据打包信息的bo
 */
public class ConfigItemSyncEntityDataBean {

    /**
     * 配置项编码
     */
    private String confEntityNumber;

    private String entityNumber;

    /**
     * Starts empty so initData can append kept rows. The constructor never stores the caller's
     * list itself, but setEntityRowDataBoList replaces this one outright.
     */
    private List<RowDataBo> entityRowDataBoList = new ArrayList<>(10);

    private List<HisEventBo> entityHisEventBoList;

    private List<CtrlRelTableBo> entityCtrlRelTableBoList;

    /**
     * Must be non-null when the six-argument constructor receives rows, since initData looks up
     * every row's key in it.
     */
    private Set<Object> allValidFailRowDataPkIdSet;

    /**
     * 此次是否需要迁移所有历史数据
     */
    private Boolean isNeedAllHis;

    /**
     * Captured once per instance during field initialization, before any constructor body runs, so
     * the SQL file name always reflects creation time.
     */
    private final Date nowDate = DateTimeUtils.getNowDateTime();

    private final static String yyyyMmDdHhMmSsPure = "yyyyMMddHHmmss";

    /**
     * Set only by the six-argument constructor; the no-argument constructor leaves it and
     * bakFilePath null.
     */
    private String bakEntitySqlFileName;

    private String bakFilePath;

    public ConfigItemSyncEntityDataBean() {
    }

    public ConfigItemSyncEntityDataBean(String confEntityNumber, String entityNumber, List<RowDataBo> entityRowDataBoList,
                                        List<HisEventBo> entityHisEventBoList, List<CtrlRelTableBo> entityCtrlRelTableBoList,
                                        Set<Object> allValidFailRowDataPkIdSet) {
        this.confEntityNumber = confEntityNumber;
        this.entityNumber = entityNumber;
        this.entityHisEventBoList = entityHisEventBoList;
        this.entityCtrlRelTableBoList = entityCtrlRelTableBoList;
        this.allValidFailRowDataPkIdSet = allValidFailRowDataPkIdSet;
        // Works here because nowDate is already assigned. Entity "abc" becomes "abc_" followed by
        // the formatted time and ".sql".
        this.bakEntitySqlFileName = getBakDataSqlFileName(entityNumber);
        initData(entityRowDataBoList);
    }

    /**
     * Splits rows by key. With fail keys {2} and rows keyed 1, 2 and 3, rows 1 and 3 are kept, and
     * keys 1 and 3 go into the success set. A null or empty row list returns before the directory
     * step, leaving bakFilePath null.
     */
    private void initData(List<RowDataBo> entityRowDataBoList) {
        if (CollectionUtils.isEmpty(entityRowDataBoList)) {
            return;
        }
        for (RowDataBo rowDataBo : entityRowDataBoList) {
            Object pkId = rowDataBo.getPkId();
            if (allValidFailRowDataPkIdSet.contains(pkId)) {
                // 跳过校验失败的行数据
                continue;
            }
            // The success set is declared further down the class, but Java runs all field
            // initializers before the constructor body, so it already exists here. Duplicate keys
            // collapse in the set while both rows stay in the list.
            allValidSuccessRowDataPkIdSet.add(pkId);
            this.entityRowDataBoList.add(rowDataBo);
        }
        // Reached whenever rows were supplied, even if every one of them failed validation.
        this.bakFilePath = FileUtils.generateLocalPath();
        FileUtils.checkAndCreateDir(bakFilePath);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<RowDataBo> getEntityRowDataBoList() {
        return entityRowDataBoList;
    }

    public void setEntityRowDataBoList(List<RowDataBo> entityRowDataBoList) {
        this.entityRowDataBoList = entityRowDataBoList;
    }

    public List<HisEventBo> getEntityHisEventBoList() {
        return entityHisEventBoList;
    }

    public void setEntityHisEventBoList(List<HisEventBo> entityHisEventBoList) {
        this.entityHisEventBoList = entityHisEventBoList;
    }

    public List<CtrlRelTableBo> getEntityCtrlRelTableBoList() {
        return entityCtrlRelTableBoList;
    }

    public void setEntityCtrlRelTableBoList(List<CtrlRelTableBo> entityCtrlRelTableBoList) {
        this.entityCtrlRelTableBoList = entityCtrlRelTableBoList;
    }

    public Set<Object> getAllValidFailRowDataPkIdSet() {
        return allValidFailRowDataPkIdSet;
    }

    public void setAllValidFailRowDataPkIdSet(Set<Object> allValidFailRowDataPkIdSet) {
        this.allValidFailRowDataPkIdSet = allValidFailRowDataPkIdSet;
    }

    public Boolean getNeedAllHis() {
        return isNeedAllHis;
    }

    public void setNeedAllHis(Boolean needAllHis) {
        isNeedAllHis = needAllHis;
    }

    public String getConfEntityNumber() {
        return confEntityNumber;
    }

    public void setConfEntityNumber(String confEntityNumber) {
        this.confEntityNumber = confEntityNumber;
    }

    private String getBakDataSqlFileName(String entityNumber) {
        return entityNumber + "_" + DateTimeUtils.format(nowDate, yyyyMmDdHhMmSsPure) + ".sql";
    }

    public String getBakEntitySqlFileName() {
        return bakEntitySqlFileName;
    }

    public String getBakFilePath() {
        return bakFilePath;
    }


    // 校验通过的行数据主键集合
    private final Set<Object> allValidSuccessRowDataPkIdSet = new HashSet<>(16);

    /**
     * Returns the live set; no setter replaces it.
     */
    public Set<Object> getAllValidSuccessRowDataPkIdSet() {
        return allValidSuccessRowDataPkIdSet;
    }

    /**
     * Defaults to false; only setCanUploadSqlFile changes it.
     */
    private boolean isCanUploadSqlFile = false;

    public boolean isCanUploadSqlFile() {
        return isCanUploadSqlFile;
    }

    public void setCanUploadSqlFile(boolean canUploadSqlFile) {
        isCanUploadSqlFile = canUploadSqlFile;
    }
}
