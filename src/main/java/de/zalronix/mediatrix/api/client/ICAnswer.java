package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.data.Answer;

/** Client API: Answers sent from the client. */
public interface ICAnswer {

    boolean send(Answer answer);
}
