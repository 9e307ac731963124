/*
 * Forms one node in a tree of property-level differences. The node holds the property key and
 * display name, plus the raw value and the display text on both the current and the target side,
 * all as strings. Its type field records the kind of difference as a CompareDetailTypeEnum. Entry
 * rows and multi-select base-data rows keep their per-field details in children, so each child is
 * again a detail that may have children of its own. A consumer should therefore walk the tree
 * recursively and must handle children being null, because nothing here sets a default list.
 */
package kd.hdtc.hrcc.business.common.model.confitem.compare;

import java.io.Serializable;
import java.util.List;

import kd.hdtc.hrcc.common.enums.CompareDetailTypeEnum;

/**
 * @description 配置数据比较详情：一个属性（或分录行、多选基础资料行）的当前值与目标值
 */
public class TransferConfigCompareDataDetailBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 属性标识
     */
    private String number;

    private String displayName;

    /**
     * Raw value on the current-environment side, in string form.
     */
    private String currentData;

    /**
     * Display text for the current value, kept apart from the raw value used for matching.
     */
    private String currentDisplayData;

    /**
     * Raw value on the target-environment side, in string form.
     */
    private String targetData;

    private String targetDisplayData;

    /**
     * Kind of difference for this node; the class stores whatever CompareDetailTypeEnum the
     * comparer assigns.
     */
    private CompareDetailTypeEnum type;

    /**
     * 分录行、多选基础资料行的下级详情
     */
    private List<TransferConfigCompareDataDetailBo> children;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCurrentData() {
        return currentData;
    }

    public void setCurrentData(String currentData) {
        this.currentData = currentData;
    }

    public String getCurrentDisplayData() {
        return currentDisplayData;
    }

    public void setCurrentDisplayData(String currentDisplayData) {
        this.currentDisplayData = currentDisplayData;
    }

    public String getTargetData() {
        return targetData;
    }

    public void setTargetData(String targetData) {
        this.targetData = targetData;
    }

    public String getTargetDisplayData() {
        return targetDisplayData;
    }

    public void setTargetDisplayData(String targetDisplayData) {
        this.targetDisplayData = targetDisplayData;
    }

    public CompareDetailTypeEnum getType() {
        return type;
    }

    public void setType(CompareDetailTypeEnum type) {
        this.type = type;
    }

    public List<TransferConfigCompareDataDetailBo> getChildren() {
        return children;
    }

    public void setChildren(List<TransferConfigCompareDataDetailBo> children) {
        this.children = children;
    }
}
