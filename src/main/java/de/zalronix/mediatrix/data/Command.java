/*
 * Serializable message to a client holding a command code, a countdown value and a text. Only the
 * text can be read back.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Command sent to a client (e.g. logout with countdown). */
public class Command implements Serializable {
    private static final long serialVersionUID = 1L;

    private int command;
    private int countdown;
    private String text;

    public void setCommand(int command) {
        this.command = command;
    }

    public void setCountdown(int countdown) {
        this.countdown = countdown;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
