/*
 * Streams an icon image from the classpath. The request URI is cut from its first "/icon" onward
 * and used as the resource path, a content type is chosen from the extension, and the bytes are
 * copied to the response in 4 KB chunks.
 */
package de.zalronix.mediatrix.server.servlet;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IconServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String uri = request.getRequestURI();
		Log.message("Requested: " + uri);

		// idx > 0 is required, so a URI starting with "/icon" or lacking it gets an empty
		// response. Example: "/app/icon/a.png" → "/icon/a.png".
		int idx = uri.indexOf("/icon");
		if (idx > 0) {
			String icoPath = uri.substring(idx);
			Log.message("IconPath: " + icoPath);

			if (icoPath.endsWith(".png"))
				response.setContentType("image/png");

			if (icoPath.endsWith(".gif"))
				response.setContentType("image/gif");

			if (icoPath.endsWith(".jpg"))
				response.setContentType("image/jpg");

			// The path starts with '/', so it resolves from the classpath root.
			InputStream is = getClass().getResourceAsStream(icoPath);
			if (is == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			try {
				OutputStream os = response.getOutputStream();

				byte[] data = new byte[4096];
				int len = is.read(data);
				// read returns -1 at end of stream, which ends the loop.
				while (len > 0) {
					os.write(data, 0, len);
					len = is.read(data);
				}
			} finally {
				is.close();
			}
		}
	}
}
