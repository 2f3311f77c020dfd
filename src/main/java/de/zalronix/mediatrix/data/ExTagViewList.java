/*
 * Plain serializable holder of an id, a name, a position and an active flag, with one getter and
 * setter each; nothing keeps position unique or in range, and active reads false until set.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Extracted tag shown in the view of a subproject. */
public class ExTagViewList implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private int position;
    private boolean active;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
