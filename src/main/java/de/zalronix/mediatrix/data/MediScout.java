/*
 * Serializable holder linking a customer, a project and an operator, with start, processing and
 * end times, an annotation and an external id. The class has only setters and reads none of its
 * own fields.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Ein MediScout-Eintrag (Tabelle mediscout): Kunde, Projekt und Bearbeitungszeitraum. */
public class MediScout implements Serializable {
    private static final long serialVersionUID = 1L;
    private int projectId;
    private int customerId;
    private int operatorId;
    /**
     * The three times are longs stored exactly as given, with no check on their order.
     */
    private long startDate;
    private long processingDate;
    private long endDate;
    private String annotation;
    private String externalId;

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setProcessingDate(long processingDate) {
        this.processingDate = processingDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

}
