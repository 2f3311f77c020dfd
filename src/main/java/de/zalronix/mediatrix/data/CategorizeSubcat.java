/*
 * Serializable subcategory that copies a Contex_subcat's id, master and name once at construction.
 * It adds three mutable int values, cat, dark and safe, which are set afterwards through setters.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.contex.dbo.adminstration.Contex_subcat;
import java.io.Serializable;

/** Subcategory of a text-analysis master with its thresholds. */
public class CategorizeSubcat implements Serializable {
    private static final long serialVersionUID = 1L;

    private int cat;
    private int dark;
    private int safe;

    private final long id;
    private final long master;
    private final String name;

    /**
     * Reads the three identifying values once, so later changes to the source object are not seen.
     * A null argument fails with a NullPointerException.
     */
    public CategorizeSubcat(Contex_subcat subcat) {
        this.id = subcat.getId();
        this.master = subcat.getMaster();
        this.name = subcat.getName();
    }

    public long getId() {
        return id;
    }

    public long getMaster() {
        return master;
    }

    public String getName() {
        return name;
    }

    public int getCat() {
        return cat;
    }

    public void setCat(int cat) {
        this.cat = cat;
    }

    public int getDark() {
        return dark;
    }

    public void setDark(int dark) {
        this.dark = dark;
    }

    public int getSafe() {
        return safe;
    }

    public void setSafe(int safe) {
        this.safe = safe;
    }
}
