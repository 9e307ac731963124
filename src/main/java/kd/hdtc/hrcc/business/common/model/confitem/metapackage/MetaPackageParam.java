/*
 * Turns a list of loosely typed maps into MetaPackageParam objects and checks each row along the
 * way. Each object carries per-item packaging settings: a cloud id, an app id, a flag for
 * including app metadata, and a list of page ids. validAndToBoList is the single entry point. It
 * reads fixed map keys and builds one object per map. It gathers every row's errors into one
 * message, and only after the loop does it mark the shared MetaDataPackageResult as failed.
 */
package kd.hdtc.hrcc.business.common.model.confitem.metapackage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * description: 元数据打包参数bo
 */
public class MetaPackageParam implements Serializable {

    /**
     * 云标识，可为空
     */
    private String cloudId;

    /**
     * Required by validAndToBoList, but a row without it is still returned, with appId left null.
     */
    private String appId;

    /**
     * 是否需要打包应用元数据
     */
    private boolean isPackageAppMataData = false;

    /**
     * 页面集合
     */
    private List<String> pageIdList;

    /**
     * Public key names for callers; no method in this class reads any of these constants.
     */
    public static final String CLOUD_INFO_KEY = "cloudInfo";

    public static final String APP_INFO_KEY = "appInfo";

    public static final String PAGE_KEY = "page";

    public static final String SCRIPT_KEY = "script";

    public static final String BILL_TYPE_KEY = "billType";

    public static final String CODE_ROLE_KEY = "codeRole";

    public static final String WK_BENCH_KEY = "wkBench";

    public static final String DB_SCHEME_KEY = "dbScheme";

    public static final String PRESET_DATA_KEY = "preinsData";

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<String> getPageIdList() {
        return pageIdList;
    }

    public void setPageIdList(List<String> pageIdList) {
        this.pageIdList = pageIdList;
    }

    public boolean isPackageAppMataData() {
        return isPackageAppMataData;
    }

    public void setPackageAppMataData(boolean packageAppMataData) {
        isPackageAppMataData = packageAppMataData;
    }

    /**
     * Null or empty input returns null and leaves result untouched. Otherwise it returns one
     * object per map in input order, including rows that failed checks, so callers must look at
     * the result's success flag rather than at the list.
     */
    public static List<MetaPackageParam> validAndToBoList(List<Map<String, Object>> metaPackageParamMapList, MetaDataPackageResult result) {
        if (CollectionUtils.isEmpty(metaPackageParamMapList)) {
            return null;
        }
        List<MetaPackageParam> metaPackageParamList = new ArrayList<>(metaPackageParamMapList.size());
        StringBuilder errorMsg = new StringBuilder();
        int index;
        Map<String, Object> mapInfo;
        MetaPackageParam param;
        for (index = 0; index < metaPackageParamMapList.size(); index++) {
            mapInfo = metaPackageParamMapList.get(index);
            param = new MetaPackageParam();
            // 校验cloudId
            String cloudInfo = String.valueOf(mapInfo.getOrDefault("cloudId", ""));
            // A missing key defaults to "", which fails this check and leaves cloudId null; unlike
            // appId, no error is recorded for it.
            if (StringUtils.isNotEmpty(cloudInfo)) {
                param.setCloudId(cloudInfo);
            }
            // 校验appId
            String appInfo = String.valueOf(mapInfo.getOrDefault("appId", ""));
            if (StringUtils.isNotEmpty(appInfo)) {
                param.setAppId(appInfo);
            } else {
                // Row numbers are 1-based: the map at index 0 is reported as row 1. Messages from
                // all rows are concatenated with no separator.
                errorMsg.append(String.format(ResManager.loadKDString("第%1$s行appId不能为空。",
                        "MetaPackageParam_1", "hdtc-hrcc-business", new Object[]{}), index + 1));
            }
            // 校验是否需要打包应用元数据
            Boolean isPackageAppMataData = (Boolean) mapInfo.getOrDefault("isPackageAppMataData", Boolean.FALSE);
            // A missing key gives false, so app metadata is left out. A stored value of any type
            // other than Boolean makes the cast above throw ClassCastException.
            param.setPackageAppMataData(isPackageAppMataData);
            // 校验pageIdList
            List<String> pageList = (List<String>) mapInfo.getOrDefault("pageIdList", new ArrayList<>(10));
            // A missing key yields a fresh empty list, which is reported exactly like an
            // explicitly empty one. A non-empty list is kept by reference, not copied.
            if (CollectionUtils.isNotEmpty(pageList)) {
                param.setPageIdList(pageList);
            } else {
                errorMsg.append(String.format(ResManager.loadKDString("第%1$s行pageIdList不能为空。",
                        "MetaPackageParam_2", "hdtc-hrcc-business", new Object[]{}), index + 1));
            }
            metaPackageParamList.add(param);
        }
        // Errors are appended after any message the result already holds, so messages from earlier
        // checks survive. Success is only ever set to false here, never back to true.
        if (errorMsg.length() > 0) {
            result.setSuccess(false);
            String msg = result.getMsg();
            StringBuilder resultInfo = new StringBuilder(StringUtils.isEmpty(msg) ? "" : msg);
            resultInfo.append(errorMsg);
            result.setMsg(resultInfo.toString());
        }
        return metaPackageParamList;
    }

}
