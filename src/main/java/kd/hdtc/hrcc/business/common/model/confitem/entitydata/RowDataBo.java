/*
 * Holds one row of dumped configuration data, which may be a main-entity row, an entry row or a
 * multi-select basedata row, as its primary key, business-object id, structure long id and field
 * list. The field list starts empty and setFieldBoList turns null into a new empty list, so
 * getFieldBoList never returns null.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 配置项转储数据的行数据bo：一行实体（或分录、多选基础资料）数据
 */
public class RowDataBo {

    /**
     * 数据主键
     */
    private Object pkId;

    /**
     * 历史模型实体数据的业务对象id（boid）
     */
    private Long boId;

    /**
     * 结构长id：主实体数据为自身id，关联实体数据为 源数据id!自身id
     */
    private String structLongId;

    /**
     * 字段数据
     */
    private List<FieldBo> fieldBoList = new ArrayList<>(16);

    public RowDataBo() {
    }

    public RowDataBo(Object pkId) {
        setPkId(pkId);
    }

    public Object getPkId() {
        return pkId;
    }

    /**
     * 数值主键统一按 Long 保存，JSON 反序列化得到的 Integer 也还原为 Long
     */
    public void setPkId(Object pkId) {
        // An Integer key such as 5 is stored as Long 5L, so equals and hash lookups match keys
        // that arrived as Long.
        this.pkId = pkId instanceof Integer ? Long.valueOf((Integer) pkId) : pkId;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public String getStructLongId() {
        return structLongId;
    }

    public void setStructLongId(String structLongId) {
        this.structLongId = structLongId;
    }

    public List<FieldBo> getFieldBoList() {
        return fieldBoList;
    }

    public void setFieldBoList(List<FieldBo> fieldBoList) {
        this.fieldBoList = fieldBoList == null ? new ArrayList<>(16) : fieldBoList;
    }
}
