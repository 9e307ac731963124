/*
 * Stand-in for the host platform's schedule management interface.
 */
package kd.bos.schedule.api;

public interface ScheduleManager {

    /**
     * 禁用编码为 scheduleNumber 的调度计划
     */
    void disableSchedule(String scheduleNumber);
}
