/*
 * Binds the inherited base entity service to entity number hrcc_fileimportfail; the class declares
 * only this constructor, so every operation is inherited.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportSubTaskFailEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * 《文件导入失败表》serviceImpl
 */
public class FileImportSubTaskFailEntityServiceImpl extends AbstractBaseEntityService implements IFileImportSubTaskFailEntityService {

    public FileImportSubTaskFailEntityServiceImpl() {
        super("hrcc_fileimportfail");
    }
}
