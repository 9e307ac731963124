/*
 * Stand-in for the host platform's interface of fields that point at base data.
 */
package kd.bos.entity.property;

public interface IBasedataField {

    /**
     * 引用的基础资料实体编码
     */
    String getBaseEntityId();
}
