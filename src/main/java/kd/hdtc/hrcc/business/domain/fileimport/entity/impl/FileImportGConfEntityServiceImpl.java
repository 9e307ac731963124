/*
 * Reads global file import settings of entity hrcc_fileimportgconf through the inherited cache
 * lookup. One method groups the isopfile flag and handleclass per import source, optionally
 * limited to the given sources. The other collects every distinct import source. Both return empty
 * mutable containers when the lookup yields nothing.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportGConfEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.ObjectUtils;

/**
 * 《文件导入全局配置》serviceImpl
 */
public class FileImportGConfEntityServiceImpl extends AbstractBaseEntityService implements IFileImportGConfEntityService {
    private static Log LOG = LogFactory.getLog(FileImportGConfEntityServiceImpl.class);

    public FileImportGConfEntityServiceImpl() {
        super("hrcc_fileimportgconf");
    }

    @Override
    public Map<String, Map<String, Object>> getFileImportGConfBySource(String... source) {
        // 按导入来源汇总配置，查不到时返回空map
        String select = "id,importsource,isopfile,handleclass";
        // When no sources are given, the filter stays null and the lookup receives an array
        // holding one null entry.
        QFilter filter = null;
        if (!ObjectUtils.isEmpty(source)) {
            filter = new QFilter("importsource", "in", source);
        }
        Map<Object, DynamicObject> mapFromCacheDyn = getMapFromCache(select, new QFilter[]{filter});
        if (ObjectUtils.isEmpty(mapFromCacheDyn)) {
            return new HashMap<>();
        }
        Map<String, Map<String, Object>> retMap = new HashMap<>(16);

        for (DynamicObject dyn : mapFromCacheDyn.values()) {
            String importSource = dyn.getString("importsource");
            // putIfAbsent makes rows that share an importsource write into one inner map, so later
            // rows overwrite earlier values: two rows for source A leave a single A entry holding
            // the values of whichever row is iterated last.
            retMap.putIfAbsent(importSource, new HashMap<>(16));
            retMap.get(importSource).put("isopfile", dyn.getBoolean("isopfile"));
            retMap.get(importSource).put("handleclass", dyn.getString("handleclass"));
        }
        return retMap;
    }

    @Override
    public Set<String> getAllImportSourceFromCache() {

        Set<String> importSourceSet = new HashSet<>(16);
        // Here the filter array itself is null, unlike the single-null-element array passed in the
        // method above.
        Map<Object, DynamicObject> importSourceMap = getMapFromCache("id,importsource", null);
        if (ObjectUtils.isEmpty(importSourceMap)) {
            LOG.info("FileImpCacheTableTask.execute,fileImportGConfDynArr,is,Empty");
            return importSourceSet;
        }
        for (DynamicObject dyn : importSourceMap.values()) {
            // The set collapses duplicates, so several rows with the same importsource add it only
            // once.
            importSourceSet.add(dyn.getString("importsource"));
        }
        return importSourceSet;
    }
}
