/*
 * Records which non-HR basedata entity a configuration-item entity references and the ids of the
 * referenced non-preset rows, as two entity numbers plus a set of id values. The set is created
 * empty, so ids can be added through getIdValSet without calling the setter first, and the HashSet
 * keeps each id once.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.util.HashSet;
import java.util.Set;

/**
 * @description 配置项引用的非HR配置项基础资料（系统配置项）数据bo
 */
public class SysConfItemBo {

    /**
     * 引用该基础资料的配置项实体编码
     */
    private String parentEntityNum;

    /**
     * 被引用的基础资料实体编码
     */
    private String confItemEntityNumber;

    /**
     * 被引用的非预置数据id
     */
    private Set<Object> idValSet = new HashSet<>(16);

    public SysConfItemBo() {
    }

    public String getParentEntityNum() {
        return parentEntityNum;
    }

    public void setParentEntityNum(String parentEntityNum) {
        this.parentEntityNum = parentEntityNum;
    }

    public String getConfItemEntityNumber() {
        return confItemEntityNumber;
    }

    public void setConfItemEntityNumber(String confItemEntityNumber) {
        this.confItemEntityNumber = confItemEntityNumber;
    }

    public Set<Object> getIdValSet() {
        return idValSet;
    }

    public void setIdValSet(Set<Object> idValSet) {
        this.idValSet = idValSet;
    }
}
