/*
 * Checks file-import helper utilities without an account base class: combo options built from
 * entity fields with captions as "entity.field" display names, options filtered by field type, and
 * full field names resolved from a field path. It also checks file names split into key maps by a
 * delimiter, and a file recovered from its zip when the temp URL no longer resolves.
 */
package kd.hdtc.hrcc.business.domain.fileimport.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.form.field.ComboItem;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportFieldUtils;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportUnZipBean;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

class FileImportConfigHelpersTest {

    /**
     * Formats each option as value=caption so a whole list can be compared in one assertion.
     */
    private static List<String> show(List<ComboItem> items) {
        return items.stream().map(item -> item.getValue() + "=" + item.getCaption()).collect(Collectors.toList());
    }

    @Test
    void fieldOptionsDisplayNamesAndFileNameKeys() {
        // The base-data field org expands to id and number sub-options; the org.number caption
        // reads "number" rather than a display name.
        assertEquals(Arrays.asList("tst_fileperson.id=员工.id", "tst_fileperson.number=员工.工号", "tst_fileperson.name=员工.姓名",
                        "tst_fileperson.org.id=员工.组织.id", "tst_fileperson.org.number=员工.组织.number",
                        "tst_fileperson.photo=员工.照片"),
                show(EntityFieldDealUtils.initComboFullFieldVal("tst_fileperson", null)));
        // The picture, attachment and attachment-panel filters each return only the one field of
        // that type.
        assertEquals(Arrays.asList("tst_fileperson.photo=员工.照片"), show(EntityFieldDealUtils.getComboPictureVal("tst_fileperson", null)));
        assertEquals(Arrays.asList("tst_fileperson.attachments=员工.附件"), show(EntityFieldDealUtils.getComboAttachmentVal("tst_fileperson", null)));
        assertEquals(Arrays.asList("tst_fileperson.attachmentpanel=员工.附件面板"), show(EntityFieldDealUtils.getComboAttachmentApVal("tst_fileperson", null)));

        // org.name resolves to a display path even though it is not among the combo options.
        assertEquals("员工.组织.name", FileImportFieldUtils.getFullFieldName(MetadataUtils.getMainEntityType("tst_fileperson"), "tst_fileperson.org.name"));

        // With delimiter @___@, the first segment (DOC) is stored under SPACIAL_IDE and the next
        // one, 1001, goes to the only key field; the LinkedHashSet keeps key-field order.
        Map<String, String> keys = FileImportFileNameUtils.buildMapByKey("DOC@___@1001@___@7@___@contract_1001.pdf",
                new LinkedHashSet<>(Arrays.asList("tst_fileperson.number")), "@___@");
        assertEquals("DOC", keys.get(FileImportFileNameUtils.SPACIAL_IDE));
        assertEquals("1001", keys.get("tst_fileperson.number"));
        // Two key fields, but the segment meant for the second one is empty, so no map is built
        // and null comes back.
        assertNull(FileImportFileNameUtils.buildMapByKey("DOC@___@1001@___@@___@.pdf",
                new LinkedHashSet<>(Arrays.asList("tst_fileperson.number", "tst_fileperson.name")), "@___@"));
    }

    /**
     * 临时文件已失效时重新解压 zip，取回所要的那个文件
     */
    @Test
    void expiredTempUrlGivesRequestedFileOfZip() {
        // A random UUID gives each run its own unzip key.
        FileImportUnZipBean unZipBean = new FileImportUnZipBean("emp.zip", "EMP_ATT", UUID.randomUUID().toString());
        unZipBean.setZipUrl(TempFileCacheDownloadable.saveAsUrl("emp.zip", getClass().getResourceAsStream("/fileimport/emp.zip")));
        // This temp URL does not resolve, so each lookup below must fall back to the zip saved at
        // zipUrl.
        unZipBean.setTmpFileUrl("tempfile/download.do?id=expired");
        for (String fileName : Arrays.asList("1001.jpg", "1002.jpg", "contract_1001.pdf", "cv_1002.pdf")) {
            assertEquals(fileName, FileImportUtils.getTempFileFieldInfo(unZipBean, fileName).getFileName());
        }
    }
}
