/*
 * Immutable parameter for presetting one configuration-tree group node. All five fields are set
 * once through the constructor and only getters are exposed; nodes link into a tree through
 * parentId.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

/**
 * description: 预置配置树（分组）参数
 */
public class PresetConfTreeParamBo {

    private final Long pkId;

    private final String name;

    private final String number;

    /**
     * 排序号，如 99.01
     */
    private final String orderFieldVal;

    /**
     * 父节点id，树根为0
     */
    private final Long parentId;

    /**
     * Keeps the values as passed. Per the field comment, a root node passes parentId 0.
     */
    public PresetConfTreeParamBo(Long pkId, String name, String number, String orderFieldVal, Long parentId) {
        this.pkId = pkId;
        this.name = name;
        this.number = number;
        this.orderFieldVal = orderFieldVal;
        this.parentId = parentId;
    }

    public Long getPkId() {
        return pkId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getOrderFieldVal() {
        return orderFieldVal;
    }

    public Long getParentId() {
        return parentId;
    }
}
