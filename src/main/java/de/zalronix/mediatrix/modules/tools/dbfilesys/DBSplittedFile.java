package de.zalronix.mediatrix.modules.tools.dbfilesys;

import java.io.IOException;
import java.sql.Connection;

/**
 * Eine Datei in dbfilesys (name "splitted"), deren Inhalt auf mehrere Datensaetze von hoechstens
 * maxMB Megabyte verteilt wird.
 */
public class DBSplittedFile extends DBFile {

    public static final String NAME = "splitted";

    private final int partSize;

    /**
     * @param maxMB groesster Teil in MB; 0 oder weniger: 1 MB
     */
    public DBSplittedFile(Connection con, int projectId, int subprojectId, String path, int maxMB, int versionNumber) {
        super(con, projectId, subprojectId, path, NAME, versionNumber);
        this.partSize = (maxMB > 0 ? maxMB : 1) * 1024 * 1024;
    }

    @Override
    public void setPayload(byte[] data) throws IOException {
        delete();
        byte[] payload = data == null ? new byte[0] : data;
        int part = 0;
        int offset = 0;
        do {
            int length = Math.min(partSize, payload.length - offset);
            writePart(part++, payload, offset, length);
            offset += length;
        } while (offset < payload.length);
    }
}
