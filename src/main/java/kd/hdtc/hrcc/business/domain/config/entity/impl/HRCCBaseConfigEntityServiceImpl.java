/*
 * Reads key/value rows of the hrcc_baseconfig entity, matched on their number field, and turns the
 * value strings into typed settings. These settings are a plain lookup, a blacklist set, an
 * entity-to-F7-field whitelist map, a person-field whitelist, two import batch sizes and an
 * attachment delimiter. The single and list lookups query directly, while the list and import
 * settings go through the inherited getMapFromCache. Every method returns an empty collection, an
 * empty string or a fixed default when nothing is configured. The only shared state is the
 * constant config numbers, so the methods can be called in any order.
 */
package kd.hdtc.hrcc.business.domain.config.entity.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc 数据库迁移系统基础配置实体服务
 *
 */
public class HRCCBaseConfigEntityServiceImpl extends AbstractBaseEntityService implements IHRCCBaseConfigEntityService {


    /**
     * 查询字段
     */
    private final static String SELECT_FIELDS = "id,number,value";

    /**
     * 文件导入单次读取的最大记录数
     */
    private final static String FILE_IMPORT_BATCH_SIZE = "file.import.batch.size";

    /**
     * Config number that getFileImportHetBatchSize reads through getBatchSize.
     */
    private final static String FILE_IMPORT_HET_BATCH_SIZE = "file.import.het.batch.size";

    /**
     * 基础配置实体服务，对应实体 hrcc_baseconfig
     */
    public HRCCBaseConfigEntityServiceImpl() {
        super("hrcc_baseconfig");
    }

    /**
     * F7人员信息字段白名单编码： f7PersonFieldWhilteList
     */
    private final static String F7_PERSON_FIELD_WHITELIST = "f7PersonFieldWhilteList";

    /**
     * 文件导入分割符
     */
    private final static String FILE_DELIMITER_SYMBOL = "file.import.delimiter.symbol";


    /**
     * 指定对象编码开始的f7控件白名单
     */
    private final static String F7_WHITE_LIST_LIKE = "f7whitelist#%";

    /**
     * Matches one row by exact number and selects only the value field; a missing row yields an
     * empty string rather than null.
     */
    @Override
    public String queryBaseConfigValueByNumber(String baseConfigNumber) {

        //通过配置项编号查询
        QFilter baseConfigFilter = new QFilter("number",
                "=", baseConfigNumber);

        DynamicObject baseConfigDyn = queryOne("value", new QFilter[]{baseConfigFilter});

        //返回配置的值
        return baseConfigDyn != null
                ? baseConfigDyn.getString("value")
                : "";
    }

    /**
     * One query with an "in" filter covers all requested numbers; numbers with no row are absent
     * from the result, and if two rows share a number the later one in the list overwrites the
     * earlier entry.
     */
    @Override
    public Map<String, String> queryBaseConfigValueByNumberList(List<String> numberList) {
        QFilter numberFilter = new QFilter("number", "in", numberList);
        List<DynamicObject> dynamicObjectList = queryOriginalList(SELECT_FIELDS, new QFilter[]{numberFilter});
        if (CollectionUtils.isNotEmpty(dynamicObjectList)) {
            Map<String, String> numberValueMap = Maps.newHashMapWithExpectedSize(dynamicObjectList.size());
            for (DynamicObject dy : dynamicObjectList) {
                //返回配置的值
                numberValueMap.put(dy.getString("number"), dy.getString("value"));
            }
            return numberValueMap;
        }

        // An empty result still returns a new mutable map, so this method never returns null.
        return new HashMap<String, String>(16);
    }


    /**
     * 从配置表获取迁移关联黑名单
     *
     * @return 迁移关联黑名单
     */
    @Override
    public Set<String> getRelBaseEntityBlackList() {
        //先定义好返回类型
        Set<String> retSet = new HashSet<>(16);
        //查询条件
        QFilter blackListNumFilter = new QFilter("number",
                "=", "hrcc_configitems");
        //直接从缓存获取
        Map<Object, DynamicObject> mapFromCacheDyn = getMapFromCache(SELECT_FIELDS, new QFilter[]{blackListNumFilter});
        //判断map不为空
        if (ObjectUtils.isEmpty(mapFromCacheDyn)) {
            return retSet;
        }
        //判断值不为空
        for (DynamicObject blackDyn : mapFromCacheDyn.values()) {
            //获取值
            String confValue = blackDyn.getString("value");

            // Rows with an empty value are skipped; the rest are split on commas, trimmed and
            // merged into one set, e.g. " a, b ,a" gives {a, b}.
            if (HRStringUtils.isEmpty(confValue)) {
                continue;
            }
            //以逗号分割把数据放到set中
            Arrays.stream(confValue.split(",")).forEach(be -> retSet.add(be.trim()));
        }
        //返回
        return retSet;
    }

    /**
     * 配置格式：f7whitelist#实体编码  col_one,col_two,col_three
     * <p>
     * 从配置表获取迁移关联F7字段白名单
     *
     * @return 实体编码与F7字段白名单的映射
     */
    @Override
    public Map<String, Set<String>> getEntityRelF7White() {
        // Keyed by the entity number taken from the part after '#' in each row's number; each key
        // maps to the merged, trimmed field codes of that entity.
        Map<String, Set<String>> entityRelF7SetMap = new HashMap<>(16);
        //查询条件
        QFilter whiteListNumFilter = new QFilter("number", "like", F7_WHITE_LIST_LIKE);
        //直接从缓存获取
        Map<Object, DynamicObject> mapFromCacheDyn = getMapFromCache(SELECT_FIELDS, new QFilter[]{whiteListNumFilter});

        if (ObjectUtils.isEmpty(mapFromCacheDyn)) {
            return entityRelF7SetMap;
        }
        //处理值
        //1.获取值
        //2.获取实体

        for (DynamicObject whiteDyn : mapFromCacheDyn.values()) {
            //获取值
            String confValue = whiteDyn.getString("value");
            //获取实体信息
            String whiteEntityInfo = whiteDyn.getString("number");

            // A row needs both a value and a number, because the number supplies the map key and
            // the value supplies the fields.
            if (StringUtils.isEmpty(confValue) || StringUtils.isEmpty(whiteEntityInfo)) {
                continue;
            }

            // For example, f7whitelist#hrpi_person splits into two parts and becomes key
            // hrpi_person. f7whitelist#a#b has three parts and is skipped. f7whitelist# is also
            // skipped, because split drops the trailing empty part and leaves one element.
            String[] entityInfoArr = whiteEntityInfo.split("#");

            //防止角标越界，这里进行判断
            if (entityInfoArr.length != 2) {
                continue;
            }
            String entityNumber = entityInfoArr[1];

            //一个实体对应的F7白名单的List
            entityRelF7SetMap.putIfAbsent(entityNumber, new HashSet<>(16));
            // putIfAbsent followed by get lets several rows for the same entity add to one shared
            // set instead of replacing it.
            Set<String> entityRelF7Set = entityRelF7SetMap.get(entityNumber);
            Arrays.stream(confValue.split(",")).forEach(be -> entityRelF7Set.add(be.trim()));

        }
        //返回
        return entityRelF7SetMap;
    }

    /**
     * 从配置表获取人员信息相关F7控件白名单
     *
     * @return 人员信息相关F7控件白名单
     */
    @Override
    public Set<String> getEntityRelF7PersonFieldWhite() {
        //先定义好返回类型
        Set<String> relPersonF7FieldSet = new HashSet<>(16);
        //查询条件
        QFilter whiteListNumFilter = new QFilter("number",
                "=", F7_PERSON_FIELD_WHITELIST);
        //直接从缓存获取
        Map<Object, DynamicObject> mapFromCacheDyn = getMapFromCache(SELECT_FIELDS, new QFilter[]{whiteListNumFilter});
        //判断map不为空
        if (ObjectUtils.isEmpty(mapFromCacheDyn)) {
            return relPersonF7FieldSet;
        }
        // Rows with an empty value are skipped; every other matching row's comma-separated value is
        // trimmed and merged into the same set, so duplicates across rows collapse.
        for (DynamicObject whiteDyn : mapFromCacheDyn.values()) {
            //获取值
            String confValue = whiteDyn.getString("value");
            if (HRStringUtils.isEmpty(confValue)) {
                continue;
            }
            //以逗号分割把数据放到set中
            Arrays.stream(confValue.split(",")).forEach(be -> relPersonF7FieldSet.add(be.trim()));
        }
        //返回
        return relPersonF7FieldSet;
    }

    /**
     * 获取批量导入配置
     *
     * @return 单次导入最大条数
     */
    @Override
    public Integer getFileImportBatchSize() {
        // Delegates to getBatchSize with FILE_IMPORT_BATCH_SIZE, so the 1000 fallback and the
        // lower bound of 1 apply.
        return getBatchSize(FILE_IMPORT_BATCH_SIZE);
    }

    /**
     * Looks up the cached row for the given config number and parses its value as an int. It
     * returns 1000 when no row exists or the parsed value is below 1, e.g. "0" or "-5" give 1000
     * and "500" gives 500. A non-numeric or null value makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int getBatchSize(String configNumber) {
        QFilter fileImportBatchSizeFilter = new QFilter("number", "=", configNumber);
        Map<Object, DynamicObject> mapFromCacheDyn = getMapFromCache(SELECT_FIELDS, new QFilter[]{fileImportBatchSizeFilter});

        //未配置或配置值小于1时默认1000
        if (ObjectUtils.isEmpty(mapFromCacheDyn)) {
            return 1000;
        }
        // If several rows match, the first value in the map's iteration order is the one parsed.
        ArrayList<DynamicObject> dynList = new ArrayList<>(mapFromCacheDyn.values());
        int value = Integer.parseInt((dynList.get(0)).getString("value"));

        if (value < 1) {
            return 1000;
        }
        return value;
    }

    @Override
    public String getFileImportFileComma() {
        QFilter fileCommaFilter = new QFilter("number", "=", FILE_DELIMITER_SYMBOL);
        Map<Object, DynamicObject> mapFromCacheDyn = getMapFromCache(SELECT_FIELDS, new QFilter[]{fileCommaFilter});

        if (ObjectUtils.isEmpty(mapFromCacheDyn)) {
            return "@___@";
        }
        ArrayList<DynamicObject> dynList = new ArrayList<>(mapFromCacheDyn.values());

        String fileComma = (dynList.get(0)).getString("value");

        if (StringUtils.isEmpty(fileComma)) {
            return "@___@";
        }

        return fileComma;
    }

    /**
     * 获取批量导入配置
     *
     * @return 单次导入最大条数
     */
    @Override
    public Integer getFileImportHetBatchSize() {
        // Delegates to getBatchSize with FILE_IMPORT_HET_BATCH_SIZE, so it shares the same 1000
        // fallback and positive-value rule.
        return getBatchSize(FILE_IMPORT_HET_BATCH_SIZE);

    }
}
