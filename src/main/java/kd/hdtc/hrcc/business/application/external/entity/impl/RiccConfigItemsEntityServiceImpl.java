/*
 * Fetches the ricc_configitems records whose page reference points at any of the given business
 * entity ids, using the inherited query helper and a fixed field list.
 */
package kd.hdtc.hrcc.business.application.external.entity.impl;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.application.external.entity.IRiccConfigItemsEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;

/**
 * @description 基础配置项目服务
 */
public class RiccConfigItemsEntityServiceImpl extends AbstractBaseEntityService implements IRiccConfigItemsEntityService {

    private static final String SELECT_FIELDS = "id,number,name,page,configtype,group,ispreset,pagetype,keyfields,controlled";

    public RiccConfigItemsEntityServiceImpl() {
        super("ricc_configitems");
    }

    @Override
    public DynamicObject[] queryByBizEntityIds(Collection<String> bizEntityIdList) {
        // Null or empty input gives an empty array rather than null, so callers can loop over the
        // result without a check, and no query runs.
        if (CollectionUtils.isEmpty(bizEntityIdList)) {
            return new DynamicObject[0];
        }
        // The match is on page.id, the id of the referenced page, so one input id can match zero
        // or several config items.
        QFilter paramFilter = new QFilter("page.id", "in", bizEntityIdList);
        return query(SELECT_FIELDS, new QFilter[]{paramFilter});
    }
}
