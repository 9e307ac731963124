/*
 * Immutable parameter for presetting one configuration item. All seven fields are final and set
 * once through the constructor, and only getters are exposed.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

/**
 * description: 预置配置项参数
 */
public class PresetConfItemParamBo {

    private final Long pkId;

    private final String name;

    /**
     * 配置项编码（实体编码）
     */
    private final String number;

    /**
     * 排序号，如 99.01.001
     */
    private final String orderField;

    /**
     * 唯一性字段
     */
    private final String keyFields;

    /**
     * Id and number of the configuration-tree group that holds the item. The constructor does not
     * check that the two values name the same group.
     */
    private final Long groupId;

    private final String groupNumber;

    /**
     * Stores the arguments exactly as passed, with no null or format checks, so an order value
     * such as 99.01.001 stays a plain string.
     */
    public PresetConfItemParamBo(Long pkId, String name, String number, String orderField, String keyFields, Long groupId, String groupNumber) {
        this.pkId = pkId;
        this.name = name;
        this.number = number;
        this.orderField = orderField;
        this.keyFields = keyFields;
        this.groupId = groupId;
        this.groupNumber = groupNumber;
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

    public String getOrderField() {
        return orderField;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getGroupNumber() {
        return groupNumber;
    }
}
