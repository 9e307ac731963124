/*
 * Carries the outcome of checking a metadata or preset-data packaging request. Success starts as
 * true, so a result stays successful unless setSuccess(false) is called.
 */
package kd.hdtc.hrcc.business.common.model.confitem.metapackage;

/**
 * @description 元数据/预置数据打包请求的校验结果，默认成功
 */
public class MetaDataPackageResult {

    private boolean success = true;

    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
