/*
 * Looks up one hbp_entityobject record by its id through the inherited query helper and returns a
 * fixed set of fields. HbpEntityObjectDomainServiceImpl calls it and then reads bizappid and
 * number from the result.
 */
package kd.hdtc.hrcc.business.application.external.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.application.external.entity.IHbpEntityObjectEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * @description 实体对象服务
 */
public class HbpEntityObjectEntityServiceImpl extends AbstractBaseEntityService implements IHbpEntityObjectEntityService {

    /**
     * Fields loaded for the record; bizappid must stay in this list because the domain service
     * follows that reference.
     */
    private static final String SELECT_FIELDS = "id,number,name,modeltype,bizappid,dentityid,model,tablename,pkfieldname,pkfieldtype,istemplate,codenumber,billtype,workflow,botp,voucher,isqinganalysis,enableimport,isprint,enablenameversion";

    public HbpEntityObjectEntityServiceImpl() {
        super("hbp_entityobject");
    }

    @Override
    public DynamicObject queryByEntityObjectId(String id) {
        // A null or empty id returns null at once, without querying the database.
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        QFilter paramFilter = new QFilter("id", "=", id);
        return queryOne(SELECT_FIELDS, new QFilter[]{paramFilter});
    }
}
