/*
 * Collects a preset packaging scheme's id, number, name and remarks together with its entry
 * parameters. The entry list is final and created empty, so callers add entries to the list
 * returned by getSchemeEntryParamBoList instead of replacing it.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.util.ArrayList;
import java.util.List;

/**
 * description: 预置打包方案参数
 */
public class PackSchemePresetParamBo {

    /**
     * A boxed Long, so an unset scheme id reads as null, unlike the primitive ids of the entries.
     */
    private Long schemeId;

    private String schemeNumber;

    private String schemeName;

    private String remarks;

    private final List<PackSchemeEntryParamBo> schemeEntryParamBoList = new ArrayList<>(16);

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getRemarks() {
        return remarks;
    }

    public List<PackSchemeEntryParamBo> getSchemeEntryParamBoList() {
        return schemeEntryParamBoList;
    }
}
