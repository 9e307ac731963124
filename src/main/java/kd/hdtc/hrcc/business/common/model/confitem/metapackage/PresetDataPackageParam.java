/*
 * Validates maps and converts them into PresetDataPackageParam objects, each naming an app, an
 * entity number and a list of record ids. The conversion reads fixed map keys and builds one
 * object per map. It gathers all row errors and adds them to a shared MetaDataPackageResult after
 * the loop. cloudId is never filled by the conversion and is set only through its setter.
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
 * description: 预置数据打包参数
 **/
public class PresetDataPackageParam implements Serializable {

    /**
     * 云标识
     */
    private String cloudId;

    /**
     * 应用ID
     */
    private String appId;

    /**
     * 实体编码
     */
    private String entityNumber;

    /**
     * 单据id集合
     */
    private List<Object> idList;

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

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Object> getIdList() {
        return idList;
    }

    public void setIdList(List<Object> idList) {
        this.idList = idList;
    }

    /**
     * Null or empty input returns null without touching result. Every map yields an object even
     * when checks fail, so a row missing entityNumber comes back with that field null.
     */
    public static List<PresetDataPackageParam> validAndToBoList(List<Map<String, Object>> presetDataPackageParamMapList, MetaDataPackageResult result) {
        if (CollectionUtils.isEmpty(presetDataPackageParamMapList)) {
            return null;
        }
        List<PresetDataPackageParam> presetDataPackageParamList = new ArrayList<>(presetDataPackageParamMapList.size());
        StringBuilder errorMsg = new StringBuilder();
        int index;
        Map<String, Object> mapInfo;
        PresetDataPackageParam param;
        for (index = 0; index < presetDataPackageParamMapList.size(); index++) {
            mapInfo = presetDataPackageParamMapList.get(index);
            param = new PresetDataPackageParam();
            // 校验appId
            String appInfo = String.valueOf(mapInfo.getOrDefault("appId", ""));
            // appId, entityNumber and idList are all required. A row missing all three contributes
            // three messages, each with its 1-based row number: the third map is reported as row 3
            // in each.
            if (StringUtils.isNotEmpty(appInfo)) {
                param.setAppId(appInfo);
            } else {
                errorMsg.append(String.format(ResManager.loadKDString("第%1$s行appId不能为空。",
                        "PresetDataPackageParam_1", "hdtc-hrcc-business", new Object[]{}), index + 1));
            }
            // 校验entityNumber
            String entityNumber = String.valueOf(mapInfo.getOrDefault("entityNumber", ""));
            if (StringUtils.isNotEmpty(entityNumber)) {
                param.setEntityNumber(entityNumber);
            } else {
                errorMsg.append(String.format(ResManager.loadKDString("第%1$s行entityNumber不能为空。",
                        "PresetDataPackageParam_2", "hdtc-hrcc-business", new Object[]{}), index + 1));
            }
            // 校验idList
            List<Object> idList = (List<Object>) mapInfo.getOrDefault("idList", new ArrayList<>(10));
            // A missing key defaults to an empty list and is reported as an error. A given list is
            // stored by reference, and the unchecked cast lets elements of any type through.
            if (CollectionUtils.isNotEmpty(idList)) {
                param.setIdList(idList);
            } else {
                errorMsg.append(String.format(ResManager.loadKDString("第%1$s行idList不能为空。",
                        "PresetDataPackageParam_3", "hdtc-hrcc-business", new Object[]{}), index + 1));
            }
            presetDataPackageParamList.add(param);
        }
        // Appends to whatever message the result already has and sets success to false; nothing
        // here resets it to true.
        if (errorMsg.length() > 0) {
            result.setSuccess(false);
            String msg = result.getMsg();
            StringBuilder resultInfo = new StringBuilder(StringUtils.isEmpty(msg) ? "" : msg);
            resultInfo.append(errorMsg);
            result.setMsg(resultInfo.toString());
        }
        return presetDataPackageParamList;
    }

}
