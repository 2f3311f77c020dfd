/*
 * Holds three int values with plain getters and setters. Equality and hashing both use all three
 * fields, so two instances are equal exactly when each field matches. A null or foreign argument
 * to equals gives false. Example hash for 1, 2, 3: (1*31+2)*31+3 = 1026.
 */
package data;

/** Zuordnung eines Textbausteins zu einer Kategorie (Tabelle textbaustein_kategorie). */
public class Category {
    private int t_id;
    private int k_id;
    private int tb_status;

    public int getT_id() {
        return t_id;
    }

    public void setT_id(int t_id) {
        this.t_id = t_id;
    }

    public int getK_id() {
        return k_id;
    }

    public void setK_id(int k_id) {
        this.k_id = k_id;
    }

    public int getTb_status() {
        return tb_status;
    }

    public void setTb_status(int tb_status) {
        this.tb_status = tb_status;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Category)) {
            return false;
        }
        Category other = (Category) obj;
        return t_id == other.t_id && k_id == other.k_id && tb_status == other.tb_status;
    }

    @Override
    public int hashCode() {
        // Int arithmetic, so large values wrap around instead of failing; equal objects still get
        // equal hashes.
        return (t_id * 31 + k_id) * 31 + tb_status;
    }

    @Override
    public String toString() {
        return "Category [t_id=" + t_id + ", k_id=" + k_id + ", tb_status=" + tb_status + "]";
    }
}
