/*
 * Starts a background job for a business task through BizJobHandler.startJob. Each call passes the
 * task id, a job number, a localized job name and the class name of the executor the job runs.
 * Import and delete differ only in these three values, and each method returns whatever startJob
 * returns.
 */
package kd.hdtc.hrcc.business.common.utils.fileimport;

import kd.bos.dataentity.resource.ResManager;
import kd.hdtc.hrcc.business.task.execute.FileDeleteTaskExecuteServiceImpl;
import kd.hdtc.hrcc.business.task.execute.FileImportTaskExecuteServiceImpl;
import kd.hdtc.hrcc.business.task.handler.BizJobHandler;

/**
 * 文件导入任务的后台作业：为业务任务发起导入作业或删除作业，返回调度任务id
 */
public class FileImportTaskHandleUtils {

    /**
     * Job numbers for the scheduled import job and the scheduled delete job.
     */
    private static final String IMPORT_JOB_NUMBER = "hrcc_fileimport_job";
    private static final String DELETE_JOB_NUMBER = "hrcc_filedelete_job";

    private FileImportTaskHandleUtils() {
    }

    /**
     * 发起文件导入作业
     */
    public static String generateFileImportJob(long bizTaskId) {
        return BizJobHandler.startJob(bizTaskId, IMPORT_JOB_NUMBER,
                ResManager.loadKDString("附件批量导入", "FileImportTaskHandleUtils_0", "hdtc-hrcc-business"),
                FileImportTaskExecuteServiceImpl.class.getName());
    }

    /**
     * 发起文件删除作业
     */
    public static String generateFileDeleteJob(long bizTaskId) {
        return BizJobHandler.startJob(bizTaskId, DELETE_JOB_NUMBER,
                ResManager.loadKDString("附件批量删除", "FileImportTaskHandleUtils_1", "hdtc-hrcc-business"),
                FileDeleteTaskExecuteServiceImpl.class.getName());
    }
}
