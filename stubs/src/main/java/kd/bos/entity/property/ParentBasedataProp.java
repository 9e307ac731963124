/*
 * Stand-in for the host platform's parent field of tree base data.
 */
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {

    private String longNumberDLM = ".";

    public String getLongNumberDLM() {
        return longNumberDLM;
    }

    public void setLongNumberDLM(String longNumberDLM) {
        this.longNumberDLM = longNumberDLM;
    }
}
