/*
 * Maps a file field type to one of three handler instances that are created once in static fields
 * and shared by every caller. The picture type and the attachment-field type each get their own
 * handler. Every other non-null type goes to the attachment-panel handler.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file;

import kd.hdtc.hrcc.business.domain.fileimport.file.impl.AttachmentFieldDealServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.file.impl.AttachmentPanelApDealServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.file.impl.PictureFieldDealServiceImpl;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;

/**
 * 按目标字段类型取文件处理服务：图片字段、附件字段、附件面板
 */
public class FileImportFieldDealServiceFactory {

    private static final IFileFieldDealService PICTURE_SERVICE = new PictureFieldDealServiceImpl();
    private static final IFileFieldDealService ATTACHMENT_FIELD_SERVICE = new AttachmentFieldDealServiceImpl();
    private static final IFileFieldDealService ATTACHMENT_PANEL_SERVICE = new AttachmentPanelApDealServiceImpl();

    private FileImportFieldDealServiceFactory() {
    }

    /**
     * 字段类型对应的处理服务，类型为空时返回 null
     */
    public static IFileFieldDealService getServiceByType(FileFieldTypeEnum fieldTypeEnum) {
        if (fieldTypeEnum == null) {
            return null;
        }
        // The default branch catches every remaining constant, so null is the only input that
        // returns null.
        switch (fieldTypeEnum) {
            case PICTURE:
                return PICTURE_SERVICE;
            case ATTACHMENT_FIELD:
                return ATTACHMENT_FIELD_SERVICE;
            default:
                return ATTACHMENT_PANEL_SERVICE;
        }
    }
}
