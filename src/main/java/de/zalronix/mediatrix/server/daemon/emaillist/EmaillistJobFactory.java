package de.zalronix.mediatrix.server.daemon.emaillist;

import de.zalronix.mediatrix.data.Emaillist;
import de.zalronix.mediatrix.server.daemon.IJobFactory;

/**
 * Factory Pattern. Creates an EmaillistJob.
 * 
 */
class EmaillistJobFactory implements IJobFactory<Emaillist, EmaillistJob> {

    /**
     * Creates a new EmaillistJob.
     * 
     * @param unitName
     *            the unit name
     * @param conf
     *            the conf
     * @return the emaillist job
     */
    @Override
    public EmaillistJob newJob(final String unitName, final Emaillist conf) {
        // Builds one job per email list for the given unit; neither argument is checked.
        return new EmaillistJob(unitName, conf);
    }
}
