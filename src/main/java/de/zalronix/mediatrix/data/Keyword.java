/*
 * Extends AbstractKeywordCategory, whose id, project id, parent id and name it reads and writes
 * through inherited accessors, and adds alert, parameter and flag settings of its own. getNodeName
 * trims a bracketed prefix off the name, and copy takes over another keyword's state.
 */
package de.zalronix.mediatrix.data;

/** Keyword of a project, with its automatic actions. */
public class Keyword extends AbstractKeywordCategory {
    private static final long serialVersionUID = 1L;

    private String alertMessage;
    private String parameter;
    private int zCount;
    private String zParameter;
    private long zTime;
    private boolean alert;
    private boolean autom;
    private boolean block;

    public String getAlertMessage() {
        return alertMessage;
    }

    public void setAlertMessage(String alertMessage) {
        this.alertMessage = alertMessage;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public int getZCount() {
        return zCount;
    }

    public void setZCount(int zCount) {
        this.zCount = zCount;
    }

    public String getZParameter() {
        return zParameter;
    }

    public void setZParameter(String zParameter) {
        this.zParameter = zParameter;
    }

    public long getZTime() {
        return zTime;
    }

    public void setZTime(long zTime) {
        this.zTime = zTime;
    }

    public boolean isAlert() {
        return alert;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }

    public boolean isAutom() {
        return autom;
    }

    public void setAutom(boolean autom) {
        this.autom = autom;
    }

    public boolean isBlock() {
        return block;
    }

    public void setBlock(boolean block) {
        this.block = block;
    }

    /** The own name without the path of the parent categories. */
    public String getNodeName() {
        String n = getName();
        // Keeps what follows the last ']'. With no ']', lastIndexOf returns -1 and the whole name
        // is kept. For example, "[Sales][Order]Refund" gives "Refund", "Refund" stays "Refund",
        // and a null name gives null.
        return n == null ? null : n.substring(n.lastIndexOf(']') + 1);
    }

    /**
     * Copies every field declared in Keyword plus the four inherited values set here; any other
     * inherited state is left as it was. o must not be null.
     */
    public void copy(Keyword o) {
        setId(o.getId());
        setProjectId(o.getProjectId());
        setParentId(o.getParentId());
        setName(o.getName());
        alert = o.alert;
        alertMessage = o.alertMessage;
        autom = o.autom;
        block = o.block;
        parameter = o.parameter;
        zCount = o.zCount;
        zTime = o.zTime;
        zParameter = o.zParameter;
    }
}
