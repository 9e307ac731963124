/*
 * Loads configuration item headers, together with their treeentryentity relation rows, for the
 * items bound to given business entities.
 */
package kd.hdtc.hrcc.business.domain.transfer.entity.impl;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;

/**
 * 配置项信息 服务
 */
public class ConfigItemEntityServiceImpl extends AbstractBaseEntityService implements IConfigItemEntityService {

    /**
     * The treeentryentity.* columns make each returned item carry its relation tree rows (pid,
     * source and target entity, logical relation and relation fields). A field absent from this
     * list is not loaded for callers.
     */
    private static final String SELECT_FIELDS =
        "id," +
        "number," +
        "name," +
        "enable," +
        "status," +
        "group," +
        "issyspreset," +
        "supportaddtopacket," +
        "importtype," +
        "plugin," +
        "custparampage," +
        "iscontrolentity," +
        "ishismod," +
        "bizentity," +
        "keyfields," +
        "comparekey," +
        "orderfield," +
        "confignumber," +
        "needallhis," +
        "postservice," +
        "treeentryentity.pid," +
        "treeentryentity.sourceentity," +
        "treeentryentity.logicalrel," +
        "treeentryentity.targetentity," +
        "treeentryentity.sourcerelfield," +
        "treeentryentity.targetrelfield";

    public ConfigItemEntityServiceImpl() {
        // Binds every inherited query to the hrcc_configitems entity.
        super("hrcc_configitems");
    }

    @Override
    public DynamicObject[] queryByBizEntityIds(Collection<String> bizEntityIdList) {
        // A null or empty collection returns an empty array, never null, and skips the query
        // entirely.
        if (CollectionUtils.isEmpty(bizEntityIdList)) {
            return new DynamicObject[0];
        }
        // Matches items whose bizentity value is any of the given ids, so the result may hold
        // several items per entity.
        QFilter paramFilter = new QFilter("bizentity", "in", bizEntityIdList);
        return query(SELECT_FIELDS, new QFilter[] {paramFilter});
    }

}
