package de.zalronix.base.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Reads and writes binary contents; they are kept in the statement's blob column (project id, id
 * and suffix name the content).
 */
public class BlobHandler {

    public byte[] readBlob(ResultSet rs, String column, int projectId, long id, String suffix) throws SQLException {
        return rs.getBytes(column);
    }

    public void insertBlob(PreparedStatement ps, int index, byte[] data, int projectId, long id, String suffix) throws SQLException {
        if (data == null) {
            ps.setNull(index, Types.BLOB);
        } else {
            ps.setBytes(index, data);
        }
    }
}
