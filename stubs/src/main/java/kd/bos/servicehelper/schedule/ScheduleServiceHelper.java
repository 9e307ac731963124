/*
 * Stand-in for the host platform's scheduler. dispatch returns a task id at once and runs the
 * job's task class on a background thread a moment later (as the real scheduler does), with the
 * job's parameters and a RequestContext for the job's user in the dispatcher's account. Status and
 * failure reason are kept for queryTask; stopTask marks a task aborted and interrupts it.
 */
package kd.bos.servicehelper.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {

    private static final Log LOG = LogFactory.getLog(ScheduleServiceHelper.class);

    /**
     * Task records are kept only in this process's memory and are never removed, so queryTask
     * finds only tasks dispatched in this JVM. The platform keeps them in its schedule store.
     */
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, Thread> THREADS = new ConcurrentHashMap<>();

    /**
     * 派发作业，返回调度任务id
     */
    public static String dispatch(JobInfo jobInfo) {
        String taskId = UUID.randomUUID().toString();
        TaskInfo taskInfo = new TaskInfo(taskId, jobInfo.getId());
        TASKS.put(taskId, taskInfo);
        RequestContext context = RequestContext.copy(RequestContext.get());
        if (jobInfo.getRunByUserId() != 0L) {
            context.setCurrUserId(jobInfo.getRunByUserId());
        }
        Thread thread = new Thread(() -> run(jobInfo, taskInfo, context), "schedule-" + jobInfo.getNumber());
        THREADS.put(taskId, thread);
        thread.start();
        return taskId;
    }

    private static void run(JobInfo jobInfo, TaskInfo taskInfo, RequestContext context) {
        try {
            Thread.sleep(Long.getLong("hrcc.schedule.delay", 300L));
            if (TaskInfo.ABORTED.equals(taskInfo.getStatus())) {
                return;
            }
            RequestContext.set(context);
            taskInfo.setStatus(TaskInfo.RUNNING);
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(context, new HashMap<>(jobInfo.getParams()));
            if (!TaskInfo.ABORTED.equals(taskInfo.getStatus())) {
                taskInfo.setStatus(TaskInfo.COMPLETED);
            }
        } catch (Throwable e) {
            Throwable cause = e instanceof ReflectiveOperationException && e.getCause() != null ? e.getCause() : e;
            if (!TaskInfo.ABORTED.equals(taskInfo.getStatus())) {
                taskInfo.setFailureReason(cause instanceof ClassNotFoundException
                        ? "task class not found: " + cause.getMessage() : String.valueOf(cause.getMessage()));
                taskInfo.setStatus(TaskInfo.FAILED);
            }
            LOG.error("task {} of job {} failed", taskInfo.getId(), jobInfo.getNumber(), cause);
        } finally {
            THREADS.remove(taskInfo.getId());
        }
    }

    public static void stopTask(String taskId) {
        TaskInfo taskInfo = TASKS.get(taskId);
        if (taskInfo != null && !taskInfo.isTaskEnd()) {
            taskInfo.setStatus(TaskInfo.ABORTED);
            Thread thread = THREADS.get(taskId);
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    public static List<TaskInfo> queryTask(List<String> taskIds) {
        List<TaskInfo> taskInfos = new ArrayList<>();
        for (String taskId : taskIds) {
            TaskInfo taskInfo = queryTask(taskId);
            if (taskInfo != null) {
                taskInfos.add(taskInfo);
            }
        }
        return taskInfos;
    }
}
