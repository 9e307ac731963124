/*
 * Loads import configuration records of entity hrcc_fileimportconfig by primary key. The single-id
 * lookup delegates to the batch lookup, which builds one id-in filter and turns the loaded array
 * into a list.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportConfigEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;

/**
 * 《文件导入配置》serviceImpl
 *
 * @see IFileImportConfigEntityService
 *
 */
public class FileImportConfigEntityServiceImpl extends AbstractBaseEntityService implements IFileImportConfigEntityService {

    public FileImportConfigEntityServiceImpl() {
        super("hrcc_fileimportconfig");
    }

    /**
     * 根据id查询导入配置
     */
    @Override
    public DynamicObject queryConfigById(Long configId) {
        // ImmutableList.of rejects null, so a null configId throws NullPointerException here
        // before any query runs.
        List<DynamicObject> dynamicObjectList = queryConfigListByIds(ImmutableList.of(configId));
        // When no record matches the id, the caller gets null rather than an empty object.
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return null;
        }
        return dynamicObjectList.get(0);
    }

    /**
     * 根据id批量查询导入配置
     */
    @Override
    public List<DynamicObject> queryConfigListByIds(List<Long> configIdList) {
        QFilter filter = new QFilter("id", "in", configIdList);
        DynamicObject[] dynArr = loadDynamicObjectArray(new QFilter[]{filter});
        // An empty load returns a new mutable list, so callers never get null; the result is not
        // reordered to match configIdList.
        if (ObjectUtils.isEmpty(dynArr)) {
            return new ArrayList<>();
        }
        return Arrays.stream(dynArr).collect(Collectors.toList());
    }
}
