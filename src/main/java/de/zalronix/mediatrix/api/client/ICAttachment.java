package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.data.Attachment;

/** Client API: Attachments. */
public interface ICAttachment {

    /** Loads the attachment's contents into it. */
    void load(Attachment attachment);
}
