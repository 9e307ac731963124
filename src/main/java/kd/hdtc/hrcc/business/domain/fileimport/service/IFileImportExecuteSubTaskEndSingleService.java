/*
 * Contract for a step that runs after file-import sub-tasks end; it receives the sub-task records
 * and their result beans together, and each implementation decides what to update from them.
 */
package kd.hdtc.hrcc.business.domain.fileimport.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;

public interface IFileImportExecuteSubTaskEndSingleService {

    /**
     * subTaskList 子任务集合
     * fileImportSubTaskResultBeanList 子任务结果集合
     **/
    void executeEndTask(List<DynamicObject> subTaskList, List<FileImportSubTaskResultBean> fileImportSubTaskResultBeanList);
}
