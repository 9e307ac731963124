/*
 * Catalog of user-facing tips for file import and attachment migration. Each constant holds a
 * supplier that loads its text from the hdtc-hrcc-business resource bundle only when getInfo is
 * called. Placeholders such as {0} are left in the returned text for the caller to fill.
 */
package kd.hdtc.hrcc.business.common.enums;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

public enum FileImportTipsEnum {

    /**
     * Wrapping the lookup in a lambda defers loading until use, so enum initialisation needs no
     * resource access and the text follows the language current at call time.
     */
    FILE_NAME_ERROR(() -> ResManager.loadKDString("文件名称格式错误", "FileImportTipsEnum_0", "hdtc-hrcc-business")),
    FILE_NOT_EXIST_ERROR(() -> ResManager.loadKDString("附件不存在对应压缩包里。", "FileImportTipsEnum_1", "hdtc-hrcc-business")),
    HAS_NO_SUB_SCENE(() -> ResManager.loadKDString("没有导入区域唯一性标识码", "FileImportTipsEnum_2", "hdtc-hrcc-business")),
    HAS_NO_DATA(() -> ResManager.loadKDString("无法匹配到数据", "FileImportTipsEnum_3", "hdtc-hrcc-business")),
    HAS_TOO_MANY_DATA(() -> ResManager.loadKDString("匹配到多条数据，请确认。", "FileImportTipsEnum_4", "hdtc-hrcc-business")),
    REPEAT_FILE_NAME(() -> ResManager.loadKDString("文件名称重复，请确认。", "FileImportTipsEnum_5", "hdtc-hrcc-business")),
    REPEAT_FILE_SINGLE_NOT_ALLOW_UPDATE(() -> ResManager.loadKDString("已经存在文件且不允许更新，请确认。", "FileImportTipsEnum_6", "hdtc-hrcc-business")),
    /**
     * {0} is the allowed maximum number of attachments.
     */
    REPEAT_FILE_SIZE_UPPER_LIMIT(() -> ResManager.loadKDString("文件数量超过上限，允许最大附件数：{0}个，请确认。", "FileImportTipsEnum_7", "hdtc-hrcc-business")),
    /**
     * {0} receives the list of supported file formats.
     */
    UN_SUPPORT_FORMAT(() -> ResManager.loadKDString("文件格式不支持，文件格式只支持：{0}，请确认", "FileImportTipsEnum_8", "hdtc-hrcc-business")),
    /**
     * {0} is the size limit expressed in megabytes.
     */
    TOO_LARGE(() -> ResManager.loadKDString("文件超过允许的大小，文件大小支持：{0}M，请确认", "FileImportTipsEnum_9", "hdtc-hrcc-business")),
    TOO_MANY(() -> ResManager.loadKDString("超过允许的个数", "FileImportTipsEnum_10", "hdtc-hrcc-business")),
    DATA_FORMAT_ERROR(() -> ResManager.loadKDString("数据格式错误", "FileImportTipsEnum_11", "hdtc-hrcc-business")),
    /**
     * Three placeholders are filled in order: the configuration code from the mapping table, the
     * archive name, and the row number holding the duplicate file name.
     */
    EXCEL_ZIP_FILE_REPEAT_ERROR(() -> ResManager.loadKDString("映射表中配置编码：{0}，压缩包：{1}下第{2}行文件名出现重名，请检查。", "FileImportTipsEnum_12", "hdtc-hrcc-business")),
    /**
     * {0} is the batch-import scene the user selected and {1} is the scene declared by the
     * uploaded mapping template.
     */
    EXCEL_WITH_SELECT_SCENE_ERROR(() -> ResManager
            .loadKDString("场景不匹配，所选择的批导场景是：{0}，而上传的映射表场景模板是：{1}，请检查。",
                    "FileImportTipsEnum_13", "hdtc-hrcc-business")),
    FILE_NOT_ALLOW_REPEAT_NAME(() -> ResManager.loadKDString("文件不允许重名导入，请确认。", "FileImportTipsEnum_14",
            "hdtc-hrcc-business")),
    /**
     * The scene cell is expected as name, then #, then code; this tip reports any other shape.
     */
    EXCEL_SCENE_FORMAT_ERROR(() -> ResManager.loadKDString("模板里的场景格式（场景名称 # 场景编码）有误。", "FileImportTipsEnum_15", "hdtc-hrcc-business")),
    FILE_NOT_EXIST_DEL_ERROR(() -> ResManager.loadKDString("附件不存在，请检查。", "FileImportTipsEnum_34", "hdtc-hrcc-business")),
    EXCEL_NO_DATA_ERROR(() -> ResManager.loadKDString("没有可以导入的附件，请检查。", "FileImportTipsEnum_16", "hdtc-hrcc-business")),
    EXCEL_NO_FAIL_DATA_ERROR(() -> ResManager.loadKDString("没有可以导出的失败附件信息。", "FileImportTipsEnum_17", "hdtc-hrcc-business")),
    MIGRATION_IMPORT_SOURCE_ERROR(() -> ResManager.loadKDString("迁移文件来源不能为空！", "FileImportTipsEnum_18", "hdtc-hrcc-business")),
    /**
     * {0} names the field property that was empty.
     */
    MIGRATION_IMPORT_FIELD_EMPTY_ERROR(() -> ResManager.loadKDString("字段属性：{0}，不能为空", "FileImportTipsEnum_19", "hdtc-hrcc-business")),
    MIGRATION_IMPORT_KEYFIELDS_EMPTY_ERROR(() -> ResManager.loadKDString("场景配置数据唯一键为非id字段属性，字段属性：业务数据唯一标识，不能为空", "FileImportTipsEnum_20", "hdtc-hrcc-business")),
    MIGRATION_IMPORT_UPLOAD_ERROR(() -> ResManager.loadKDString("上传者不存在，请确认", "FileImportTipsEnum_21", "hdtc-hrcc-business")),
    MIGRATION_IMPORT_ENTITYMAPREL_ERROR(() -> ResManager.loadKDString("附件指导实体映射关系不存在，请确认", "FileImportTipsEnum_22", "hdtc-hrcc-business")),
    MIGRATION_IMPORT_ENTITYMAPREL_MUL_ERROR(() -> ResManager.loadKDString("附件指导实体映射关系存在多条，请确认", "FileImportTipsEnum_23", "hdtc-hrcc-business")),
    MIGRATION_IMPORT_ENTITY_NOT_CONF_ERROR(() -> ResManager.loadKDString("迁移实体的场景配置与实体映射关系不匹配，请确认", "FileImportTipsEnum_24", "hdtc-hrcc-business")),
    MIGRATION_NO_DATA_ERROR(() -> ResManager.loadKDString("没有可以迁移的附件，请检查。", "FileImportTipsEnum_25", "hdtc-hrcc-business")),
    /**
     * Three values: the intermediate table's unique key, the configured scene, and that scene's
     * unique key.
     */
    MIGRATION_IMPORT_ENTITY_SCENE_CONF_ERROR(() -> ResManager.loadKDString("迁移实体附件批导场景配置业务唯一键错误，中间表唯一键：{0}，配置场景：{1}的唯一键：{2}，请确认", "FileImportTipsEnum_26", "hdtc-hrcc-business")),
    /**
     * {0} is prepended to the rule that only failed rows may be re-run.
     */
    MIGRATION_IMPORT_DATA_SELECT_ERROR(() -> ResManager.loadKDString("{0}：仅支持选择状态为失败的数据重新执行。", "FileImportTipsEnum_27", "hdtc-hrcc-business")),
    /**
     * {0} is prepended to the rule that only succeeded rows may have attachment links removed.
     */
    MIGRATION_DELETE_DATA_SELECT_ERROR(() -> ResManager.loadKDString("{0}：仅支持选择执行成功的数据移除附件关联关系。", "FileImportTipsEnum_28", "hdtc-hrcc-business")),
    MIGRATION_GCCONF_ERROR(() -> ResManager.loadKDString("附件批导全局配置未配置，请检查。", "FileImportTipsEnum_29", "hdtc-hrcc-business")),
    MIGRATION_NO_DEL_DATA_ERROR(() -> ResManager.loadKDString("没有可以移除附件关联关系的附件，请检查。", "FileImportTipsEnum_30", "hdtc-hrcc-business")),
    MIGRATION_NO_REP_DATA_ERROR(() -> ResManager.loadKDString("仅支持选择状态为失败的数据重新执行，请检查。", "FileImportTipsEnum_31", "hdtc-hrcc-business")),
    /**
     * The whole message is just the two caller-supplied values joined by a comma.
     */
    MIGRATION_HAS_NO_DATA(() -> ResManager.loadKDString("{0}，{1}", "FileImportTipsEnum_32", "hdtc-hrcc-business")),
    /**
     * {0} is the entity and {1} the missing control.
     */
    CONTROL_NOT_PRESENT(() -> ResManager.loadKDString("实体：{0}的控件:{1}不存在，请检查！", "FileImportTipsEnum_33", "hdtc-hrcc-business"));

    private Supplier<String> info;

    FileImportTipsEnum(Supplier<String> info){
        this.info = info;
    }

    /**
     * Each call reloads the text through the supplier; no result is cached.
     */
    public String getInfo() {
        return this.info.get();
    }
}
