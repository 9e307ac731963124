/*
 * Validates an imported configuration-item data package against the target environment through
 * three public checks. validConfItemData walks main and related rows, including entries and
 * multi-select values, and gathers the basedata references that are not whitelisted and not
 * satisfied inside the package. It then queries each referenced entity first by id and then by
 * number, rewrites a field to the target id when only the number matches, and otherwise records a
 * failure on the row's RowDataValidCueBo. validNeedAllHisData and validPacketPkIdRepeat work on
 * one entity's RowDataUpParamBo, marking conflicting or duplicated rows as errors and appending
 * messages to it. Results build up across calls in instance state that is read through the
 * getters.
 */
package kd.hdtc.hrcc.business.common.model.confitem.valid;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HisEventBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.RowDataUpParamBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * @description 配置项导入数据校验器：F7引用数据是否存在（按编码找到时改为目标环境的id）、业务单元是否存在、
 * 需全部历史版本数据的业务对象冲突、数据包主键重复
 */
public class ConfItemValidBo {

    private static final Log LOG = LogFactory.getLog(ConfItemValidBo.class);

    /**
     * 业务单元实体
     */
    private static final String ORG_ENTITY = "bos_org";

    private static final String ID = "id";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    private static final String BO_ID = "boid";

    private static final String VID = "vid";

    /**
     * A row whose value for this field is "1" is the current version; that row is preferred when
     * one failing row is picked to name its business object.
     */
    private static final String IS_CURRENT_VERSION = "iscurrentversion";

    /**
     * Field inside each multi-select row that holds the referenced basedata value; it is the only
     * field read from those rows.
     */
    private static final String F_BASE_DATA_ID = "fbasedataid";

    /**
     * Separator in structLongId between the parent data id and the row's own id.
     */
    private static final String STRUCT_LONG_ID_DLM = "!";

    /**
     * Separates messages, both inside one cue buffer and between blocks appended to
     * checkErrCueMsg.
     */
    private static final String CRLF = "\r\n";

    /**
     * 按结构长id向上查找主实体数据的最大层数
     */
    private static final int MAX_STRUCT_DEPTH = 50;

    /**
     * 配置项实体编码
     */
    private final String confItemEntityNum;

    /**
     * 行数据的F7校验结果
     */
    private final List<RowDataValidCueBo> f7RowDataValidCueBoList = new ArrayList<>(16);

    /**
     * 业务单元F7在数据包中的id与目标环境id的映射
     */
    private final Map<Object, Object> relOrgF7OldIdVsNewIdMap = new HashMap<>(16);

    /**
     * 配置项主实体中历史版本校验不通过的数据id
     */
    private final Set<Object> hisFailConfItemPkIdSet = new LinkedHashSet<>(16);

    /**
     * 实体编码与不校验的F7字段的映射
     */
    private Map<String, Set<String>> entityRelF7WhiteMap = new HashMap<>(16);

    /**
     * 不校验的人员相关F7字段
     */
    private Set<String> personF7FieldWhiteSet = new HashSet<>(16);

    /**
     * The entity number is used here only in warning logs. All validation state starts empty.
     */
    public ConfItemValidBo(String confItemEntityNum) {
        this.confItemEntityNum = confItemEntityNum;
    }

    /**
     * 校验主实体与关联实体数据（含分录）的F7引用：数据包内的数据视为存在；目标环境按id找不到而按编码找到时，
     * 字段改为目标环境的id（业务单元另记入新旧id映射）；都找不到时该行校验不通过
     *
     * @param mainEntityBo 配置项数据包
     */
    public void validConfItemData(MainEntityBo mainEntityBo) {
        // A null package, or one with no main rows, produces no checks and leaves the cue list
        // untouched.
        if (mainEntityBo == null || CollectionUtils.isEmpty(mainEntityBo.getRowDataBoList())) {
            return;
        }
        // The whitelists are reloaded on each call, so a change in base configuration applies from
        // the next validation.
        initF7WhiteList();
        // Main rows are keyed by the string form of their key, so ids of different types compare
        // by text. The value keeps the original key object, which is handed to RowDataValidCueBo.
        Map<String, Object> mainPkIdMap = new HashMap<>(16);
        mainEntityBo.getRowDataBoList().forEach(rowDataBo -> mainPkIdMap.put(String.valueOf(rowDataBo.getPkId()), rowDataBo.getPkId()));
        // Maps each related row's key to its parent key. For example, structLongId "200!300" on
        // row 300 gives "300" -> "200".
        Map<String, String> relPkIdVsSourcePkIdMap = new HashMap<>(16);
        Set<String> packetEntityNumSet = new HashSet<>(16);
        // Holds the keys of every row in the package, main and related. Together with
        // packetEntityNumSet it drops references that the package itself satisfies.
        Set<String> packetPkIdSet = new HashSet<>(mainPkIdMap.keySet());
        packetEntityNumSet.add(mainEntityBo.getEntityNumber());
        for (RelEntityBo relEntityBo : mainEntityBo.getRelEntityBoList()) {
            packetEntityNumSet.add(relEntityBo.getEntityNumber());
            for (RowDataBo relRowDataBo : relEntityBo.getRowDataBoList()) {
                String pkId = String.valueOf(relRowDataBo.getPkId());
                packetPkIdSet.add(pkId);
                String structLongId = relRowDataBo.getStructLongId();
                if (StringUtils.isNotEmpty(structLongId) && structLongId.contains(STRUCT_LONG_ID_DLM)) {
                    // putIfAbsent keeps the first parent seen when the same key appears in more
                    // than one related entity.
                    relPkIdVsSourcePkIdMap.putIfAbsent(pkId, structLongId.substring(0, structLongId.lastIndexOf(STRUCT_LONG_ID_DLM)));
                }
            }
        }
        List<F7RefBo> f7RefBoList = new ArrayList<>(16);
        // References are collected from the main rows first, then from each related entity in list
        // order. Each row gets its own cue entry even when it holds no references.
        collectEntityF7Ref(mainEntityBo.getEntityNumber(), mainEntityBo.getRowDataBoList(), mainPkIdMap, relPkIdVsSourcePkIdMap, f7RefBoList);
        for (RelEntityBo relEntityBo : mainEntityBo.getRelEntityBoList()) {
            collectEntityF7Ref(relEntityBo.getEntityNumber(), relEntityBo.getRowDataBoList(), mainPkIdMap, relPkIdVsSourcePkIdMap, f7RefBoList);
        }
        // A reference is dropped when its target entity is one of the packaged entities and its id
        // is one of the packaged keys; the two sets are tested separately. Grouping into a
        // LinkedHashMap keeps referenced entities in first-seen order.
        Map<String, List<F7RefBo>> refEntityVsF7RefMap = f7RefBoList.stream()
                .filter(f7RefBo -> !(packetEntityNumSet.contains(f7RefBo.refEntityNumber) && packetPkIdSet.contains(String.valueOf(f7RefBo.getRefId()))))
                .collect(Collectors.groupingBy(f7RefBo -> f7RefBo.refEntityNumber, LinkedHashMap::new, Collectors.toList()));
        // Issues one id query per referenced entity, not one per reference.
        refEntityVsF7RefMap.forEach(this::validF7RefExist);
    }

    /**
     * Null results from the base configuration service become empty collections, so isWhiteF7Field
     * can look values up without null checks.
     */
    private void initF7WhiteList() {
        IHRCCBaseConfigEntityService baseConfigEntityService = ServiceFactory.createInstance(IHRCCBaseConfigEntityService.class);
        Map<String, Set<String>> entityRelF7White = baseConfigEntityService.getEntityRelF7White();
        Set<String> personFieldWhite = baseConfigEntityService.getEntityRelF7PersonFieldWhite();
        this.entityRelF7WhiteMap = entityRelF7White == null ? new HashMap<>(16) : entityRelF7White;
        this.personF7FieldWhiteSet = personFieldWhite == null ? new HashSet<>(16) : personFieldWhite;
    }

    /**
     * Creates one cue per row and appends that row's references to the shared list that
     * validConfItemData groups afterwards.
     */
    private void collectEntityF7Ref(String entityNumber, List<RowDataBo> rowDataBoList, Map<String, Object> mainPkIdMap,
                                    Map<String, String> relPkIdVsSourcePkIdMap, List<F7RefBo> f7RefBoList) {
        // An empty entity number or an empty row list adds nothing, so those rows get no cue
        // entries.
        if (StringUtils.isEmpty(entityNumber) || CollectionUtils.isEmpty(rowDataBoList)) {
            return;
        }
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        for (RowDataBo rowDataBo : rowDataBoList) {
            // The cue records the row's own key and the main row it hangs under, so a failure can
            // be reported against the configuration item's data.
            RowDataValidCueBo rowDataValidCueBo = new RowDataValidCueBo(rowDataBo.getPkId(),
                    getConfItemDataPkId(rowDataBo.getPkId(), mainPkIdMap, relPkIdVsSourcePkIdMap));
            f7RowDataValidCueBoList.add(rowDataValidCueBo);
            // Entries are walked with this same cue, so a missing reference inside an entry fails
            // the outer row.
            collectRowF7Ref(entityNumber, mainEntityType, rowDataBo, rowDataBo.getFieldBoList(), rowDataValidCueBo, f7RefBoList);
        }
    }

    /**
     * 关联实体数据按结构长id（源数据id!自身id）逐级向上找到所挂的主实体数据；找不到时为自身主键
     */
    private Object getConfItemDataPkId(Object pkId, Map<String, Object> mainPkIdMap, Map<String, String> relPkIdVsSourcePkIdMap) {
        // Walks up through parents by key. With "300" -> "200", "200" -> "100" and 100 a main key,
        // the loop visits "300", "200" and "100" and returns the main key object 100. A missing
        // parent sets curPkId to null and ends the loop.
        String curPkId = String.valueOf(pkId);
        for (int depth = 0; depth < MAX_STRUCT_DEPTH && curPkId != null; depth++) {
            if (mainPkIdMap.containsKey(curPkId)) {
                return mainPkIdMap.get(curPkId);
            }
            curPkId = relPkIdVsSourcePkIdMap.get(curPkId);
        }
        // If no main row is reached within MAX_STRUCT_DEPTH hops, the row reports itself.
        return pkId;
    }

    /**
     * Recursive: entity number, row and cue stay those of the owning row while dataEntityType
     * changes to each entry's item type.
     */
    private void collectRowF7Ref(String entityNumber, IDataEntityType dataEntityType, RowDataBo rowDataBo, List<FieldBo> fieldBoList,
                                 RowDataValidCueBo rowDataValidCueBo, List<F7RefBo> f7RefBoList) {
        for (FieldBo fieldBo : fieldBoList) {
            String fieldName = fieldBo.getFieldName();
            // Fields without a name, fields not defined on the current type, and attachment fields
            // are skipped.
            IDataEntityProperty property = fieldName == null ? null : dataEntityType.getProperties().get(fieldName);
            if (property == null || property instanceof AttachmentProp) {
                continue;
            }
            // Entries are descended before the whitelist check, so whitelisting an entry's name
            // does not skip the fields inside it.
            if (property instanceof EntryProp) {
                IDataEntityType entryType = ((EntryProp) property).getItemType();
                for (RowDataBo entryRowDataBo : ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue())) {
                    collectRowF7Ref(entityNumber, entryType, rowDataBo, entryRowDataBo.getFieldBoList(), rowDataValidCueBo, f7RefBoList);
                }
                continue;
            }
            if (isWhiteF7Field(entityNumber, fieldName)) {
                continue;
            }
            // Each selected row of a multi-select field yields one reference built from its
            // fbasedataid field. The reference is flagged mulF7 so a failure goes to the
            // multi-select message.
            if (property instanceof MulBasedataProp) {
                String refEntityNumber = ((MulBasedataProp) property).getBaseEntityId();
                for (RowDataBo mulRowDataBo : ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue())) {
                    mulRowDataBo.getFieldBoList().stream().filter(mulFieldBo -> F_BASE_DATA_ID.equals(mulFieldBo.getFieldName())).findFirst()
                            .ifPresent(baseDataFieldBo -> addF7Ref(f7RefBoList, new F7RefBo(entityNumber, fieldName, refEntityNumber,
                                    baseDataFieldBo, true, rowDataBo, rowDataValidCueBo)));
                }
            } else if (property instanceof ItemClassProp) {
                // The target entity of an item-class field is not fixed. It is read from the
                // sibling type field named by getTypePropName, using the first value. With no
                // value the entity is null and addF7Ref drops the reference.
                List<Object> typeValueList = ConfItemUtils.getFieldIdValueByPropName(fieldBoList, ((ItemClassProp) property).getTypePropName());
                String refEntityNumber = typeValueList.isEmpty() ? null : String.valueOf(typeValueList.get(0));
                addF7Ref(f7RefBoList, new F7RefBo(entityNumber, fieldName, refEntityNumber, fieldBo, false, rowDataBo, rowDataValidCueBo));
            } else if (property instanceof BasedataProp) {
                // A plain basedata field references the fixed base entity declared in its
                // metadata.
                String refEntityNumber = ((BasedataProp) property).getBaseEntityId();
                addF7Ref(f7RefBoList, new F7RefBo(entityNumber, fieldName, refEntityNumber, fieldBo, false, rowDataBo, rowDataValidCueBo));
            }
        }
    }

    private void addF7Ref(List<F7RefBo> f7RefBoList, F7RefBo f7RefBo) {
        // A reference is not checked when it has no target entity, a null or empty id, or a
        // numeric id of 0. For example, an unset basedata field stored as 0L is dropped.
        Object refId = f7RefBo.getRefId();
        if (StringUtils.isEmpty(f7RefBo.refEntityNumber) || refId == null || StringUtils.isEmpty(refId.toString())
                || refId instanceof Number && ((Number) refId).longValue() == 0L) {
            return;
        }
        f7RefBoList.add(f7RefBo);
    }

    /**
     * A field is skipped when its name is in the person whitelist, which applies to every entity,
     * or in this entity's own whitelist.
     */
    private boolean isWhiteF7Field(String entityNumber, String fieldName) {
        Set<String> entityWhiteFieldSet = entityRelF7WhiteMap.get(entityNumber);
        return personF7FieldWhiteSet.contains(fieldName) || entityWhiteFieldSet != null && entityWhiteFieldSet.contains(fieldName);
    }

    /**
     * 校验同一引用实体的F7引用数据是否存在
     */
    private void validF7RefExist(String refEntityNumber, List<F7RefBo> f7RefBoList) {
        // A KDException from the metadata lookup or a query ends the check for this entity only.
        // Its references stay unchanged and no row is failed.
        try {
            MainEntityType refEntityType = MetadataUtils.getMainEntityType(refEntityNumber);
            // Duplicate ids are removed before the in-query. Existence is then compared by string
            // form, so ids of different types still match.
            Set<Object> refIdSet = f7RefBoList.stream().map(F7RefBo::getRefId).collect(Collectors.toCollection(LinkedHashSet::new));
            Set<String> existIdSet = QueryServiceHelper.query(refEntityNumber, ID, new QFilter[]{new QFilter(ID, "in", refIdSet)})
                    .stream().map(dyn -> String.valueOf(dyn.get(ID))).collect(Collectors.toSet());
            List<F7RefBo> notExistF7RefList = f7RefBoList.stream().filter(f7RefBo -> !existIdSet.contains(String.valueOf(f7RefBo.getRefId())))
                    .collect(Collectors.toList());
            // Every id was found, so there is nothing to rewrite or report.
            if (notExistF7RefList.isEmpty()) {
                return;
            }
            Map<String, Object> numberVsIdMap = new HashMap<>(16);
            // Only non-empty numbers are collected, and the number query runs only when the entity
            // has a number field.
            Set<Object> refNumberSet = notExistF7RefList.stream().map(F7RefBo::getRefNumber)
                    .filter(refNumber -> refNumber != null && StringUtils.isNotEmpty(refNumber.toString())).collect(Collectors.toSet());
            if (!refNumberSet.isEmpty() && ConfItemUtils.entityContainsNumber(refEntityType)) {
                // putIfAbsent keeps one id per number, the first row the query returns.
                QueryServiceHelper.query(refEntityNumber, ID + "," + NUMBER, new QFilter[]{new QFilter(NUMBER, "in", refNumberSet)})
                        .forEach(dyn -> numberVsIdMap.putIfAbsent(dyn.getString(NUMBER), dyn.get(ID)));
            }
            // For example, if ref id 11 is missing but number "A01" maps to target id 22, the
            // field is rewritten to 22. A reference whose number is missing or unmatched fails its
            // row.
            for (F7RefBo f7RefBo : notExistF7RefList) {
                Object refNumber = f7RefBo.getRefNumber();
                Object newId = refNumber == null ? null : numberVsIdMap.get(refNumber.toString());
                if (newId != null) {
                    updateF7RefId(f7RefBo, newId);
                } else {
                    appendNotExistCue(f7RefBo);
                }
            }
        } catch (KDException exception) {
            // 引用实体无法查询（如无元数据）时不做校验
            LOG.warn("validF7RefExist,refEntityNumber={},confItemEntityNum={},error={}", refEntityNumber, confItemEntityNum, exception.getMessage());
        }
    }

    /**
     * 按编码找到的目标环境数据：字段值与引用id改为目标环境的id
     */
    private void updateF7RefId(F7RefBo f7RefBo, Object newId) {
        // The old id must be read before the rewrite, because getRefId prefers relF7IdVal, which
        // is changed below.
        Object oldId = f7RefBo.getRefId();
        FieldBo f7FieldBo = f7RefBo.f7FieldBo;
        List<FieldBo> f7ValueFieldBoList = ConfItemUtils.getFieldBoList(f7FieldBo.getFieldValue());
        // Every id entry in the field's value list gets the new id and the list is written back.
        // relF7IdVal is set as well, so getRefId returns the new id afterwards.
        f7ValueFieldBoList.stream().filter(valueFieldBo -> ID.equals(valueFieldBo.getFieldName())).forEach(valueFieldBo -> valueFieldBo.setFieldValue(newId));
        f7FieldBo.setFieldValue(f7ValueFieldBoList);
        f7FieldBo.setRelF7IdVal(newId);
        // Old-to-new id pairs are recorded only for business-unit references; callers read them
        // through getRelOrgF7OldIdVsNewIdMap.
        if (ORG_ENTITY.equals(f7RefBo.refEntityNumber)) {
            relOrgF7OldIdVsNewIdMap.put(oldId, newId);
        }
    }

    private void appendNotExistCue(F7RefBo f7RefBo) {
        RowDataValidCueBo rowDataValidCueBo = f7RefBo.rowDataValidCueBo;
        // One missing reference marks the whole row failed. Messages accumulate at one per
        // reference, each ending in CRLF.
        rowDataValidCueBo.setValidSuccess(Boolean.FALSE);
        String pkId = String.valueOf(f7RefBo.rowDataBo.getPkId());
        String refId = String.valueOf(f7RefBo.getRefId());
        // A missing number prints as empty text instead of "null".
        String refNumber = f7RefBo.getRefNumber() == null ? "" : f7RefBo.getRefNumber().toString();
        // The business-unit test comes before the multi-select test, so a multi-select
        // business-unit field is reported in the business-unit buffer.
        if (ORG_ENTITY.equals(f7RefBo.refEntityNumber)) {
            rowDataValidCueBo.getBuInCtrRangeNotExistSb().append(MessageFormat.format(ResManager.loadKDString(
                    "实体“{0}”数据（id：{1}）的字段“{2}”引用的业务单元（id：{3}，编码：{4}）在目标环境不存在。", "ConfItemValidBo_0", "hdtc-hrcc-business"),
                    f7RefBo.entityNumber, pkId, f7RefBo.fieldName, refId, refNumber)).append(CRLF);
        } else if (f7RefBo.mulF7) {
            rowDataValidCueBo.getMulF7ProNotExistsSb().append(MessageFormat.format(ResManager.loadKDString(
                    "实体“{0}”数据（id：{1}）的多选字段“{2}”引用的“{3}”数据（id：{4}，编码：{5}）在目标环境不存在。", "ConfItemValidBo_1", "hdtc-hrcc-business"),
                    f7RefBo.entityNumber, pkId, f7RefBo.fieldName, f7RefBo.refEntityNumber, refId, refNumber)).append(CRLF);
        } else {
            rowDataValidCueBo.getF7ProNotExistsSb().append(MessageFormat.format(ResManager.loadKDString(
                    "实体“{0}”数据（id：{1}）的字段“{2}”引用的“{3}”数据（id：{4}，编码：{5}）在目标环境不存在。", "ConfItemValidBo_2", "hdtc-hrcc-business"),
                    f7RefBo.entityNumber, pkId, f7RefBo.fieldName, f7RefBo.refEntityNumber, refId, refNumber)).append(CRLF);
        }
    }

    /**
     * Returns the live list, which collects the cues from every validConfItemData call on this
     * instance.
     */
    public List<RowDataValidCueBo> getF7RowDataValidCueBoList() {
        return f7RowDataValidCueBoList;
    }

    /**
     * Filled only by validNeedAllHisData, and only when the parameter is not marked as a related
     * entity.
     */
    public Set<Object> getHisFailConfItemPkIdSet() {
        return hisFailConfItemPkIdSet;
    }

    public Map<Object, Object> getRelOrgF7OldIdVsNewIdMap() {
        return relOrgF7OldIdVsNewIdMap;
    }

    /**
     * 需全部历史版本的历史模型实体：目标环境中关键字段值相同或主键相同、但属于数据包外其它业务对象的数据，
     * 其数据包中的业务对象（全部版本）校验不通过；通过的数据与事件数据写回参数
     *
     * @param rowDataUpParamBo    实体数据更新参数
     * @param dbEntityDynList     目标环境中按主键、boid或关键字段查到的数据
     * @param entityRowDataBoList 数据包中实体数据
     */
    public void validNeedAllHisData(RowDataUpParamBo rowDataUpParamBo, List<DynamicObject> dbEntityDynList, List<RowDataBo> entityRowDataBoList) {
        // When the parameter is null or the package rows are empty, returns without changing
        // anything.
        if (rowDataUpParamBo == null || CollectionUtils.isEmpty(entityRowDataBoList)) {
            return;
        }
        List<DynamicObject> dbDynList = dbEntityDynList == null ? new ArrayList<>(0) : dbEntityDynList;
        Map<Long, List<DynamicObject>> dbHisBoDataMap = rowDataUpParamBo.getDbHisBoDataMap();
        // Target rows are also grouped by boid into the parameter's dbHisBoDataMap. The map is
        // added to, not replaced.
        dbDynList.forEach(dbDyn -> dbHisBoDataMap.computeIfAbsent(dbDyn.getLong(BO_ID), key -> new ArrayList<>(10)).add(dbDyn));
        // The package's boids as strings; rows without a boid add nothing to this set.
        Set<String> packetBoIdSet = entityRowDataBoList.stream().map(RowDataBo::getBoId).filter(Objects::nonNull)
                .map(String::valueOf).collect(Collectors.toSet());
        Set<String> packetPkIdSet = entityRowDataBoList.stream().map(rowDataBo -> String.valueOf(rowDataBo.getPkId())).collect(Collectors.toSet());
        // Key fields leave out id, because primary keys are compared on their own, and are sorted
        // so package and target values join in the same order. For example, {number, name} becomes
        // "Alpha|A01" for name Alpha and number A01.
        List<String> keyFieldList = rowDataUpParamBo.getKeyFieldSet().stream().filter(keyField -> !ID.equals(keyField)).sorted().collect(Collectors.toList());
        // 目标环境中数据包外的业务对象：关键字段值、主键
        Set<String> otherBoKeyValueSet = new HashSet<>(16);
        // Holds the keys of target rows that belong to other business objects.
        Set<String> otherBoPkIdSet = new HashSet<>(16);
        for (DynamicObject dbDyn : dbDynList) {
            // Target rows whose boid is in the package belong to the same business objects, so
            // they never count as conflicts.
            if (packetBoIdSet.contains(String.valueOf(dbDyn.getLong(BO_ID)))) {
                continue;
            }
            otherBoPkIdSet.add(String.valueOf(dbDyn.get(ID)));
            // With no key fields left, only primary keys are compared.
            if (!keyFieldList.isEmpty()) {
                otherBoKeyValueSet.add(keyFieldList.stream().map(keyField -> toKeyValue(dbDyn.get(keyField))).collect(Collectors.joining("|")));
            }
        }
        Set<Object> failBoIdSet = new LinkedHashSet<>(16);
        for (RowDataBo rowDataBo : entityRowDataBoList) {
            // A package row conflicts when its key is held by another business object, or when its
            // joined key-field values equal those of such a row.
            boolean isConflict = otherBoPkIdSet.contains(String.valueOf(rowDataBo.getPkId()));
            if (!isConflict && !keyFieldList.isEmpty()) {
                String keyValue = keyFieldList.stream().map(keyField -> toKeyValue(ConfItemUtils.getFieldValueByPropName(rowDataBo.getFieldBoList(), keyField)))
                        .collect(Collectors.joining("|"));
                isConflict = otherBoKeyValueSet.contains(keyValue);
            }
            if (isConflict) {
                // A row without a boid uses its own key as its business-object id, here and in the
                // next loop, so that row fails on its own.
                failBoIdSet.add(rowDataBo.getBoId() == null ? rowDataBo.getPkId() : rowDataBo.getBoId());
            }
        }
        List<RowDataBo> validRowDataBoList = new ArrayList<>(entityRowDataBoList.size());
        Set<String> failPkIdSet = new HashSet<>(16);
        Map<Object, RowDataBo> failBoIdVsRowMap = new LinkedHashMap<>(16);
        // In the second pass, one conflicting version fails every row that shares its boid, so all
        // versions of that business object are excluded together.
        for (RowDataBo rowDataBo : entityRowDataBoList) {
            Object boId = rowDataBo.getBoId() == null ? rowDataBo.getPkId() : rowDataBo.getBoId();
            if (!failBoIdSet.contains(boId)) {
                validRowDataBoList.add(rowDataBo);
                continue;
            }
            rowDataUpParamBo.getCheErrPkIdSet().add(rowDataBo.getPkId());
            rowDataUpParamBo.getCheErrConfItemPkIdSet().add(boId);
            // Failures of related entities are recorded only on the parameter, not in
            // hisFailConfItemPkIdSet.
            if (!Boolean.TRUE.equals(rowDataUpParamBo.getRelEntity())) {
                hisFailConfItemPkIdSet.add(rowDataBo.getPkId());
            }
            failPkIdSet.add(String.valueOf(rowDataBo.getPkId()));
            // Picks one row per business object for the message: the first row seen, replaced by
            // the row whose iscurrentversion is "1".
            if (!failBoIdVsRowMap.containsKey(boId) || "1".equals(ConfItemUtils.getFieldValueByPropName(rowDataBo.getFieldBoList(), IS_CURRENT_VERSION))) {
                failBoIdVsRowMap.put(boId, rowDataBo);
            }
        }
        // Both the entity rows and the history target rows are replaced by the passing rows, and
        // the events are filtered to match.
        rowDataUpParamBo.setEntityRowDataBoList(validRowDataBoList);
        rowDataUpParamBo.setHisTargetRowDataBoList(validRowDataBoList);
        rowDataUpParamBo.setEntityHisEventBoList(filterHisEventBoList(rowDataUpParamBo.getEntityHisEventBoList(), failBoIdSet, failPkIdSet));
        // Metadata is loaded only when there is something to report.
        if (failBoIdVsRowMap.isEmpty()) {
            return;
        }
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(rowDataUpParamBo.getEntityNumber());
        boolean isContainsNumber = ConfItemUtils.entityContainsNumber(mainEntityType);
        boolean isContainsName = ConfItemUtils.entityContainsProName(mainEntityType, NAME);
        List<String> errMsgList = new ArrayList<>(failBoIdVsRowMap.size());
        // Each failing business object yields one message that names it by boid and by its number
        // or name identification. The messages are joined with CRLF and appended to the parameter.
        failBoIdVsRowMap.forEach((boId, rowDataBo) -> errMsgList.add(MessageFormat.format(ResManager.loadKDString(
                "配置项“{0}”的实体“{1}”数据（boid：{2}，{3}）在目标环境已有其它业务对象的数据，需要全部历史版本的数据不能导入。",
                "ConfItemValidBo_3", "hdtc-hrcc-business"), rowDataUpParamBo.getConfItemNumber(), rowDataUpParamBo.getEntityNumber(),
                String.valueOf(boId), ConfItemUtils.getEntityDataIde(isContainsNumber, isContainsName, rowDataBo.getFieldBoList()))));
        appendCheckErrCueMsg(rowDataUpParamBo, String.join(CRLF, errMsgList));
    }

    /**
     * Reduces a value to comparable text. A basedata object becomes its primary key, a
     * multilingual string becomes its locale value, and anything else goes through String.valueOf,
     * so null becomes "null" on both sides.
     */
    private String toKeyValue(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return String.valueOf(value);
    }

    /**
     * 去掉校验不通过的业务对象的业务事件（按boid）与版本事件（按vid）
     */
    private List<HisEventBo> filterHisEventBoList(List<HisEventBo> hisEventBoList, Set<Object> failBoIdSet, Set<String> failPkIdSet) {
        // The list is returned unchanged when there are no events or no failures.
        if (CollectionUtils.isEmpty(hisEventBoList) || failBoIdSet.isEmpty()) {
            return hisEventBoList;
        }
        Set<String> failBoIdStrSet = failBoIdSet.stream().map(String::valueOf).collect(Collectors.toSet());
        List<HisEventBo> validHisEventBoList = new ArrayList<>(hisEventBoList.size());
        for (HisEventBo hisEventBo : hisEventBoList) {
            // An event row is dropped when its boid is a failed business object or its vid is the
            // key of a failed row. For example, vid 501 is removed when row 501 failed.
            List<RowDataBo> validEventRowList = hisEventBo.getRowDataBoList().stream().filter(eventRowDataBo -> {
                Object boId = ConfItemUtils.getFieldValueByPropName(eventRowDataBo.getFieldBoList(), BO_ID);
                Object vid = ConfItemUtils.getFieldValueByPropName(eventRowDataBo.getFieldBoList(), VID);
                return !(boId != null && failBoIdStrSet.contains(String.valueOf(boId)) || vid != null && failPkIdSet.contains(String.valueOf(vid)));
            }).collect(Collectors.toList());
            // Each event keeps its type and entity but gets a new, filtered row list. An event
            // left with no rows is still kept.
            validHisEventBoList.add(new HisEventBo(hisEventBo.getHisEventType(), hisEventBo.getHisEventEntityNum(), validEventRowList));
        }
        return validHisEventBoList;
    }

    /**
     * 数据包中主键重复的数据校验不通过
     *
     * @param rowDataUpParamBo 实体数据更新参数
     */
    public void validPacketPkIdRepeat(RowDataUpParamBo rowDataUpParamBo) {
        // A null parameter or an empty row list is not checked.
        if (rowDataUpParamBo == null || CollectionUtils.isEmpty(rowDataUpParamBo.getEntityRowDataBoList())) {
            return;
        }
        // Rows are grouped by the string form of their key, so the same id in different types
        // counts as a duplicate. Rows with a null key are left out.
        Map<String, List<RowDataBo>> pkIdVsRowDataMap = rowDataUpParamBo.getEntityRowDataBoList().stream()
                .filter(rowDataBo -> rowDataBo.getPkId() != null)
                .collect(Collectors.groupingBy(rowDataBo -> String.valueOf(rowDataBo.getPkId()), LinkedHashMap::new, Collectors.toList()));
        List<String> errMsgList = new ArrayList<>(10);
        for (Map.Entry<String, List<RowDataBo>> pkIdEntry : pkIdVsRowDataMap.entrySet()) {
            List<RowDataBo> repeatRowDataBoList = pkIdEntry.getValue();
            if (repeatRowDataBoList.size() <= 1) {
                continue;
            }
            // Every copy of a duplicated key fails, not just the extras, and that key is also
            // recorded as a configuration-item key. Key 7 appearing three times gives one message
            // with count 3.
            repeatRowDataBoList.forEach(rowDataBo -> {
                rowDataUpParamBo.getCheErrPkIdSet().add(rowDataBo.getPkId());
                rowDataUpParamBo.getCheErrConfItemPkIdSet().add(rowDataBo.getPkId());
            });
            errMsgList.add(MessageFormat.format(ResManager.loadKDString("配置项“{0}”的实体“{1}”数据主键{2}在数据包中重复{3}次。",
                    "ConfItemValidBo_4", "hdtc-hrcc-business"), rowDataUpParamBo.getConfItemNumber(), rowDataUpParamBo.getEntityNumber(),
                    pkIdEntry.getKey(), String.valueOf(repeatRowDataBoList.size())));
        }
        if (!errMsgList.isEmpty()) {
            appendCheckErrCueMsg(rowDataUpParamBo, String.join(CRLF, errMsgList));
        }
    }

    /**
     * Adds to any earlier message with CRLF, so messages from several checks on the same parameter
     * are all kept.
     */
    private void appendCheckErrCueMsg(RowDataUpParamBo rowDataUpParamBo, String errMsg) {
        String checkErrCueMsg = rowDataUpParamBo.getCheckErrCueMsg();
        rowDataUpParamBo.setCheckErrCueMsg(StringUtils.isEmpty(checkErrCueMsg) ? errMsg : checkErrCueMsg + CRLF + errMsg);
    }

    /**
     * 一个F7引用：所在实体、字段、引用实体与基础资料字段bo
     */
    private static class F7RefBo {

        private final String entityNumber;

        private final String fieldName;

        private final String refEntityNumber;

        /**
         * The single-value field, or the multi-select row's fbasedataid field, whose value is read
         * and rewritten.
         */
        private final FieldBo f7FieldBo;

        /**
         * True for a reference from a multi-select row; it selects the multi-select message.
         */
        private final boolean mulF7;

        /**
         * The top-level row that owns the reference, even when the field sits in an entry; its key
         * appears in messages.
         */
        private final RowDataBo rowDataBo;

        private final RowDataValidCueBo rowDataValidCueBo;

        F7RefBo(String entityNumber, String fieldName, String refEntityNumber, FieldBo f7FieldBo, boolean mulF7,
                RowDataBo rowDataBo, RowDataValidCueBo rowDataValidCueBo) {
            this.entityNumber = entityNumber;
            this.fieldName = fieldName;
            this.refEntityNumber = refEntityNumber;
            this.f7FieldBo = f7FieldBo;
            this.mulF7 = mulF7;
            this.rowDataBo = rowDataBo;
            this.rowDataValidCueBo = rowDataValidCueBo;
        }

        /**
         * relF7IdVal takes precedence over the id inside the field value, so after updateF7RefId
         * this returns the rewritten id.
         */
        Object getRefId() {
            Object relF7IdVal = f7FieldBo.getRelF7IdVal();
            return relF7IdVal != null ? relF7IdVal : ConfItemUtils.getSingleF7Map(f7FieldBo.getFieldValue()).get(ID);
        }

        /**
         * The number comes from the field value, whose number entry updateF7RefId leaves as it is.
         */
        Object getRefNumber() {
            return ConfItemUtils.getSingleF7Map(f7FieldBo.getFieldValue()).get(NUMBER);
        }
    }
}
