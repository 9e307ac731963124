package kd.hdtc.hrcc.business.application.fileimport;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description 文件导入文件操作应用服务
 */
public interface IFileImportFileOpApplicationService {

    /**
     * 生成文件导入任务
     *
     * @param fileImportTaskDyn 导入任务记录
     * @return 任务id
     */
    String generateFileImportJob(DynamicObject fileImportTaskDyn);

    /**
     * 生成文件删除任务
     *
     * @param taskIdList 任务记录ID列表
     */
    void generateFileDeleteJob(List<Long> taskIdList);
}
