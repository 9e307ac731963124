/*
 * Wraps one insert ksql statement for a control-table row. The object can be created empty or with
 * the statement, and getKsql returns the stored text unchanged.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

/**
 * @description 基础资料管控表数据bo：一条管控表（USEREG、EXC、_U）数据的插入 ksql
 */
public class CtrlRelTableBo {

    /**
     * 管控表数据的插入 ksql
     */
    private String ksql;

    public CtrlRelTableBo() {
    }

    public CtrlRelTableBo(String ksql) {
        this.ksql = ksql;
    }

    public String getKsql() {
        return ksql;
    }

    public void setKsql(String ksql) {
        this.ksql = ksql;
    }
}
