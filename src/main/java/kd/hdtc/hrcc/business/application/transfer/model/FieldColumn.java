/*
 * Mutable holder for one result-set column: its name, an int type code and its column position,
 * each written by a setter and read back unchanged. The name starts as null and the two numbers
 * start as 0 until set.
 */
package kd.hdtc.hrcc.business.application.transfer.model;

/**
 * description: 结果集中的一列：列名、KSQL数据类型与列序号
 */
public class FieldColumn {

    private String name;

    private int type;

    private int index;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
