/*
 * Defines a meta information of type designerexception whose content is an Infos object. That
 * object records the document pool, the process and the process order, plus a cluster implementor,
 * a profile name and a parameter.
 */
package de.zalronix.mediatrix.data.metainformation;

import de.zalronix.mediatrix.api.factories.MetaInformationFactory;

import java.io.Serializable;

/** Metainformation "designerexception": ein Dokument, das der Designer zur manuellen Nachbearbeitung übergeben hat. */
public class MetaInformationDesignerException extends MetaInformationFactory.MetaInformation {
    private static final long serialVersionUID = 1L;

    /** Angaben zum Dokument und zum Prozess, aus dem es kommt */
    public static class Infos implements Serializable {
        private static final long serialVersionUID = 1L;
        private String clusterImplementor;
        private String profilName;
        private String parameter;
        /**
         * documentPoolId and processId start as empty strings, while the other three strings start
         * as null and processOrderId starts at 0.
         */
        private String documentPoolId = "";
        private String processId = "";
        private long processOrderId;

        public void setClusterImplementor(String clusterImplementor) {
            this.clusterImplementor = clusterImplementor;
        }

        public void setProfilName(String profilName) {
            this.profilName = profilName;
        }

        public void setParameter(String parameter) {
            this.parameter = parameter;
        }

        public String getDocumentPoolId() {
            return documentPoolId;
        }

        public void setDocumentPoolId(String documentPoolId) {
            this.documentPoolId = documentPoolId;
        }

        public String getProcessId() {
            return processId;
        }

        public void setProcessId(String processId) {
            this.processId = processId;
        }

        public long getProcessOrderId() {
            return processOrderId;
        }

        public void setProcessOrderId(long processOrderId) {
            this.processOrderId = processOrderId;
        }
    }

    /**
     * Key and value are set to empty strings and the content to a fresh Infos, so a new instance
     * carries its type but no data. Callers then fill in the Infos fields.
     */
    public MetaInformationDesignerException() {
        setType("designerexception");
        setKey("");
        setValue("");
        setContent(new Infos());
    }
}
