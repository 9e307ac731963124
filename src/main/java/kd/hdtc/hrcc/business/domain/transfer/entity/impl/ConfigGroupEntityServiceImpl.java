/*
 * Looks up configuration tree groups in the hrcc_configtree entity through the inherited base
 * service, reading a fixed set of columns.
 */
package kd.hdtc.hrcc.business.domain.transfer.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 配置项分组表 服务
 */
public class ConfigGroupEntityServiceImpl extends AbstractBaseEntityService implements IConfigGroupEntityService {

    /**
     * Only these columns are loaded, so any other field read on a returned group must be added
     * here first.
     */
    private static final String SELECT_FIELDS =
        "id," +
        "number," +
        "name," +
        "parent," +
        "orderfield," +
        "issyspreset";

    public ConfigGroupEntityServiceImpl() {
        super("hrcc_configtree");
    }

    @Override
    public DynamicObject queryByNumber(String number) {
        // A null or empty number returns null without querying, so callers must null-check.
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        QFilter paramFilter = new QFilter("number", "=", number);
        return queryOne(SELECT_FIELDS, new QFilter[] {paramFilter});
    }
}
