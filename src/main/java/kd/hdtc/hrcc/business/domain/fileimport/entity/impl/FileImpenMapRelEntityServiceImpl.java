/*
 * Binds the inherited base entity service to entity number hrcc_fileimpenmaprel, so all its
 * behavior comes from AbstractBaseEntityService.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImpenMapRelEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

public class FileImpenMapRelEntityServiceImpl extends AbstractBaseEntityService implements IFileImpenMapRelEntityService {
    public FileImpenMapRelEntityServiceImpl() {
        super("hrcc_fileimpenmaprel");
    }
}
