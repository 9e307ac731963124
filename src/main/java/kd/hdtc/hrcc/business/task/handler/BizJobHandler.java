/*
 * Dispatches real-time scheduled jobs for the hrcc app that run a given task class as the current
 * user, passing the business task id, and optionally a JSON list of zip attachment infos, as job
 * parameters. Both startJob overloads build the job through buildJobInfo and return whatever
 * dispatch returns, while stopJob stops a task by id.
 */
package kd.hdtc.hrcc.business.task.handler;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;

public class BizJobHandler {

    public static String startJob(long bizTaskId, String jobNumber, String jobName, String taskClassName) {
        JobInfo jobInfo = buildJobInfo(jobNumber, jobName, taskClassName);

        // The running task reads the id back under the biz_task_id key, so that key must match on
        // both sides.
        Map<String, Object> paramMap = ImmutableMap.of("biz_task_id", Long.valueOf(bizTaskId));
        jobInfo.setParams(paramMap);

        return ScheduleServiceHelper.dispatch(jobInfo);
    }

    public static String startJob(long bizTaskId, String jobNumber, String jobName, String taskClassName, List<FileImportAttachmentInfo> allZipFileInfoList) {
        JobInfo jobInfo = buildJobInfo(jobNumber, jobName, taskClassName);

        // The attachment list travels as a JSON string rather than as objects, so the task must
        // parse it back into a list.
        Map<String, Object> paramMap = ImmutableMap.of("biz_task_id", Long.valueOf(bizTaskId),
                "all_zip_temp_file_list", JSONArray.toJSONString(allZipFileInfoList));
        jobInfo.setParams(paramMap);

        return ScheduleServiceHelper.dispatch(jobInfo);
    }

    public static void stopJob(String taskId) {
        ScheduleServiceHelper.stopTask(taskId);
    }

    private static JobInfo buildJobInfo(String jobNumber, String jobName, String taskClassName) {
        JobInfo jobInfo = new JobInfo();
        // 当前任务AppId
        jobInfo.setAppId("hrcc");
        // 实时任务
        jobInfo.setJobType(JobType.REALTIME);
        // 任务编码
        jobInfo.setNumber(jobNumber);
        // 任务名称
        jobInfo.setName(jobName);
        // 任务执行人
        jobInfo.setRunByUserId(UserServiceHelper.getCurrentUserId());
        // Each call gets a fresh random id, so dispatching with the same jobNumber twice still
        // yields two distinct job ids.
        jobInfo.setId(UUID.randomUUID().toString());
        // 任务执行逻辑
        jobInfo.setTaskClassname(taskClassName);

        return jobInfo;
    }
}
