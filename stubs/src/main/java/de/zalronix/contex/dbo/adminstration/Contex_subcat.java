/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.dbo.adminstration;

import java.io.Serializable;

/** A sub category of a master. */
public class Contex_subcat implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private long master;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getMaster() {
        return master;
    }

    public void setMaster(long master) {
        this.master = master;
    }
}
