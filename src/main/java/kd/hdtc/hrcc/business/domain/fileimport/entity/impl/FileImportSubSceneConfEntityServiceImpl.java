/*
 * Binds the inherited base entity service to entity number hrcc_fileimpsubcfg; the class declares
 * only this constructor, so every operation is inherited.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportSubSceneConfEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * 《子导入场景清单》serviceImpl
 */
public class FileImportSubSceneConfEntityServiceImpl extends AbstractBaseEntityService implements IFileImportSubSceneConfEntityService {

    public FileImportSubSceneConfEntityServiceImpl() {
        super("hrcc_fileimpsubcfg");
    }
}
