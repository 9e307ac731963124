/*
 * Pairs an entity number with a list of row ids; the setter for the number returns this so calls
 * can be chained.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 配置项自身定义数据bo（配置项分组、配置项、关联实体配置的数据id）
 */
public class HrConfItemDataBo {

    /**
     * 实体编码
     */
    private String entityNumber;

    /**
     * 数据id
     */
    private List<Long> idList = new ArrayList<>(10);

    public HrConfItemDataBo() {
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public HrConfItemDataBo setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        // The list is stored as given, null included, unlike the other list setters in this
        // package.
        this.idList = idList;
    }
}
