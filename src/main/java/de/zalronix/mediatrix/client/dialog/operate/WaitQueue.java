package de.zalronix.mediatrix.client.dialog.operate;

import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Questions whose answer could not be sent while working in prefetch mode wait in the exception
 * queue, each with the workflow and global status to restore.
 */
public final class WaitQueue {

    /** A question of the exception queue with the states it had before. */
    public static final class ExceptionEntry {
        private final Question question;
        private final String state;
        private final String globalState;

        ExceptionEntry(Question question, String state, String globalState) {
            this.question = question;
            this.state = state;
            this.globalState = globalState;
        }
    }

    private static final List<ExceptionEntry> EXCEPTION_QUEUE = new ArrayList<ExceptionEntry>();

    private WaitQueue() {
    }

    public static void addToExceptionQueue(Question question, String state, String globalState) {
        synchronized (EXCEPTION_QUEUE) {
            EXCEPTION_QUEUE.add(new ExceptionEntry(question, state, globalState));
        }
        Log.message("WaitQueue: Frage " + question.getId() + " in die Ausnahme-Warteschlange gestellt (" + state + "/" + globalState + ")");
    }
}
