package kd.hdtc.hrcc.common.enums;

/**
 * @description 文件导入任务页签：页签序号与页签控件标识
 */
public enum FileImportTabEnum {

    IMPORT_TAB("0", "importtab"),
    DELETE_TAB("1", "deletetab");

    private final String tabIdx;
    private final String tabControlKey;

    FileImportTabEnum(String tabIdx, String tabControlKey) {
        this.tabIdx = tabIdx;
        this.tabControlKey = tabControlKey;
    }

    public String getTabIdx() {
        return tabIdx;
    }

    public String getTabControlKey() {
        return tabControlKey;
    }
}
