/*
 * Stand-in for the host platform's filter condition: the filter rows of a list or report filter.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private boolean forList = true;
    private final List<SimpleFilterRow> filterRow = new ArrayList<>();

    public boolean isForList() {
        return forList;
    }

    public void setForList(boolean forList) {
        this.forList = forList;
    }

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void addFilterRow(SimpleFilterRow row) {
        filterRow.add(row);
    }
}
