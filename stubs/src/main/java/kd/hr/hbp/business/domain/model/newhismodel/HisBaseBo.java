/*
 * Stand-in for the HR base platform's history-model request: an entity and business-object ids.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.ArrayList;
import java.util.List;

public class HisBaseBo {

    private String entityNumber;
    private List<Long> boIdList = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Long> getBoIdList() {
        return boIdList;
    }

    public void setBoIdList(List<Long> boIdList) {
        this.boIdList = boIdList == null ? new ArrayList<>() : boIdList;
    }
}
