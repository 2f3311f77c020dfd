/*
 * Answers with a Java Web Start launch descriptor instead of a JAR. JarServlet first fixes the
 * unit and tenant for the request. The servlet then writes JNLP XML whose resources list every
 * library reported by the library management service. Each library is linked under the relative
 * ./jars/ path, carrying the unit as a query parameter when it is not the default. The thread's
 * unit info is cleared at the end of a request that got past unit setup.
 */
package de.zalronix.mediatrix.server.servlet;

import de.zalronix.base.Global;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.UnitInitializationException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionJarServlet extends JarServlet {

    /** @see java.io.Serializable */
    private static final long serialVersionUID = -6080391013955518245L;

    /**
     * Instanz des Loggers dieser Klasse
     */
    private final static Logger logger = LoggerFactory.getLogger("de.zalronix.mediatrix.JNLPServlet");

    /**
     * Relativer Pfad des JAR-Caches
     */
    private final String JARPATH = "./jars/";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {


        try {
            // Must run first: the unit names and the library lookup below read the thread-scoped
            // unit info that this call fills.
            super.setupUnitInformations(request);
        } catch (final UnitInitializationException e1) {
            logger.error("", e1);
            // Wird im Fehlerfal HTTP Fehler 403 - Forbidden geschickt
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden - Do not hack");
            // Stops so that no descriptor follows the error response.
            return;
        }

        // These names are the ones stored by setupUnitInformations, which may differ from the raw
        // request parameter.
        String mxUnit = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        String cxUnit = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();

        logger.debug("Actual units are for MX {} and for CX {}", mxUnit, cxUnit);
        try {
            response.setContentType("application/x-java-jnlp-file");

            // JNLP App Descriptor bauen
            String scheme = Global.getProperty("jnlp.use.https", "0").equals("1") ? "https" : request.getScheme().toLowerCase();
            String server = Global.getProperty("jnlp.host", request.getServerName());
            String port = ":" + Global.getProperty("jnlp.port", "" + request.getServerPort());

            PrintWriter out = response.getWriter();
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // The codebase is XML-escaped because the host and context path come from the request.
            out.println("<jnlp codebase=\"" + StringEscapeUtils.escapeXml(scheme + "://" + server + port + request.getContextPath()) + "\">");
            out.println("<information>");
            out.println(" <title>Mediatrix</title>");
            out.println("  <vendor>Example Vendor</vendor>");
            out.println("   <homepage href=\"http://www.vendor.example\"/>");
            out.println("   <description>Example Vendor - Mediatrix</description>");
            out.print("    <icon href=\"mediatrix.jpg");
            // The icon carries the unit for any non-blank unit, including the default one, unlike
            // the jar lines.
            if (StringUtils.isNotBlank(mxUnit)) {
                out.print("?unit=");
                out.print(encodeUnit(mxUnit));
            }
            out.println("\" />");
            out.println(" </information>");
            out.println("  <security>");
            out.println("   <all-permissions/>");
            out.println("  </security>");
            out.println(" <update check=\"always\" policy=\"always\"></update>");
            out.println("  <resources>");
            // A TransactionException from the lookup lands in the catch below and becomes a 403.
            List<String> jarNames = getLibraryManagementJars(mxUnit, cxUnit);
            for (String jarname : jarNames) {
                printJarResourceLine(out, jarname, mxUnit);
            }
            out.println("</resources>");
            out.println(" <component-desc/>");
            out.println(" </jnlp>");
        } catch (Exception e) {
            logger.error("Exception caught", e);
            // HTTP Fehler 403 - Forbidden wird gesendet
            response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getLocalizedMessage());
        }
        // Servlet threads are reused, so the unit info set for this request is removed after
        // success or a handled failure.
        UnitDirectory.getInstance().removeUnitInfo();
    }

    /**
     * Schreibt die JNLP-Ressourcenzeile fuer ein JAR aus dem JAR-Cache, bei einer abweichenden Unit mit Unit-Parameter
     * 
     * @param out
     * @param jarName
     * @param unit
     */
    private void printJarResourceLine(PrintWriter out, String jarName, String unit) {
        
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("   <jar href=\"");
        stringBuilder.append(JARPATH);
        stringBuilder.append(StringEscapeUtils.escapeXml(jarName));
        if (StringUtils.isNotBlank(unit) && ! StringUtils.equals(unit, Global.DEFAULT_MANDANT_NAME)) {
            stringBuilder.append("?unit=");
            stringBuilder.append(encodeUnit(unit));
        }
        stringBuilder.append("\"/> ");
        out.println(stringBuilder.toString());
    }

    /**
     * UTF-8 is always supported by Java, so the IllegalStateException only wraps the checked
     * exception. Example: "Unit A&B" → "Unit+A%26B".
     */
    private static String encodeUnit(String unit) {
        try {
            return URLEncoder.encode(unit, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
