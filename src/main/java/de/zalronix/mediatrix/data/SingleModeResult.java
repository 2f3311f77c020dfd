/*
 * Carries the state and outcome of a background single-mode query for one session: running and
 * completed flags, the row list on success and the SQLException on failure. Of these values, only
 * the row list has a getter here.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

/** Ergebnis einer im Hintergrund laufenden Abfrage der Einzelbearbeitung. */
public class SingleModeResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String sessionId;
    private List<SingleMode> result;
    private SQLException exception;
    private boolean running;
    private boolean completed;

    public SingleModeResult() {
    }

    /**
     * Binds the result to the session whose query fills it; the no-argument constructor leaves
     * sessionId null.
     */
    public SingleModeResult(String sessionId) {
        this.sessionId = sessionId;
    }

    public List<SingleMode> getResult() {
        return result;
    }

    public void setResult(List<SingleMode> result) {
        this.result = result;
    }

    public void setException(SQLException exception) {
        this.exception = exception;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

}
