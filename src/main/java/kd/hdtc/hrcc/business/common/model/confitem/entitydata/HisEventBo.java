/*
 * Carries one event entity's rows for a history-model entity; EntityDataBo.getHisEventData builds
 * up to three of these per entity, one per event entity type.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 历史模型实体的事件数据bo：事件组中一个事件实体（业务事件、版本事件、事件）的数据
 */
public class HisEventBo {

    /**
     * 事件类型，取值见 HisEventEntityTypeEnum
     */
    private String hisEventType;

    /**
     * 事件实体编码
     */
    private String hisEventEntityNum;

    /**
     * 事件数据
     */
    private List<RowDataBo> rowDataBoList = new ArrayList<>(10);

    public HisEventBo() {
    }

    public HisEventBo(String hisEventType, String hisEventEntityNum, List<RowDataBo> rowDataBoList) {
        this.hisEventType = hisEventType;
        this.hisEventEntityNum = hisEventEntityNum;
        // Goes through the setter so a null list is stored as an empty one.
        setRowDataBoList(rowDataBoList);
    }

    public String getHisEventType() {
        return hisEventType;
    }

    public void setHisEventType(String hisEventType) {
        this.hisEventType = hisEventType;
    }

    public String getHisEventEntityNum() {
        return hisEventEntityNum;
    }

    public void setHisEventEntityNum(String hisEventEntityNum) {
        this.hisEventEntityNum = hisEventEntityNum;
    }

    public List<RowDataBo> getRowDataBoList() {
        return rowDataBoList;
    }

    public void setRowDataBoList(List<RowDataBo> rowDataBoList) {
        // Null becomes an empty list, so getRowDataBoList never returns null.
        this.rowDataBoList = rowDataBoList == null ? new ArrayList<>(10) : rowDataBoList;
    }
}
