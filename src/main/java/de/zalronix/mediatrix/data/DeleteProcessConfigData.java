/*
 * Describes which data a delete run targets: lists of project and subproject ids, a from and to
 * time span held as longs, and two boolean switches, one for also removing customers and one named
 * logical.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** What a delete run removes: projects, subprojects, period, customers or not. */
public class DeleteProcessConfigData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both lists start empty, not null; the getters hand out the live list, so adding to the
     * result changes this object, while the setters replace the reference and accept null.
     */
    private List<Integer> projectIds = new ArrayList<Integer>();
    private List<Integer> subprojectIds = new ArrayList<Integer>();
    /**
     * Both bounds default to 0 until set, and nothing here checks their order.
     */
    private long fromDate;
    private long toDate;
    private boolean deleteCustomer;
    private boolean logical;

    public List<Integer> getProjectIds() {
        return projectIds;
    }

    public void setProjectIds(List<Integer> projectIds) {
        this.projectIds = projectIds;
    }

    public List<Integer> getSubprojectIds() {
        return subprojectIds;
    }

    public void setSubprojectIds(List<Integer> subprojectIds) {
        this.subprojectIds = subprojectIds;
    }

    public long getFromDate() {
        return fromDate;
    }

    public void setFromDate(long fromDate) {
        this.fromDate = fromDate;
    }

    public long getToDate() {
        return toDate;
    }

    public void setToDate(long toDate) {
        this.toDate = toDate;
    }

    public boolean isDeleteCustomer() {
        return deleteCustomer;
    }

    public void setDeleteCustomer(boolean deleteCustomer) {
        this.deleteCustomer = deleteCustomer;
    }

    public boolean isLogical() {
        return logical;
    }

    public void setLogical(boolean logical) {
        this.logical = logical;
    }
}
