/*
 * Binds the import-task entity service interface to the hrcc_fileimporttask entity; all reads and
 * writes come from AbstractBaseEntityService.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * 《附件导入任务》serviceImpl
 */
public class FileImportTaskEntityServiceImpl extends AbstractBaseEntityService implements IFileImportTaskEntityService {

    public FileImportTaskEntityServiceImpl() {
        super("hrcc_fileimporttask");
    }
}
