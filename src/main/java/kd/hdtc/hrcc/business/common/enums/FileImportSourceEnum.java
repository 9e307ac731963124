/*
 * Lists the sources a file import can come from, each keyed by a code string. Each source carries
 * either a fixed name or a label that is localized on demand.
 */
package kd.hdtc.hrcc.business.common.enums;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

public enum FileImportSourceEnum {

    /**
     * S_HR goes through the name constructor, whose info gives that fixed name; FILE_IMPORT below
     * sets only info, and getName gives its label in place of a name.
     */
    S_HR("2", "s-HR"),
    FILE_IMPORT("1", () -> ResManager.loadKDString("文件导入", "FileImportSourceEnum_0", "hdtc-hrcc-business"));

    private final String value;
    private String name;
    private Supplier<String> info;

    FileImportSourceEnum(String value, Supplier<String> info){
        this.value = value;
        this.info = info;
    }
    FileImportSourceEnum(String value, String name){
        this.value = value;
        this.name = name;
        this.info = () -> name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name != null ? name : getInfo();
    }


    /**
     * Compares codes with equals, so a null or unknown code matches nothing and yields "".
     */
    public static String getNameByValue(String value) {
        for (FileImportSourceEnum fileImportSourceEnum : FileImportSourceEnum.values()) {
            if (fileImportSourceEnum.getValue().equals(value)) {
                return fileImportSourceEnum.getName();
            }
        }
        return "";
    }
    /**
     * Runs the supplier on every call, so the label is loaded in the current language each time.
     */
    public String getInfo() {
        return this.info.get();
    }
}
