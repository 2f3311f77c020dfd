/*
 * Serves JAR and ZIP files to Java Web Start clients and provides the per-request unit and tenant
 * setup that subclasses reuse. init finds the mediatrix-kernel JAR on the class path and indexes
 * every .jar/.zip file below the directory two levels above it in jarFiles, keyed by file name.
 * doGet resolves the last URI segment against that index, then the user's home directory, then,
 * for names containing '@', the library management service. All three paths honor
 * If-Modified-Since. setupUnitInformations runs first on each request because the master name and
 * tenant are derived from the thread's unit info.
 */
package de.zalronix.mediatrix.server.servlet;

import de.zalronix.base.Global;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.UnitInfo;
import de.zalronix.contex.dba.TransactionException;
import de.zalronix.contex.dbo.adminstration.Contex_master;
import de.zalronix.contex.execution.ExecutionContext;
import de.zalronix.contex.execution.ExecutionContextHolder;
import de.zalronix.contex.execution.ctx.Tenant;
import de.zalronix.contex.interfaces.management.IManagedServer;
import de.zalronix.contex.service.ContexServiceLocator;
import de.zalronix.contex.service.managed.ManagedServerClient;
import de.zalronix.libraries.server.api.LibraryInformation;
import de.zalronix.libraries.server.api.LibraryManagementService;
import de.zalronix.license.client.License;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.StringUtils;

public class JarServlet extends HttpServlet {

	/** @see java.io.Serializable */
	private static final long serialVersionUID = -6642567901324868391L;

	/**
	 * Used with Locale.US both to parse If-Modified-Since and to write Last-Modified, so the two
	 * use the same format.
	 */
	private static final String TIMESTAMP_FORMAT = "EEE d. MMM  yyyy, HH:mm:ss zzz";

	/**
	 * Static, set by init to the file name of the first matching kernel JAR. It stays null until
	 * init has run.
	 */
	private static String mainJar = null;

	/**
	 * Remembers the last tenant created on each thread so the license is re-initialized only when
	 * the unit changes. Being inheritable, child threads start with the parent's value.
	 */
	private final ThreadLocal<Tenant> lastTenant = new InheritableThreadLocal<Tenant>();

	/**
	 * @return the mainJar
	 */
	public static String getMainJar() {
		return mainJar;
	}

	/**
	 * Static and shared by all instances and subclasses. It is filled in init; when two files
	 * share a name, the one iterated last wins.
	 */
	protected final static Map<String, String> jarFiles = new ConcurrentHashMap<String, String>();

	@Override
	public void init(ServletConfig config) {

		try {
			// A failing super.init is only logged, so the class path scan still runs.
			super.init(config);
		} catch (ServletException e) {
			Log.exception(e);
		}
		ServletContext servletContext = config.getServletContext();

		// The system property ityx.unithome takes precedence over the context init parameter
		// unithome. Any value found is written back as the system property.
		String initParameter = System.getProperty("ityx.unithome", servletContext.getInitParameter("unithome"));
		if (initParameter != null) {
			System.out.println(initParameter);
			Global.changePathToConfig(initParameter);
			System.setProperty("ityx.unithome", initParameter);
		}

		// Jetzt legen wir den Cache an mit lokal gefundenen Jars
		String classpath = System.getProperty("java.class.path");
		if (classpath == null) {
			System.err.println("No Classpath found: " + classpath);
		}

		// Splits the class path with the platform separator, ':' on Unix-like systems and ';' on
		// Windows.
		String[] jars = classpath.split(System.getProperty("path.separator"));

		String mainJarFullPath = null;

		for (int i = 0; i < jars.length; i++) {

			String libpath = FilenameUtils.normalize(jars[i], true);
			String jarfileName = FilenameUtils.getName(jars[i]);

			// Matches names such as "mediatrix-kernel.jar", "mediatrix-kernel-5.2.jar" or
			// "mediatrix-kernel-core.jar". The break keeps the first match in class path order.
			if (jarfileName.matches("mediatrix-kernel(-\\d.*)?\\.jar")
					|| jarfileName.matches("mediatrix-kernel(-\\d.*)?-core\\.jar")) {
				mainJar = jarfileName;
				mainJarFullPath = libpath;
				break;
			}

		}

		if (mainJar == null) {
			throw new IllegalStateException("No mediatrix-kernel JAR found on classpath");
		}
		try {

			// Takes the grandparent directory, e.g. /opt/app/lib/mediatrix-kernel.jar → /opt/app,
			// which TrueFileFilter then scans recursively through all subdirectories.
			File mainjarFile = new File(mainJarFullPath).getCanonicalFile().getParentFile().getParentFile();

			Iterator<File> files = FileUtils.iterateFiles(mainjarFile, new SuffixFileFilter(new String[] { "jar",
					"zip" }), TrueFileFilter.INSTANCE);
			while (files.hasNext()) {
				File next = files.next().getCanonicalFile();
				// The key is the bare file name and the value is the canonical absolute path.
				jarFiles.put(next.getName().toString(), next.toString());
			}

		} catch (IOException e) {
			Log.exception(e);
		}

	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		setupUnitInformations(request);

		String uri = request.getRequestURI();
		Log.message("Requested: " + uri);

		String jarfile = uri.substring(uri.lastIndexOf("/") + 1);

		int indexOf = jarfile.indexOf('&');
		if (indexOf > 0) {
			jarfile = jarfile.substring(0, indexOf);

		}

		String jarAbsolutePath = jarFiles.get(jarfile);

		Log.message("path = " + jarAbsolutePath + " ---- " + jarfile);

		String modifiedDate = request.getHeader("If-Modified-Since");
		// Stays 0 when the header is absent or unparsable, so the file is then sent in full.
		long time = 0L;
		if (modifiedDate != null) {
			SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);

			Date parse;
			try {
				parse = sdf.parse(modifiedDate);
				time = parse.getTime();

			} catch (ParseException e) {
				Log.exception(e);
			}
		}

		if (jarAbsolutePath != null) {
			doDownload(request, response, jarfile, jarAbsolutePath, time);
		} else {

			// versuchen wir die User-spezifische jar aufzugabeln
			jarAbsolutePath = System.getProperty("user.home") + File.separator + jarfile;
			File f = new File(jarAbsolutePath);
			if (f.isFile() && FilenameUtils.isExtension(jarfile, new String[] { "jar", "zip" })) {
				doDownload(request, response, jarfile, jarAbsolutePath, time);
			} else if (StringUtils.contains(jarfile, '@')) { // versuchen wir jetzt CX-Libraries zu laden
				LibraryManagementService libraryService = (LibraryManagementService) ContexServiceLocator.getInstance()
						.getService(LibraryManagementService.class);
				IManagedServer managementService = new ManagedServerClient();

				try {
					List<Contex_master> masterList = managementService.getMasterList();
					if (!CollectionUtils.isEmpty(masterList)) {
						String masterName = getMasterName(masterList);
						ExecutionContext executionContext = ExecutionContextHolder.get();
						Tenant tenant = executionContext.getTenant();
						// Sets the resolved master on the current execution context's tenant
						// before the libraries are listed.
						tenant.setMaster(masterName);

						jarfile = jarfile.replace('@', '/');
						
						List<LibraryInformation> listLibraries = libraryService.listLibraries(masterName, 3);

						for (LibraryInformation libraryInformation : listLibraries) {

							if (libraryInformation.getUniqueIdentifier().equals(jarfile)) {

								// Answers 304 when the library was added no later than the
								// If-Modified-Since time. With time 0, any positive timestamp is
								// sent.
								if (libraryInformation.getAddedtimestamp() <= time) {
									response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
									return;
								} else {
									byte[] library = libraryService.getLibrary(libraryInformation);
									response.setContentType("application/java-archive");
									response.setContentLength(library.length);
									response.setHeader("Content-Disposition", "attachment; filename=\"" + jarfile
											+ "\"");

									ServletOutputStream outputStream = response.getOutputStream();
									outputStream.write(library);
									outputStream.flush();
									outputStream.close();
								}

								return;
							}

						}
					}
					// Reached when there is no master or no library identifier matches the name.
					response.sendError(HttpServletResponse.SC_NOT_FOUND);

				} catch (TransactionException e) {
					e.printStackTrace();
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}

			} else {
				System.err.println(jarfile + " not found in the classpath!");
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}

		}

	}

	/**
	 * Gibt den Namen des Mandanten zurück
	 * 
	 * @param masterList
	 *            die Mandanten
	 * @return der mandantenname
	 */
	private String getMasterName(List<Contex_master> masterList) {
		// Example: when the MX and CX unit names are equal → the first master's name. Otherwise →
		// the CX project name if set, else the MX unit name.
		UnitInfo unitInfo = UnitDirectory.getInstance().getUnitInfo();

		String mxUnitName = unitInfo.getMXUnitName();
		String cxUnitName = unitInfo.getCXUnitName();
		String projectName = StringUtils.isNotBlank(unitInfo.getCxProjectName()) ? unitInfo.getCxProjectName()
				: mxUnitName;
		return StringUtils.equals(mxUnitName, cxUnitName) ? masterList.get(0).getName() : projectName;
	}

	/**
	 * Liest die Unit-Informationen aus dem Request aus und schreibt diese auf den Threadscope
	 * 
	 * @param request
	 *            der Servletrequest
	 * @throws UnitInitializationException
	 *             falls die Initialisierung nicht funktioniert
	 */
	protected void setupUnitInformations(final HttpServletRequest request) {

		// Unit ermitteln
		String mxUnit = request.getParameter("unit");
		// A missing or blank "unit" parameter falls back to the default mandant.
		if (StringUtils.isBlank(mxUnit)) {
			mxUnit = Global.DEFAULT_MANDANT_NAME;
		}

		String cxUnitAttribute = (String) request.getAttribute("de.zalronix.im.cxunit");
		// The CX unit comes from a request attribute when present, otherwise it equals the MX
		// unit.
		String cxUnit = StringUtils.isNotBlank(cxUnitAttribute) ? cxUnitAttribute : mxUnit;

		// Unit festlegen
		UnitInfo unitInfo = UnitDirectory.getInstance().getUnitInfo();
		// The setters return the name actually stored, and those values are used from here on.
		mxUnit = unitInfo.setUnitName(mxUnit);
		cxUnit = unitInfo.setCxUnitName(cxUnit);

		// Classloader für den Thread setzen
		Thread.currentThread().setContextClassLoader(JarServlet.class.getClassLoader());

		final Tenant lastTenantSet = lastTenant.get();
		// bei neuem Tenant auch gleich die Lizenz initialisieren
		if (lastTenantSet == null || !cxUnit.equals(lastTenantSet.getUnit())) {
			final Tenant tenant = new Tenant();
			tenant.setUnit(cxUnit);
			ExecutionContextHolder.get().setTenant(tenant);
			License.initialize();
			lastTenant.set(tenant);
		}
	}

	/**
	 * Sets the execution context's tenant to the CX unit and master, then returns each library
	 * identifier with '/' replaced by '@'. The list is empty when there is no master or no
	 * library.
	 */
	protected List<String> getLibraryManagementJars(String mxUnit, String cxUnit) throws TransactionException {
		List<String> jarNames = new ArrayList<String>();
		LibraryManagementService libraryManagerService = (LibraryManagementService) ContexServiceLocator.getInstance()
				.getService(LibraryManagementService.class);
		IManagedServer managementService = new ManagedServerClient();
		List<Contex_master> masterList = managementService.getMasterList();

		if (!CollectionUtils.isEmpty(masterList)) {

			String masterName = getMasterName(masterList);
			ExecutionContext executionContext = ExecutionContextHolder.get();
			executionContext.setTenant(cxUnit, masterName);
			Log.message("MediatrixJNLPServlet set ExectutionContext for tenant: "
					+ executionContext.getTenant());
			System.out.println("MediatrixJNLPServlet set ExectutionContext for tenant: "
					+ executionContext.getTenant());
			List<LibraryInformation> listLibraries = libraryManagerService.listLibraries(masterName, 3);
			if (listLibraries != null) {
				for (LibraryInformation libraryInformation : listLibraries) {
					// '/' wird als '@' kodiert, doGet wandelt es zurück
					String jarname = libraryInformation.getUniqueIdentifier().replaceAll("/", "@");
					jarNames.add(jarname);
				}
			}
		}
		return jarNames;
	}

	private void doDownload(HttpServletRequest req, HttpServletResponse resp, String filename,
			String fileAbsolutePath, long modified) throws IOException {

		// Falls back to the same name in the user's home directory if the indexed file no longer
		// exists.
		File f = new File(fileAbsolutePath);
		if (!f.exists()) {
			f = new File(System.getProperty("user.home") + "/" + filename);
		}

		// Browser cacht das Dokument
		if (f.lastModified() <= modified) {
			resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		} else {

			int length = 0;
			ServletOutputStream outputStream = resp.getOutputStream();
			resp.setContentType("application/java-archive");
			// The file length is cast to int for the Content-Length header.
			resp.setContentLength((int) f.length());
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
			// Anheften des Zeitstempel
			SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
			String lastModifiedAsString = sdf.format(new Date(f.lastModified()));
			resp.setHeader("Last-Modified", lastModifiedAsString);
			byte[] buffer = new byte[1024];
			DataInputStream in = new DataInputStream(new FileInputStream(f));
			try {
				while ((in != null) && ((length = in.read(buffer)) != -1)) {
					outputStream.write(buffer, 0, length);
				}
			} finally {
				in.close();
			}
			outputStream.flush();
			outputStream.close();
		}
	}

}
