/*
 * Test base that gives each test its own fresh account and offers helpers to save records by
 * entity number and to run a scheduler task class and wait for it. The save helpers look up the
 * entity service through the factory by entity name, so they work for any registered entity.
 */
package kd.hdtc.hrcc.business;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 每个测试使用新的账套（独立的内存数据库）
 */
public abstract class AccountTestBase {

    @BeforeEach
    void useNewAccount() {
        // A random UUID with its hyphens removed gives a unique account id each time, so data
        // saved by one test is never visible to another.
        RequestContext.get().setAccountId("t" + UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * 保存一条数据，参数为字段名与值交替
     */
    protected static DynamicObject save(String entityNumber, Object... fieldValues) {
        IBaseEntityService service = CommonEntityServiceFactory.getEntityService(entityNumber);
        DynamicObject dyn = service.generateEmptyDynamicObject();
        // Reads name and value in pairs; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException at the last name, and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            dyn.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        service.save(dyn);
        return dyn;
    }

    /**
     * 保存（或再次保存）一个数据对象
     */
    protected static void save(DynamicObject dyn) {
        CommonEntityServiceFactory.getEntityService(dyn.getDataEntityType().getName()).save(dyn);
    }

    /**
     * 像调度平台一样派发任务类并等待其结束
     */
    protected static TaskInfo runTask(Class<?> taskClass, Map<String, Object> params) throws InterruptedException {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setNumber(taskClass.getSimpleName());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname(taskClass.getName());
        jobInfo.setParams(params);
        // Dispatches the job and fetches its task info once by the id that dispatch returns.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(ScheduleServiceHelper.dispatch(jobInfo));
        // Waits at most 600 rounds of 50 ms, about 30 seconds, then returns the task info whether
        // or not isTaskEnd is true.
        for (int i = 0; i < 600 && !taskInfo.isTaskEnd(); i++) {
            Thread.sleep(50L);
        }
        return taskInfo;
    }
}
