package de.zalronix.mediatrix.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * DataSource ueber eine Classpath-Ressource (z.B. ein Icon, das in eine Mail eingebettet wird).
 */
public class ResourceDataSource implements DataSource {

    private final String resource;
    private final String contentType;

    /**
     * @param resource absoluter Ressourcenpfad, z.B. "/icon/icon.png"
     */
    public ResourceDataSource(String resource, String contentType) {
        this.resource = resource;
        this.contentType = contentType;
    }

    public InputStream getInputStream() throws IOException {
        InputStream in = ResourceDataSource.class.getResourceAsStream(resource);
        if (in == null) {
            throw new FileNotFoundException(resource);
        }
        return in;
    }

    public OutputStream getOutputStream() throws IOException {
        throw new IOException("ResourceDataSource is read-only");
    }

    public String getContentType() {
        return contentType;
    }

    /** @return der Dateiname der Ressource */
    public String getName() {
        return resource.substring(resource.lastIndexOf('/') + 1);
    }
}
