/*
 * Binds the inherited base entity service to entity number hrcc_fileimporttaskop and declares
 * nothing else, so every operation is inherited.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskOpEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * 子任务可执行操作 service
 *
 */
public class FileImportTaskOpEntityServiceImpl extends AbstractBaseEntityService implements IFileImportTaskOpEntityService {

    public FileImportTaskOpEntityServiceImpl() {
        super("hrcc_fileimporttaskop");
    }
}
