/*
 * Holds one page of file-import task rows together with paging values, status counters and the
 * option lists for three enumerated columns. The list, paging values and counters are plain
 * properties, and nothing here derives one from another. The counters are not computed from
 * taskList. enumFieldMap starts empty and is only filled by initEnumField, so a caller has to
 * invoke that method before reading getEnumFieldMap if it wants the "opType", "execStatus" and
 * "hasFailData" option lists. Each option is an immutable map with a "name" key and a "value" key.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskHasFailEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 文件任务数据
 */
public class FileImportTaskData {

    /** 任务数据列表 */
    private List<FileImportTaskBean> taskList;

    /** 分页 页码 */
    private int pageIndex;

    /** 每页条数 */
    private int pageSize;

    /** 总条数 */
    private int total;

    /** 处理中条数 */
    private int ingCount;

    /** 完成条数 */
    private int completeCount;

    /** 失败条数 */
    private int failCount;

    /** 用于枚举值 */
    private Map<String, List<Map<String, Object>>> enumFieldMap = new HashMap<>(16);

    /**
     * Gets task list.
     *
     * @return the task list
     */
    public List<FileImportTaskBean> getTaskList() {
        // Returns the held list reference itself, so it is null until setTaskList runs and
        // callers' changes affect this object.
        return taskList;
    }

    /**
     * Sets task list.
     *
     * @param taskList the task list
     */
    public void setTaskList(List<FileImportTaskBean> taskList) {
        this.taskList = taskList;
    }

    /**
     * Gets page index.
     *
     * @return the page index
     */
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Sets page index.
     *
     * @param pageIndex the page index
     */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * Gets page size.
     *
     * @return the page size
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Sets page size.
     *
     * @param pageSize the page size
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Gets total.
     *
     * @return the total
     */
    public int getTotal() {
        return total;
    }

    /**
     * Sets total.
     *
     * @param total the total
     */
    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Gets ing count.
     *
     * @return the ing count
     */
    public int getIngCount() {
        return ingCount;
    }

    /**
     * Sets ing count.
     *
     * @param ingCount the ing count
     */
    public void setIngCount(int ingCount) {
        this.ingCount = ingCount;
    }

    /**
     * Gets complete count.
     *
     * @return the complete count
     */
    public int getCompleteCount() {
        return completeCount;
    }

    /**
     * Sets complete count.
     *
     * @param completeCount the complete count
     */
    public void setCompleteCount(int completeCount) {
        this.completeCount = completeCount;
    }

    /**
     * Gets fail count.
     *
     * @return the fail count
     */
    public int getFailCount() {
        return failCount;
    }

    /**
     * Sets fail count.
     *
     * @param failCount the fail count
     */
    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    /**
     * 初始化枚举字段
     */
    public void initEnumField() {
        // 操作类型
        List<Map<String, Object>> opTypeMapList = new ArrayList<>(10);
        // One option per FileImportTaskTypeEnum constant, in declaration order. Guava's
        // ImmutableMap.of throws NullPointerException on a null value, so a constant with a null
        // name or type fails the whole call.
        for (FileImportTaskTypeEnum fileImportTaskTypeEnum : FileImportTaskTypeEnum.values()) {
            opTypeMapList.add(
                    ImmutableMap.of("name", fileImportTaskTypeEnum.getName(), "value", fileImportTaskTypeEnum.getType()));
        }

        // 执行状态
        List<Map<String, Object>> execStatusMapList = new ArrayList<>(10);
        for (FileImportTaskDealStatusEnum dealStatusEnum : FileImportTaskDealStatusEnum.values()) {
            // Statuses are matched by their status string, not by identity. Any constant sharing
            // the UN_EXECUTE or FAIL status string is dropped too, so the six constants of
            // FileImportTaskDealStatusEnum yield four options.
            if (StringUtils.equals(FileImportTaskDealStatusEnum.UN_EXECUTE.getStatus(),
                    dealStatusEnum.getStatus()) || StringUtils.equals(FileImportTaskDealStatusEnum.FAIL.getStatus(),
                    dealStatusEnum.getStatus())) {
                continue;
            }
            execStatusMapList.add(ImmutableMap.of("name", dealStatusEnum.getName(), "value", dealStatusEnum.getStatus()));
        }

        // 是否有失败数据
        List<Map<String, Object>> hasFailDataMapList = new ArrayList<>(10);
        // The failure flag options always come in the fixed order YES then NO.
        hasFailDataMapList.add(ImmutableMap.of("name", FileImportTaskHasFailEnum.YES.getName(), "value",
                FileImportTaskHasFailEnum.YES.getValue()));
        hasFailDataMapList.add(ImmutableMap.of("name",
                FileImportTaskHasFailEnum.NO.getName(), "value", FileImportTaskHasFailEnum.NO.getValue()));

        // put replaces any earlier list under the same key, so calling initEnumField again
        // rebuilds the three entries instead of appending duplicates.
        enumFieldMap.put("opType", opTypeMapList);
        enumFieldMap.put("execStatus", execStatusMapList);
        enumFieldMap.put("hasFailData", hasFailDataMapList);
    }

    /**
     * Gets enum field map.
     *
     * @return the enum field map
     */
    public Map<String, List<Map<String, Object>>> getEnumFieldMap() {
        // Returns the live map, not a copy. It is empty before initEnumField has been called.
        return enumFieldMap;
    }
}
