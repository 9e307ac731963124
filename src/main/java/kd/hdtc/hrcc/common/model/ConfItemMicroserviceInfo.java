/*
 * Holds the settings for calling a post-processing microservice: cloud, app and service numbers,
 * the method name, the number of rows per batch and a description. It can be filled one field at a
 * time through setters, or copied in one step from a loaded record.
 */
package kd.hdtc.hrcc.common.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description 配置项后置微服务信息（hrcc_postservice）
 */
public class ConfItemMicroserviceInfo {

    private String cloudNumber;

    private String appNumber;

    private String serviceNumber;

    private String methodName;

    /**
     * 每批处理的数据条数
     */
    private Integer batchCount;

    private String description;

    /**
     * Leaves every field null, including batchCount, until a setter fills it.
     */
    public ConfItemMicroserviceInfo() {
    }

    /**
     * Copies the six same-named lower-case properties from the record; the record must not be
     * null.
     */
    public ConfItemMicroserviceInfo(DynamicObject postServiceDyn) {
        this.cloudNumber = postServiceDyn.getString("cloudnumber");
        this.appNumber = postServiceDyn.getString("appnumber");
        this.serviceNumber = postServiceDyn.getString("servicenumber");
        this.methodName = postServiceDyn.getString("methodname");
        // getInt returns a primitive that is boxed here, so after this constructor batchCount is
        // never null, unlike after the no-argument constructor.
        this.batchCount = postServiceDyn.getInt("batchcount");
        this.description = postServiceDyn.getString("description");
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Integer getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(Integer batchCount) {
        this.batchCount = batchCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
