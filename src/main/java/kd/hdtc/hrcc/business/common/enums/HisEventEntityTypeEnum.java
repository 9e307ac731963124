/*
 * Names the three event entity kinds in a history-model event group: version event, business event
 * and plain event. Each kind carries a short distinct string code, returned by getType.
 */
package kd.hdtc.hrcc.business.common.enums;

/**
 * @description 历史模型事件实体类型：事件组中的业务事件、版本事件与事件
 */
public enum HisEventEntityTypeEnum {

    /**
     * 版本事件（vid、busievent）
     */
    VER_EVENT_TYPE("ver"),
    /**
     * 业务事件（boid、event）
     */
    BIZ_EVENT_TYPE("biz"),
    /**
     * 事件
     */
    EVENT_TYPE("event");

    private final String type;

    HisEventEntityTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
