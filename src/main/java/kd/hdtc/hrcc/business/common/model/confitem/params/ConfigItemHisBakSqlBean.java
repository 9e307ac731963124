/*
 * Holds three entity numbers and three sets of long ids for building history backup SQL. It has no
 * logic of its own: values come in through the full constructor or the setters and go out
 * unchanged through the getters.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.util.Set;

/**
 * description: 配置项实体sql的bo
 */
public class ConfigItemHisBakSqlBean {

    private String bussEventEntityNumber;

    private String versionEventEntityNumber;

    private String eventEntityNumber;

    private Set<Long> bussEventIdSet;

    private Set<Long> versionEventIdSet;

    private Set<Long> eventIdSet;

    /**
     * Leaves every field null until a setter runs.
     */
    public ConfigItemHisBakSqlBean() {
    }

    /**
     * Stores the three sets by reference, so later changes the caller makes to them show through
     * the getters. No argument is checked for null.
     */
    public ConfigItemHisBakSqlBean(String bussEventEntityNumber, String versionEventEntityNumber, String eventEntityNumber,
                                   Set<Long> bussEventIdSet, Set<Long> versionEventIdSet, Set<Long> eventIdSet) {
        this.bussEventEntityNumber = bussEventEntityNumber;
        this.versionEventEntityNumber = versionEventEntityNumber;
        this.eventEntityNumber = eventEntityNumber;
        this.bussEventIdSet = bussEventIdSet;
        this.versionEventIdSet = versionEventIdSet;
        this.eventIdSet = eventIdSet;
    }

    public String getBussEventEntityNumber() {
        return bussEventEntityNumber;
    }

    public void setBussEventEntityNumber(String bussEventEntityNumber) {
        this.bussEventEntityNumber = bussEventEntityNumber;
    }

    public String getVersionEventEntityNumber() {
        return versionEventEntityNumber;
    }

    public void setVersionEventEntityNumber(String versionEventEntityNumber) {
        this.versionEventEntityNumber = versionEventEntityNumber;
    }

    public String getEventEntityNumber() {
        return eventEntityNumber;
    }

    public void setEventEntityNumber(String eventEntityNumber) {
        this.eventEntityNumber = eventEntityNumber;
    }

    /**
     * Returns the stored set itself, so edits by the caller change this bean's state.
     */
    public Set<Long> getBussEventIdSet() {
        return bussEventIdSet;
    }

    public void setBussEventIdSet(Set<Long> bussEventIdSet) {
        this.bussEventIdSet = bussEventIdSet;
    }

    public Set<Long> getVersionEventIdSet() {
        return versionEventIdSet;
    }

    public void setVersionEventIdSet(Set<Long> versionEventIdSet) {
        this.versionEventIdSet = versionEventIdSet;
    }

    public Set<Long> getEventIdSet() {
        return eventIdSet;
    }

    public void setEventIdSet(Set<Long> eventIdSet) {
        this.eventIdSet = eventIdSet;
    }
}
