/*
 * Stand-in launcher: boots the stand-in platform on the configured database and runs one task
 * class through the scheduler stand-in, as the host's scheduler would, then prints the outcome.
 * Usage: TaskLauncher <task class> [key=value ...]; system properties hrcc.jdbc.url and
 * hrcc.account choose the database and the account.
 */
package kd.bos.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class TaskLauncher {

    public static void main(String[] args) throws InterruptedException {
        if (args.length == 0) {
            System.out.println("usage: TaskLauncher <task class> [key=value ...]");
            System.exit(2);
        }
        try {
            Class.forName(args[0]);
        } catch (ClassNotFoundException e) {
            System.out.println("task class not found: " + args[0]);
            System.exit(2);
        }
        Map<String, Object> params = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(eq < 0 ? args[i] : args[i].substring(0, eq), eq < 0 ? "" : args[i].substring(eq + 1));
        }
        RequestContext context = RequestContext.get();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(args[0]);
        jobInfo.setNumber(args[0].substring(args[0].lastIndexOf('.') + 1));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(context.getCurrUserId());
        jobInfo.setTaskClassname(args[0]);
        jobInfo.setParams(params);
        String taskId = ScheduleServiceHelper.dispatch(jobInfo);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        while (!taskInfo.isTaskEnd()) {
            Thread.sleep(100L);
        }
        System.out.println("task " + taskId + " " + taskInfo.getStatus()
                + (taskInfo.getFailureReason() == null ? "" : ": " + taskInfo.getFailureReason()));
        System.out.println("results in account " + context.getAccountId() + ", database " + EntityStore.jdbcUrl(context.getAccountId()));
        System.exit(TaskInfo.COMPLETED.equals(taskInfo.getStatus()) ? 0 : 1);
    }
}
