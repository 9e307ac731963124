/*
 * Reads entity-object records from bos_entityobject by number through the query helpers of the
 * base service, loading only id, number, name and bizappid.
 */
package kd.hdtc.hrcc.business.domain.common.entity.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.common.entity.IBosEntityObjectEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * @description 实体对象（bos_entityobject）服务
 */
public class BosEntityObjectEntityServiceImpl extends AbstractBaseEntityService implements IBosEntityObjectEntityService {

    private static final String SELECT_FIELDS = "id,number,name,bizappid";

    public BosEntityObjectEntityServiceImpl() {
        super("bos_entityobject");
    }

    @Override
    public DynamicObject queryOneByNumber(String number) {
        // An empty number returns null and runs no query.
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        // queryOne returns a single record, even if several records share the number.
        return queryOne(SELECT_FIELDS, new QFilter("number", "=", number).toArray());
    }

    @Override
    public Map<String, DynamicObject> queryOneByNumberList(List<String> numberList) {
        Map<String, DynamicObject> numberDynMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(numberList)) {
            return numberDynMap;
        }
        // One in-query covers the whole list; a number with no record has no key in the result,
        // and a number shared by two records keeps the later one.
        for (DynamicObject dyn : query(SELECT_FIELDS, new QFilter("number", "in", numberList).toArray())) {
            numberDynMap.put(dyn.getString("number"), dyn);
        }
        return numberDynMap;
    }
}
