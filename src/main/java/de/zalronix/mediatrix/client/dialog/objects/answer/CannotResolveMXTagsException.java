package de.zalronix.mediatrix.client.dialog.objects.answer;

import java.util.List;

/** MX tags of a text that have no value. */
public class CannotResolveMXTagsException extends Exception {

    private static final long serialVersionUID = 1L;

    public CannotResolveMXTagsException(List<String> tags) {
        super("Nicht aufgelöste MX-Tags: " + tags);
    }
}
