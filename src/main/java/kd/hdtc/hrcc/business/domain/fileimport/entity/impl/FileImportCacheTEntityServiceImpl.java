/*
 * Binds the inherited base entity service to entity number hrcc_fileimpcachet and declares no
 * members of its own, so every operation is inherited.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * 《文件导入缓存表》serviceImpl
 */
public class FileImportCacheTEntityServiceImpl extends AbstractBaseEntityService implements IFileImportCacheTEntityService {

    public FileImportCacheTEntityServiceImpl() {
        super("hrcc_fileimpcachet");
    }
}
