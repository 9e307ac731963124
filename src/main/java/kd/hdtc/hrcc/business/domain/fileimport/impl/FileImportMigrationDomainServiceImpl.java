/*
 * Builds one file import task, with one sub task row per validated file, from migration table rows
 * and a preview result, and links each migration row back to its sub task. buildTaskDyn is the
 * only working method; validMigrationDynList and buildDelTaskDyn always throw HDTCBizException.
 * The four entity services are fetched from ServiceFactory when the instance is created, and they
 * are used only to make blank objects that serve as the task shell or as id references. No save
 * call is made here: the returned task and the migration rows, which are changed in place, are
 * left for the caller to persist.
 */
package kd.hdtc.hrcc.business.domain.fileimport.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportMigrationDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportConfigEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportSubSceneConfEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportSubTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportValidateSuccessDataBean;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;

/**
 * description: 附件导入-迁移领域服务：按实体把迁移中间表中校验通过的数据组成一个导入任务，
 * 每行一个子任务，中间表行关联其子任务
 */
public class FileImportMigrationDomainServiceImpl implements IFileImportMigrationDomainService {

    /**
     * Shared suffix for the messages of the two methods that reject every call.
     */
    private static final String NOT_SUPPORTED = "not supported";

    /**
     * Each service is looked up once per instance, and only generateEmptyDynamicObject is called
     * on it, to make blank objects that form the task or carry just an id.
     */
    private IFileImportTaskEntityService fileImportTaskEntityService = ServiceFactory.getService(IFileImportTaskEntityService.class);
    private IFileImportSubTaskEntityService fileImportSubTaskEntityService = ServiceFactory.getService(IFileImportSubTaskEntityService.class);
    private IFileImportConfigEntityService fileImportConfigEntityService = ServiceFactory.getService(IFileImportConfigEntityService.class);
    private IFileImportSubSceneConfEntityService fileImportSubSceneConfEntityService = ServiceFactory.getService(IFileImportSubSceneConfEntityService.class);

    /**
     * Always throws HDTCBizException, whatever the arguments.
     */
    @Override
    public void validMigrationDynList(List<DynamicObject> allMigrationDynList,
                                      Map<Long, FileImportMigrationValidResultBean> configIdValidResult) {
        throw new HDTCBizException("validMigrationDynList: " + NOT_SUPPORTED);
    }

    /**
     * 任务 id 取中间表行上的主任务 id；预览中校验成功的文件按 fileuid 对应到中间表行
     */
    @Override
    public DynamicObject buildTaskDyn(FileImportConfigBo configBo, List<DynamicObject> migrationDynList,
                                      FileImportPreviewResultBo previewResultBo) {
        // A null config or preview, or a null or empty migration list, yields null instead of a
        // task; a preview with no success data does the same below.
        if (configBo == null || previewResultBo == null || CollectionUtils.isEmpty(migrationDynList)) {
            return null;
        }
        // Runs on the preview result before its success list is read; if that list is still empty
        // afterwards, null is returned.
        previewResultBo.analysisSuccessDataBeanList(previewResultBo, configBo);
        List<FileImportValidateSuccessDataBean> successDataList = previewResultBo.getSuccessDataList();
        if (CollectionUtils.isEmpty(successDataList)) {
            return null;
        }
        // Keyed by fileuid, and when two rows share a fileuid the first one wins (the merge keeps
        // key1), so later duplicates get no filetask link.
        Map<String, DynamicObject> uidMigrationDynMap = migrationDynList.stream()
                .collect(Collectors.toMap(dyn -> dyn.getString("fileuid"), dyn -> dyn, (key1, key2) -> key1));
        // Only the first row's maintaskid is read, and it becomes both id and number, e.g. 1001
        // gives number "1001"; rows with another maintaskid still land in this task.
        long taskId = migrationDynList.get(0).getLong("maintaskid");
        Date nowDateTime = DateTimeUtils.getNowDateTime();
        // The task reuses the migration's task id rather than allocating a new one, and its create
        // and modify times share one timestamp.
        DynamicObject taskDyn = fileImportTaskEntityService.generateEmptyDynamicObject();
        taskDyn.set("id", taskId);
        taskDyn.set("number", String.valueOf(taskId));
        taskDyn.set("name", configBo.getConfigName());
        taskDyn.set("creator", RequestContext.get().getCurrUserId());
        taskDyn.set("createtime", nowDateTime);
        taskDyn.set("modifytime", nowDateTime);
        // Config is set as a blank object that holds only the config id and acts as a reference.
        DynamicObject configDyn = fileImportConfigEntityService.generateEmptyDynamicObject();
        configDyn.set("id", configBo.getConfigId());
        taskDyn.set("config", configDyn);
        taskDyn.set("tasktype", FileImportTaskTypeEnum.IMPORT.getType());
        taskDyn.set("taskstatus", FileImportTaskDealStatusEnum.UN_EXECUTE.getStatus());
        // filecount counts success files only, and shownum is the size of the same show field set
        // that is serialized into showfield as JSON.
        taskDyn.set("filecount", successDataList.size());
        taskDyn.set("shownum", configBo.getShowFieldSet().size());
        DynamicObjectUtils.setBigText(taskDyn, "showfield", JSONObject.toJSONString(configBo.getShowFieldSet()));

        DynamicObjectCollection subTaskDynCol = taskDyn.getDynamicObjectCollection("successentryentity");
        // Allocates one batch of global ids, one per success file. Index i ties an id to the i-th
        // bean, so the sub task row and the migration row's filetask share it. With three files,
        // seq runs 1 to 3 and the ids are subTaskIds[0..2].
        long[] subTaskIds = DB.genGlobalLongIds(successDataList.size());
        for (int i = 0; i < successDataList.size(); i++) {
            FileImportValidateSuccessDataBean successDataBean = successDataList.get(i);
            // Every success bean's fileuid must match a migration row; otherwise migrationDyn is
            // null and reading fileurl below throws NullPointerException.
            DynamicObject migrationDyn = uidMigrationDynMap.get(successDataBean.getFileUid());
            FileImportSubSceneBo subSceneBo = successDataBean.getFileImportSubSceneBo();
            // Each bean must carry a field numbered "id", or get() throws NoSuchElementException.
            // Its value becomes datapkid and its entity number becomes entitynumber.
            FileImportFieldBo idFieldBo = successDataBean.getFileImportFieldBoList().stream()
                    .filter(fieldBo -> "id".equals(fieldBo.getFiledNumber())).findFirst().get();
            DynamicObject sceneDyn = fileImportSubSceneConfEntityService.generateEmptyDynamicObject();
            sceneDyn.set("id", subSceneBo.getSubSceneId());
            DynamicObject subTaskDyn = subTaskDynCol.addNew();
            subTaskDyn.set("id", subTaskIds[i]);
            subTaskDyn.set("seq", i + 1);
            subTaskDyn.set("scene", sceneDyn);
            subTaskDyn.set("zipname", successDataBean.getZipName());
            subTaskDyn.set("filename", successDataBean.getSourceFileName());
            subTaskDyn.set("dealstatus", FileImportSubTaskDealStatusEnum.UN_EXECUTE.getStatus());
            // parseLong throws NumberFormatException when the id value is not a decimal long.
            subTaskDyn.set("datapkid", Long.parseLong(idFieldBo.getValue()));
            subTaskDyn.set("fieldtype", subSceneBo.getFieldType());
            subTaskDyn.set("entitynumber", idFieldBo.getEntityNumber());
            subTaskDyn.set("filednumber", subSceneBo.getFieldInfo().getFiledNumber());
            subTaskDyn.set("singleplugin", subSceneBo.getSinglePlugin());
            DynamicObjectUtils.setBigText(subTaskDyn, "showvalue", JSONObject.toJSONString(successDataBean.getFileImportFieldBoList()));
            subTaskDyn.set("fileuid", successDataBean.getFileUid());
            subTaskDyn.set("size", successDataBean.getSize());
            // The file reference comes from the migration row's fileurl, not from the preview
            // bean.
            subTaskDyn.set("fileid", migrationDyn.getString("fileurl"));
            // Writes the link back onto the caller's migration row, so the list passed in is
            // modified.
            DynamicObject fileTaskDyn = fileImportSubTaskEntityService.generateEmptyDynamicObject();
            fileTaskDyn.set("id", subTaskIds[i]);
            migrationDyn.set("filetask", fileTaskDyn);
        }
        // Returned unsaved, with the sub tasks in successentryentity in success-list order.
        return taskDyn;
    }

    /**
     * Always throws HDTCBizException, and no delete task is built.
     */
    @Override
    public DynamicObject buildDelTaskDyn(FileImportConfigBo targetConfig, List<DynamicObject> taskOpDyn, Date date,
                                         DynamicObject migrateDyn) {
        throw new HDTCBizException("buildDelTaskDyn: " + NOT_SUPPORTED);
    }
}
