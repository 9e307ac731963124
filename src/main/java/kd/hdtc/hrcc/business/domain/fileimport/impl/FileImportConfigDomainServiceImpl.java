/*
 * Loads file-import scene configurations, together with their sub-scenes, into FileImportConfigBo
 * objects, and validates import files against them. Manual import and migration share one
 * validation path. validateFileNameByConfig splits each combined file name into a sub-scene mark
 * and key-field values, checks the file against its sub-scene's rules, resolves exactly one
 * business record, and then checks file counts and repeated names per record and sub-scene.
 * validFileImportPreviewResult builds file entries for migration rows, runs that same validation,
 * and writes the outcome back onto the rows and the result map passed in.
 */
package kd.hdtc.hrcc.business.domain.fileimport.impl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportSourceEnum;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportConfigEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportGConfEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportSubSceneConfEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSingleFilePreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportFileNameUtils;
import kd.hdtc.hrcc.common.enums.FileImportPreviewStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * description: 附件导入配置领域服务：读取导入场景（hrcc_fileimportconfig）及其子场景（hrcc_fileimpsubcfg），
 * 按场景校验导入文件
 */
public class FileImportConfigDomainServiceImpl implements IFileImportConfigDomainService {

    private static final String ID = "id";
    /**
     * A key value written literally as NULL in a file name stands for an empty field; findBizData
     * turns it into a null filter value.
     */
    private static final String NULL_VALUE = "NULL";
    /**
     * The sub-scene size limit is multiplied by this factor before it is compared with the file
     * size; for example, a limit of 5 becomes 5 × 1,048,576 = 5,242,880.
     */
    private static final long SIZE_UNIT = 1024L * 1024L;

    /**
     * The three entity services are resolved once, when each instance is created.
     */
    private IFileImportConfigEntityService fileImportConfigEntityService = ServiceFactory.getService(IFileImportConfigEntityService.class);
    private IFileImportSubSceneConfEntityService fileImportSubSceneConfEntityService = ServiceFactory.getService(IFileImportSubSceneConfEntityService.class);
    private IFileImportGConfEntityService fileImportGConfEntityService = ServiceFactory.getService(IFileImportGConfEntityService.class);

    @Override
    public FileImportConfigBo getConfigBoById(Long targetConfigId) {
        // A null id returns null and runs no query.
        if (targetConfigId == null) {
            return null;
        }
        // Delegates to the batch loader with a one-element set and takes the first result; an id
        // with no record gives null.
        List<FileImportConfigBo> configBoList = getConfigInfoBoByIdSet(new LinkedHashSet<>(Arrays.asList(targetConfigId)));
        return CollectionUtils.isEmpty(configBoList) ? null : configBoList.get(0);
    }

    @Override
    public List<FileImportConfigBo> getConfigInfoBoByIdSet(Set<Long> configIds) {
        List<FileImportConfigBo> configBoList = new ArrayList<>(10);
        // Empty input and ids that match no configuration both give an empty list.
        if (CollectionUtils.isEmpty(configIds)) {
            return configBoList;
        }
        List<DynamicObject> configDynList = fileImportConfigEntityService.queryConfigListByIds(new ArrayList<>(configIds));
        if (CollectionUtils.isEmpty(configDynList)) {
            return configBoList;
        }
        // The sub-scenes of every requested configuration are loaded in a single query and grouped
        // by parent id, rather than queried once per configuration.
        DynamicObject[] subSceneDynArr = fileImportSubSceneConfEntityService.loadDynamicObjectArray(
                new QFilter[] {new QFilter("config", "in", new ArrayList<>(configIds))});
        Map<Long, List<DynamicObject>> configSubSceneMap = Arrays.stream(subSceneDynArr)
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("config.id")));
        for (DynamicObject configDyn : configDynList) {
            // A configuration without sub-scenes gets an empty list instead of null; the result
            // follows the order of configDynList.
            configBoList.add(buildConfigBo(configDyn, configSubSceneMap.getOrDefault(configDyn.getLong(ID), new ArrayList<>())));
        }
        return configBoList;
    }

    private FileImportConfigBo buildConfigBo(DynamicObject configDyn, List<DynamicObject> subSceneDynList) {
        FileImportConfigBo configBo = new FileImportConfigBo();
        configBo.setConfigId(configDyn.getLong(ID));
        configBo.setConfigNumber(configDyn.getString("number"));
        configBo.setConfigName(configDyn.getString("name"));
        configBo.setSceneId(configDyn.getLong(ID));
        configBo.setSceneNumber(configDyn.getString("number"));
        configBo.setPrompt(configDyn.getString("prompt"));
        // Runs after setPrompt so that it works on the prompt just read from this record.
        FileImportConfigBo.dealPromptInfo(configBo);
        String mainEntityNumber = configDyn.getString("entitynumber");
        configBo.setMainEntityNumber(mainEntityNumber);
        // The metadata is loaded once and reused for the key fields, the display fields and the
        // field name of every sub-scene.
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(mainEntityNumber);
        configBo.setKeyFieldSet(buildFieldSet(configDyn.getString("keyfield"), mainEntityType));
        configBo.setShowFieldSet(buildFieldSet(configDyn.getString("showfield"), mainEntityType));

        // A blank import source defaults to file import; the resolved source is both stored and
        // used as the lookup key for the global settings.
        String importSource = StringUtils.isEmpty(configDyn.getString("importsource"))
                ? FileImportSourceEnum.FILE_IMPORT.getValue() : configDyn.getString("importsource");
        configBo.setImportSource(importSource);
        // The global settings come back keyed by source; when the source has no entry, opFile and
        // handleClass stay unset.
        Map<String, Object> gConfMap = fileImportGConfEntityService.getFileImportGConfBySource(importSource).get(importSource);
        if (gConfMap != null) {
            configBo.setOpFile((Boolean) gConfMap.get("isopfile"));
            configBo.setHandleClass((String) gConfMap.get("handleclass"));
        }

        List<FileImportSubSceneBo> subSceneBoList = new ArrayList<>(subSceneDynList.size());
        for (DynamicObject subSceneDyn : subSceneDynList) {
            FileImportSubSceneBo subSceneBo = new FileImportSubSceneBo();
            subSceneBo.setSubSceneId(subSceneDyn.getLong(ID));
            subSceneBo.setSubSceneNumber(subSceneDyn.getString("number"));
            subSceneBo.setSubSceneName(subSceneDyn.getString("name"));
            subSceneBo.setSpecialIde(subSceneDyn.getString("specialide"));
            subSceneBo.setFieldType(subSceneDyn.getString("fieldtype"));
            // Each sub-scene field is taken to belong to the main entity, and its display name is
            // read from the main entity's metadata.
            FileImportFieldBo fieldInfo = new FileImportFieldBo(mainEntityNumber, subSceneDyn.getString("fieldnumber"));
            fieldInfo.setFiledName(MetadataUtils.getProDisplayName(mainEntityType, fieldInfo.getFiledNumber()));
            subSceneBo.setFieldInfo(fieldInfo);
            subSceneBo.setNum(subSceneDyn.getInt("num"));
            subSceneBo.setSize(subSceneDyn.getInt("size"));
            subSceneBo.setFormat(subSceneDyn.getString("format"));
            subSceneBo.setSingleUpdate(subSceneDyn.getBoolean("singleupdate"));
            subSceneBo.setSupportSame(subSceneDyn.getBoolean("supportsame"));
            subSceneBo.setSinglePlugin(subSceneDyn.getString("singleplugin"));
            subSceneBoList.add(subSceneBo);
        }
        configBo.setFileImportSubSceneList(subSceneBoList);
        return configBo;
    }

    /**
     * 逗号分隔的全字段编码（实体.字段）转为字段模型，带字段名称与字段类型
     */
    private LinkedHashSet<FileImportFieldBo> buildFieldSet(String fullFieldNumbers, MainEntityType mainEntityType) {
        LinkedHashSet<FileImportFieldBo> fieldSet = new LinkedHashSet<>(16);
        // An empty setting gives an empty set, with no parsing.
        if (StringUtils.isEmpty(fullFieldNumbers)) {
            return fieldSet;
        }
        // Pieces are trimmed and blank pieces are skipped; for example, " number ,,name" yields
        // the fields number and name, in that order.
        for (String fullFieldNumber : fullFieldNumbers.split(",")) {
            if (StringUtils.isEmpty(fullFieldNumber.trim())) {
                continue;
            }
            FileImportFieldBo fieldBo = new FileImportFieldBo(fullFieldNumber.trim());
            fieldBo.setEntityName(mainEntityType.getDisplayName().getLocaleValue());
            IDataEntityProperty property = MetadataUtils.getItemFromProps(mainEntityType, fieldBo.getFiledNumber());
            // A field that does not resolve in the metadata is still added, but without a display
            // name or data type.
            if (property != null) {
                fieldBo.setFiledName(MetadataUtils.getProDisplayName(mainEntityType, fieldBo.getFiledNumber()));
                fieldBo.setDataType(property.getPropertyType());
            }
            fieldSet.add(fieldBo);
        }
        return fieldSet;
    }

    /**
     * 按场景校验文件：组合文件名拆出子场景标识与关键字段值，找子场景与业务数据，
     * 校验文件在压缩包中、格式、大小、数量与重名；结果记录在入参中
     */
    @Override
    public FileImportPreviewResultBo validateFileNameByConfig(FileImportPreviewResultBo previewResultBo) {
        FileImportConfigBo configBo = previewResultBo.getFileImportConfigBo();
        List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = previewResultBo.getFileNameList();
        // Without a configuration or any files, the object passed in is returned unchanged.
        if (configBo == null || CollectionUtils.isEmpty(fileInfoList)) {
            return previewResultBo;
        }
        String defFileComma = configBo.getDefFileComma();
        // The key fields keep their configured order, and this ordered set is passed to the
        // file-name parser together with the delimiter.
        LinkedHashSet<String> keyNumberSet = configBo.getKeyFieldSet().stream()
                .map(FileImportFieldBo::getFullFiledNumber).collect(Collectors.toCollection(LinkedHashSet::new));
        // Sub-scenes are indexed by their special identifier, which is the value the name parser
        // extracts under SPACIAL_IDE.
        Map<String, FileImportSubSceneBo> subSceneMap = FileImportSubSceneBo.buildSubMapBySpecialIde(configBo.getFileImportSubSceneList());
        // key: 子场景id + 业务数据id，value: 通过校验的文件
        Map<String, List<FileImportFileFieldInfoBo.FileInfo>> dataSceneFileMap = new HashMap<>(16);
        for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileInfoList) {
            FileImportSingleFilePreviewResultBo resultBo = previewResultBo.getValidateResultByKey(fileInfo.getZipName(), fileInfo.getFileName());
            Map<String, String> nameKeyMap = FileImportFileNameUtils.buildMapByKey(fileInfo.getFileName(), keyNumberSet, defFileComma);
            // A null map means the name could not be split into the expected parts, so only the
            // name error is recorded and no further checks run.
            if (nameKeyMap == null) {
                resultBo.buildFailMsg(FileImportTipsEnum.FILE_NAME_ERROR.getInfo());
                continue;
            }
            FileImportSubSceneBo subSceneBo = subSceneMap.get(nameKeyMap.get(FileImportFileNameUtils.SPACIAL_IDE));
            if (subSceneBo == null) {
                resultBo.buildFailMsg(FileImportTipsEnum.HAS_NO_SUB_SCENE.getInfo());
                continue;
            }
            // The sub-scene is recorded before the zip-existence check, so a file missing from the
            // archive still has its sub-scene mapped; validateFileCountAndRepeat later reads this
            // map.
            previewResultBo.getFileNameAndSceneMap().put(previewResultBo.buildKey(fileInfo.getZipName(), fileInfo.getFileName()), subSceneBo);
            // Only an explicit FALSE fails the file; a null existence flag passes on to the next
            // checks.
            if (Boolean.FALSE.equals(fileInfo.getExistInZip())) {
                resultBo.setFileExistStatus(FileImportPreviewStatusEnum.FAIL.getStatus());
                resultBo.buildFailMsg(FileImportTipsEnum.FILE_NOT_EXIST_ERROR.getInfo());
                continue;
            }
            // Format and size failures are recorded without stopping the record lookup, so one
            // file can collect several messages.
            validateFileFormatAndSize(fileInfo, subSceneBo, resultBo);
            DynamicObject bizDyn = findBizData(configBo, nameKeyMap, resultBo);
            // A file with no single matching record, or whose result status is already FAIL, gets
            // no field values and is left out of the per-record grouping.
            if (bizDyn == null || FileImportPreviewStatusEnum.FAIL.getStatus().equals(resultBo.getPreviewStatus())) {
                continue;
            }
            resultBo.setFileImportFieldBoList(buildFieldBoList(configBo, nameKeyMap, bizDyn));
            // The grouping key joins the sub-scene id and the record key; for example, sub-scene
            // 101 and record 5001 give "101_5001".
            dataSceneFileMap.computeIfAbsent(subSceneBo.getSubSceneId() + "_" + bizDyn.getPkValue(), key -> new ArrayList<>(10)).add(fileInfo);
        }
        // The count and repeat checks run only after every file is grouped, because they need
        // complete groups.
        validateFileCountAndRepeat(previewResultBo, dataSceneFileMap);
        return previewResultBo;
    }

    private void validateFileFormatAndSize(FileImportFileFieldInfoBo.FileInfo fileInfo, FileImportSubSceneBo subSceneBo,
                                           FileImportSingleFilePreviewResultBo resultBo) {
        // An empty format set allows any suffix.
        Set<String> formatSet = subSceneBo.getFormatSet();
        // The suffix is taken from the source file name and lowercased before the lookup.
        String suffix = FileUtils.getFileSuffix(fileInfo.getSourceFileName()).toLowerCase();
        if (!formatSet.isEmpty() && !formatSet.contains(suffix)) {
            resultBo.buildFailMsg(MessageFormat.format(FileImportTipsEnum.UN_SUPPORT_FORMAT.getInfo(), subSceneBo.getFormat()));
        }
        // A limit of 0 or less means no limit, and a file of unknown size is not checked; because
        // SIZE_UNIT is a long, the product is computed in long. For example, a limit of 2 allows
        // 2,097,152, so a file of size 2,097,153 fails.
        if (subSceneBo.getSize() > 0 && fileInfo.getSize() != null && fileInfo.getSize() > subSceneBo.getSize() * SIZE_UNIT) {
            resultBo.buildFailMsg(MessageFormat.format(FileImportTipsEnum.TOO_LARGE.getInfo(), subSceneBo.getSize()));
        }
    }

    /**
     * 按关键字段值找唯一一条业务数据，找不到或多于一条时记录失败
     */
    private DynamicObject findBizData(FileImportConfigBo configBo, Map<String, String> nameKeyMap,
                                      FileImportSingleFilePreviewResultBo resultBo) {
        List<QFilter> filterList = new ArrayList<>(configBo.getKeyFieldSet().size());
        // One equality filter is built per key field, and all of them apply together.
        for (FileImportFieldBo keyField : configBo.getKeyFieldSet()) {
            String value = nameKeyMap.get(keyField.getFullFiledNumber());
            // The literal NULL becomes a null comparison value; a key missing from the map also
            // gives null.
            filterList.add(new QFilter(keyField.getFiledNumber(), "=", NULL_VALUE.equals(value) ? null : value));
        }
        DynamicObject[] bizDynArr = CommonEntityServiceFactory.getEntityService(configBo.getMainEntityNumber())
                .query(ID, filterList.toArray(new QFilter[0]));
        // No match and more than one match both record a message and return null, so the caller
        // skips the file.
        if (bizDynArr == null || bizDynArr.length == 0) {
            resultBo.buildFailMsg(FileImportTipsEnum.HAS_NO_DATA.getInfo());
            return null;
        }
        if (bizDynArr.length > 1) {
            resultBo.buildFailMsg(FileImportTipsEnum.HAS_TOO_MANY_DATA.getInfo());
            return null;
        }
        return bizDynArr[0];
    }

    /**
     * 文件对应的字段值：关键字段、显示字段与业务数据id
     */
    private List<FileImportFieldBo> buildFieldBoList(FileImportConfigBo configBo, Map<String, String> nameKeyMap, DynamicObject bizDyn) {
        // The list holds the key fields first, then the display fields, then one trailing id
        // field.
        List<FileImportFieldBo> fieldBoList = new ArrayList<>(10);
        for (FileImportFieldBo keyField : configBo.getKeyFieldSet()) {
            // Copies are used so that per-file values are not written onto the field objects
            // shared in the configuration.
            FileImportFieldBo fieldBo = copyFieldBo(keyField);
            // Key values come straight from the file-name text, not from the record.
            fieldBo.setValue(nameKeyMap.get(keyField.getFullFiledNumber()));
            fieldBoList.add(fieldBo);
        }
        for (FileImportFieldBo showField : configBo.getShowFieldSet()) {
            FileImportFieldBo fieldBo = copyFieldBo(showField);
            // Display values are read from the record by field number.
            fieldBo.setValue(bizDyn.getString(showField.getFiledNumber()));
            fieldBoList.add(fieldBo);
        }
        FileImportFieldBo idFieldBo = new FileImportFieldBo(configBo.getMainEntityNumber(), ID);
        // The record's primary key is stored as a string.
        idFieldBo.setValue(String.valueOf(bizDyn.getPkValue()));
        fieldBoList.add(idFieldBo);
        return fieldBoList;
    }

    private FileImportFieldBo copyFieldBo(FileImportFieldBo source) {
        FileImportFieldBo fieldBo = new FileImportFieldBo(source.getEntityNumber(), source.getFiledNumber());
        fieldBo.setEntityName(source.getEntityName());
        fieldBo.setFiledName(source.getFiledName());
        return fieldBo;
    }

    /**
     * 同一业务数据同一子场景下的文件：数量不超过子场景上限，不支持重名时文件名不得重复
     */
    private void validateFileCountAndRepeat(FileImportPreviewResultBo previewResultBo,
                                            Map<String, List<FileImportFileFieldInfoBo.FileInfo>> dataSceneFileMap) {
        for (List<FileImportFileFieldInfoBo.FileInfo> sameDataFileList : dataSceneFileMap.values()) {
            // Every group holds at least one file, because a group is created on its first add.
            FileImportFileFieldInfoBo.FileInfo firstFileInfo = sameDataFileList.get(0);
            // The sub-scene id is part of the group key, so the mapping of the first file stands
            // for the whole group.
            FileImportSubSceneBo subSceneBo = previewResultBo.getFileNameAndSceneMap()
                    .get(previewResultBo.buildKey(firstFileInfo.getZipName(), firstFileInfo.getFileName()));
            // Repeats are counted by source file name, not by the combined name used for lookup.
            Map<String, Long> sourceNameCountMap = sameDataFileList.stream()
                    .collect(Collectors.groupingBy(FileImportFileFieldInfoBo.FileInfo::getSourceFileName, Collectors.counting()));
            for (FileImportFileFieldInfoBo.FileInfo fileInfo : sameDataFileList) {
                FileImportSingleFilePreviewResultBo resultBo = previewResultBo.getValidateResultByKey(fileInfo.getZipName(), fileInfo.getFileName());
                // Every file in the group records the group size.
                resultBo.setSameSize(sameDataFileList.size());
                // A limit of 0 or less means no limit; above the limit, every file in the group
                // fails, for example all three files when the limit is 2.
                if (subSceneBo.getNum() > 0 && sameDataFileList.size() > subSceneBo.getNum()) {
                    resultBo.buildFailMsg(MessageFormat.format(FileImportTipsEnum.REPEAT_FILE_SIZE_UPPER_LIMIT.getInfo(), subSceneBo.getNum()));
                }
                // Only the repeated names fail; for example, with a.pdf twice and b.pdf once, the
                // two a.pdf files fail and b.pdf passes.
                if (!subSceneBo.isSupportSame() && sourceNameCountMap.get(fileInfo.getSourceFileName()) > 1) {
                    resultBo.buildFailMsg(FileImportTipsEnum.REPEAT_FILE_NAME.getInfo());
                }
            }
        }
    }

    /**
     * 迁移中间表数据按实体校验：每行按场景组合出文件名，与人工导入同样校验子场景、格式、大小与业务数据；
     * 通过的行从校验结果中移除，未通过的行记录失败消息并置为失败
     */
    @Override
    public Map<String, FileImportPreviewResultBo> validFileImportPreviewResult(Map<String, List<DynamicObject>> entityMigrationDynMap,
                                                                               Map<Long, DynamicObject> subConfVsMigrationDynMap,
                                                                               List<FileImportConfigBo> configBoList,
                                                                               Map<Long, FileImportMigrationValidResultBean> migrationIdValidResultMap) {
        Map<String, FileImportPreviewResultBo> previewResultBoMap = new HashMap<>(16);
        // Configurations are indexed by main entity, and if two share an entity the first one is
        // used.
        Map<String, FileImportConfigBo> entityConfMap = configBoList.stream()
                .collect(Collectors.toMap(FileImportConfigBo::getMainEntityNumber, bo -> bo, (key1, key2) -> key1));
        for (Map.Entry<String, List<DynamicObject>> entityEntry : entityMigrationDynMap.entrySet()) {
            FileImportConfigBo configBo = entityConfMap.get(entityEntry.getKey());
            // Every row of an entity without a configuration fails, and no preview result is added
            // for that entity.
            if (configBo == null) {
                entityEntry.getValue().forEach(dyn -> failMigrationDyn(dyn, migrationIdValidResultMap,
                        FileImportTipsEnum.MIGRATION_IMPORT_ENTITY_NOT_CONF_ERROR.getInfo()));
                continue;
            }
            // Sub-scenes are indexed by id, and the first one wins on duplicates.
            Map<Long, FileImportSubSceneBo> subSceneMap = configBo.getFileImportSubSceneList().stream()
                    .collect(Collectors.toMap(FileImportSubSceneBo::getSubSceneId, bo -> bo, (key1, key2) -> key1));
            // Insertion order keeps the rows in their original sequence and ties each generated
            // FileInfo back to the row it came from.
            Map<DynamicObject, FileImportFileFieldInfoBo.FileInfo> dynFileInfoMap = new LinkedHashMap<>(16);
            for (DynamicObject migrationDyn : entityEntry.getValue()) {
                // A row whose sub-scene id does not belong to this entity's configuration fails
                // here and gets no FileInfo.
                FileImportSubSceneBo subSceneBo = subSceneMap.get(migrationDyn.getLong("subsceneconf.id"));
                if (subSceneBo == null) {
                    failMigrationDyn(migrationDyn, migrationIdValidResultMap, FileImportTipsEnum.HAS_NO_SUB_SCENE.getInfo());
                    continue;
                }
                // The FileInfo built here joins the file list for the same validation used for
                // manual import.
                dynFileInfoMap.put(migrationDyn, FileImportCommonUtils.buildFileInfo(configBo, migrationDyn, subSceneBo));
            }
            FileImportPreviewResultBo previewResultBo = new FileImportPreviewResultBo(new ArrayList<>(dynFileInfoMap.values()), configBo);
            previewResultBo.setImportSource(configBo.getImportSource());
            // Validation changes previewResultBo in place, so its return value is not needed.
            validateFileNameByConfig(previewResultBo);
            for (Map.Entry<DynamicObject, FileImportFileFieldInfoBo.FileInfo> dynFileEntry : dynFileInfoMap.entrySet()) {
                FileImportFileFieldInfoBo.FileInfo fileInfo = dynFileEntry.getValue();
                FileImportSingleFilePreviewResultBo resultBo = previewResultBo.getValidateResultByKey(fileInfo.getZipName(), fileInfo.getFileName());
                if (FileImportPreviewStatusEnum.FAIL.getStatus().equals(resultBo.getPreviewStatus())) {
                    // The message names the source file and lists every collected error, joined by
                    // ";".
                    failMigrationDyn(dynFileEntry.getKey(), migrationIdValidResultMap, MessageFormat.format(
                            FileImportTipsEnum.MIGRATION_HAS_NO_DATA.getInfo(), fileInfo.getSourceFileName(), String.join(";", resultBo.getErrorMsgList())));
                } else {
                    // A row that passes has its entry removed from the result map; a row that
                    // fails keeps its entry with the message added.
                    migrationIdValidResultMap.remove(dynFileEntry.getKey().getLong(ID));
                }
            }
            // The result is stored even when no row reached validation, in which case its file
            // list is empty.
            previewResultBoMap.put(entityEntry.getKey(), previewResultBo);
        }
        return previewResultBoMap;
    }

    private void failMigrationDyn(DynamicObject migrationDyn, Map<Long, FileImportMigrationValidResultBean> validResultMap, String errMsg) {
        // A result bean must already exist for the row's id; the row's errmsg is then set to the
        // bean's whole message text, not only to errMsg, and dealstatus is set to failed.
        FileImportMigrationValidResultBean validResultBean = validResultMap.get(migrationDyn.getLong(ID)).fail(errMsg);
        migrationDyn.set("dealstatus", FileImportSubTaskDealStatusEnum.FAIL.getStatus());
        DynamicObjectUtils.setBigText(migrationDyn, "errmsg", validResultBean.getErrMsgSb().toString());
    }
}
