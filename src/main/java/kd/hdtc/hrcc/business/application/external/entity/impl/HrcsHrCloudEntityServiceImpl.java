/*
 * Looks up one hrcs_hrcloud record by its number through the inherited query helper. The domain
 * service treats a non-null result as proof that an application belongs to a known cloud.
 */
package kd.hdtc.hrcc.business.application.external.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.application.external.entity.IHrcsHrCloudEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * @description 人力云服务
 */
public class HrcsHrCloudEntityServiceImpl extends AbstractBaseEntityService implements IHrcsHrCloudEntityService {

    private static final String SELECT_FIELDS = "id,number,index";

    public HrcsHrCloudEntityServiceImpl() {
        super("hrcs_hrcloud");
    }

    @Override
    public DynamicObject queryByNumber(String number) {
        // A null or empty number returns null without a query, so an application with a blank
        // cloud number is judged not HR.
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        QFilter paramFilter = new QFilter("number", "=", number);
        return queryOne(SELECT_FIELDS, new QFilter[]{paramFilter});
    }
}
