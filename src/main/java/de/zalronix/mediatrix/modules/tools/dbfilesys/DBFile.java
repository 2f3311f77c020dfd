/*
 * Stores one file as rows of the dbfilesys table, identified by five key columns that bindKey
 * binds in one place. Content may span several rows numbered by partnumber, and getPayload joins
 * them in that order. setPayload replaces content by deleting every row for the key and inserting
 * part 0; writePart lets subclasses store more parts. Each operation uses the caller's connection,
 * closes only its own statement and result set, and wraps SQLException in IOException; the
 * connection is never committed or closed here.
 */
package de.zalronix.mediatrix.modules.tools.dbfilesys;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.DbUtils;

/**
 * Eine Datei in der Tabelle dbfilesys, bestimmt durch projectid, subprojectid, path (Ort), name
 * und versionnumber; der Inhalt steht in der Spalte data (partnumber 0).
 */
public class DBFile {

    protected final Connection con;
    protected final int projectId;
    protected final int subprojectId;
    protected final String path;
    protected final String name;
    protected final int versionNumber;

    public DBFile(Connection con, int projectId, int subprojectId, String path, String name, int versionNumber) {
        this.con = con;
        this.projectId = projectId;
        this.subprojectId = subprojectId;
        this.path = path;
        this.name = name;
        this.versionNumber = versionNumber;
    }

    /**
     * The five placeholders must stay in the order bindKey fills them.
     */
    private static final String WHERE = " WHERE projectid = ? AND subprojectid = ? AND path = ? AND name = ? AND versionnumber = ?";

    private int bindKey(PreparedStatement ps) throws SQLException {
        ps.setInt(1, projectId);
        ps.setInt(2, subprojectId);
        ps.setString(3, path);
        ps.setString(4, name);
        ps.setInt(5, versionNumber);
        // Returns the next free parameter index: writePart binds partnumber at 6 and data at 7.
        return 6;
    }

    public boolean exists() throws IOException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement("SELECT COUNT(*) FROM dbfilesys" + WHERE);
            bindKey(ps);
            rs = ps.executeQuery();
            // No result row counts as not existing.
            return rs.next() && rs.getInt(1) > 0;
        } catch (SQLException e) {
            throw new IOException(e);
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
    }

    /** @return der Inhalt (alle Teile in Reihenfolge); null, wenn die Datei nicht existiert */
    public byte[] getPayload() throws IOException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // ORDER BY partnumber makes concatenation follow the part numbers.
            ps = con.prepareStatement("SELECT data FROM dbfilesys" + WHERE + " ORDER BY partnumber");
            bindKey(ps);
            rs = ps.executeQuery();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            boolean found = false;
            while (rs.next()) {
                found = true;
                byte[] part = rs.getBytes("data");
                // A NULL data column adds no bytes but still sets found, so a file whose rows are
                // all NULL yields an empty array, not null.
                if (part != null) {
                    out.write(part);
                }
            }
            return found ? out.toByteArray() : null;
        } catch (SQLException e) {
            throw new IOException(e);
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
    }

    /** Ersetzt den Inhalt. */
    public void setPayload(byte[] data) throws IOException {
        // Deleting first removes every old part, so content that once had three parts cannot leave
        // parts 1 and 2 behind after the new part 0.
        delete();
        // Null is stored as an empty part, so a later getPayload returns an empty array rather
        // than null.
        writePart(0, data == null ? new byte[0] : data, 0, data == null ? 0 : data.length);
    }

    protected void writePart(int partNumber, byte[] data, int offset, int length) throws IOException {
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement("INSERT INTO dbfilesys (projectid, subprojectid, path, name, versionnumber, partnumber, data)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?)");
            int i = bindKey(ps);
            ps.setInt(i++, partNumber);
            // Copies just the slice because setBytes takes a whole array; offset plus length must
            // lie within data, or arraycopy throws.
            byte[] part = new byte[length];
            System.arraycopy(data, offset, part, 0, length);
            ps.setBytes(i, part);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IOException(e);
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    /**
     * Removes every part, but only for this exact key, version number included.
     */
    public void delete() throws IOException {
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement("DELETE FROM dbfilesys" + WHERE);
            bindKey(ps);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IOException(e);
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }
}
