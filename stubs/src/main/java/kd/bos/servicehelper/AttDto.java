/*
 * Stand-in for the host platform's attachment-field binding item.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.LocaleString;

public class AttDto {

    private String path;
    private String attKey;
    private Long size;
    private String entryPkId;
    private String fileName;
    private LocaleString description;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getEntryPkId() {
        return entryPkId;
    }

    public void setEntryPkId(String entryPkId) {
        this.entryPkId = entryPkId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }
}
