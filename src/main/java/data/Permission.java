/*
 * Mutable holder for an int id, a name and an int parameter, with a readable toString. It has no
 * equals or hashCode, so instances compare by identity.
 */
package data;

/** Ein Recht eines Mitarbeiters (Tabelle rechte). */
public class Permission {
    private int mID;
    private String name;
    private int parameter;

    public int getmID() {
        return mID;
    }

    public void setmID(int mID) {
        this.mID = mID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParameter() {
        return parameter;
    }

    public void setParameter(int parameter) {
        this.parameter = parameter;
    }

    @Override
    public String toString() {
        return "Permission [mID=" + mID + ", name=" + name + ", parameter=" + parameter + "]";
    }
}
