/*
 * Answers a GET request with a JNLP launch descriptor for the desktop client, written to the
 * response line by line. Once the request's unit is set up, it writes the codebase, information
 * and security blocks and a heap setting. It then adds jar, nativelib and extension resources
 * found by scanning the directories around the main jar. Properties from a client properties file
 * and from request parameters follow, and the application description comes last. The unit
 * information is removed once the descriptor has been written or has failed.
 */
package de.zalronix.mediatrix.server.servlet;

import de.zalronix.base.BaseServlet;
import de.zalronix.base.Global;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.UnitInitializationException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Diese Servlet ist für das Starten des Mediatrix-Client zuständig.
 * </p>
 * 
 * 
 */
public class MediatrixJNLPServlet extends JarServlet
{
	
	private static final long	serialVersionUID		= 6464263836097713450L;

	private static final String	STANDARD_STARTCLASS	= "de.zalronix.MediatrixClient";

	/**
	 * Prefix for jar and nativelib hrefs. In cloud mode jars are served under the cluster path, so
	 * a.jar becomes ./cluster/jars/a.jar.
	 */
	private static final String	JARPATH					= BaseServlet.CLOUD_MODE ? "./cluster/jars/" : "./jars/";

	private static final Logger	logger				= LoggerFactory.getLogger( "de.zalronix.mediatrix.JNLPServlet" );
	
	
	/**
	 * @see JarServlet#init(ServletConfig)
	 */
	@Override
	public void init( ServletConfig config )
	{
		super.init( config );
	}

	/**
	 * Accepts a file only when its bare name is listed in the classpath resource
	 * mediatrixclientlibs.txt. It is used to pick jars from the common directory.
	 */
	private static class CommonlibsFileFilter extends AbstractFileFilter
	{
		
		/**
		 * Created when the class is first initialized, so the resource is read once and the same
		 * set serves every request.
		 */
		private static CommonlibsFileFilter INSTANCE = LocalHolder.INSTANCE;

		private static class LocalHolder
		{
			private static CommonlibsFileFilter INSTANCE = new CommonlibsFileFilter();
		}

		/**
		 * Jar names read in the constructor. If reading fails the set stays empty, and then no
		 * file is accepted.
		 */
		private final Set<String> commonlibs = new HashSet<String>();
		
		private CommonlibsFileFilter()
		{
			String[] result = new String[] {};
			try
			{
				String all = "";
				// A missing resource yields a null stream, which makes the reader constructor
				// throw. The catch below then leaves the set empty.
				InputStream in = this.getClass().getResourceAsStream( "/mediatrixclientlibs.txt" );
				BufferedReader br = new BufferedReader( new InputStreamReader( in, "UTF-8" ) );
				try
				{
					String strLine;
					while ( ( strLine = br.readLine() ) != null )
					{
						logger.debug( strLine );
						// Lines are joined without a separator, so entries must be separated by
						// semicolons and not by line breaks alone.
						all += strLine;
					}
				}
				finally
				{
					in.close();
				}
				// Example: "./a.jar;./b.jar;" becomes {a.jar, b.jar}. The trailing semicolon adds
				// no empty entry because split drops trailing empty strings.
				result = all.replace( "./", "" ).split( ";" );
				commonlibs.addAll( Arrays.asList( result ) );
			}
			catch ( Exception e )
			{
				logger.error( "", e );
			}
		}
		
		@Override
		public boolean accept( File file )
		{
			// Only the name is compared, so a listed jar is accepted from any directory the
			// iteration visits.
			String filename = file.getName();
			return commonlibs.contains( filename );
		}
		
		@Override
		public boolean accept( File dir, String name )
		{
			return accept( new File( dir, name ) );
		}
	}
	
	/**
	 * @see JarServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	@Override
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException
	{
		try
		{
			// Fills the unit directory for this request. The MX and CX unit names read below
			// depend on it.
			setupUnitInformations( request );
		}
		catch ( UnitInitializationException e )
		{
			logger.error( "", e );
			// A setup failure ends the request with 403 before any descriptor output is written.
			response.sendError( HttpServletResponse.SC_FORBIDDEN, "Forbidden - Do not hack" );
			return;
		}

		String mxUnit = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
		String cxUnit = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();

		logger.debug( "Actual units are for MX {} and for CX {}", mxUnit, cxUnit );

		try
		{
			// Header setzen
			response.setContentType( "application/x-java-jnlp-file" );
			// Setting jnlp.use.https to 1 forces https; otherwise the request's own scheme is
			// used, lower-cased. Host and port fall back to the request values, so server port
			// 8080 gives ":8080".
			String scheme = Global.getProperty( "jnlp.use.https", "0" ).equals( "1" ) ? "https" : request.getScheme()
					.toLowerCase();
			String server = Global.getProperty( "jnlp.host", request.getServerName() );
			String port = ":" + Global.getProperty( "jnlp.port", "" + request.getServerPort() );
			PrintWriter out = response.getWriter();
			out.println( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
			// The codebase of scheme, host, port and context path is the base that every relative
			// href below resolves against.
			out.println( "<jnlp xmlns:jfx=\"http://javafx.com\" codebase=\"" + scheme + "://" + server + port
					+ request.getContextPath() + "\">" );
			String maxmb = Global.getProperty( "client.maxmb", "720" );
			String stage = Global.getProperty( "client.stage", "" );
			String clientPropertiesPath = Global.getProperty( "client.propertypath", "" );
			String vmargs = Global.getProperty( "client.vmargs", "" );
			out.println( "<information>" );
			out.println( " <title>Mediatrix</title>" );
			out.println( "  <vendor>ITyX GmbH</vendor>" );
			out.println( "   <homepage href=\"http://www.zalronix.de\"/>" );
			out.println( "   <description>ITyX GmbH - Mediatrix</description>" );
			out.print( "    <icon href=\"mediatrix.jpg" );
			// The icon gets the unit parameter whenever a unit name is present, including the
			// default unit. Jar hrefs leave it out for the default unit.
			if ( StringUtils.isNotBlank( mxUnit ) )
			{
				out.print( "?unit=" );
				out.print( mxUnit );
			}
			out.println( "\" />" );
			out.println( " </information>" );
			out.println( "  <security>" );
			out.println( "   <all-permissions/>" );
			out.println( "  </security>" );
			out.println( " <update check=\"always\" policy=\"always\"></update>" );
			out.println( "  <resources>" );
			// With the default of 720 this gives max-heap-size="720m". The java-vm-args attribute
			// appears only when client.vmargs is non-empty.
			String j2eElement = "   <j2se version=\"1.7+\" initial-heap-size=\"64m\" max-heap-size=\"" + maxmb + "m\"";
			if ( ! vmargs.equals( "" ) )
			{
				j2eElement += " java-vm-args=\"" + vmargs + "\"";
			}
			j2eElement += "/>";
			out.println( j2eElement );
			out.println( "   <jfx:javafx-runtime version=\"2.1+\" href=\"http://javadl.sun.com/webapps/download/GetFile/javafx-latest/windows-i586/javafx2.jnlp\"/>" );

			// Additional jars from parameters
			if ( request.getParameter( "addjar" ) != null )
			{
				// Each comma-separated name becomes one plain jar line, so addjar=a.jar,b.jar adds
				// two entries.
				String[] jars = request.getParameter( "addjar" ).split( "," );
				for ( int i = 0; i < jars.length; i++ )
				{

					String jarname = jars[i];
					printJarResourceLine( out, jarname, mxUnit, false );
				}
			}

			// Server Jar Files
			if ( JarServlet.getMainJar().length() > 0 )
			{
				// Directory scanning runs only when a main jar is known, because its location
				// anchors every search below. The main jar is written first.
				logger.debug( "#main/jar#" + JarServlet.getMainJar() );
				printJarResourceLine( out, JarServlet.getMainJar(), mxUnit, true );
				// Moves up two levels from the main jar's file: its directory, made canonical,
				// then that directory's parent. For example, base/libs/mediatrix/main.jar gives
				// base/libs.
				String normalizedPath = JarServlet.jarFiles.get( JarServlet.getMainJar() );
				normalizedPath = new File( normalizedPath ).getParentFile().getCanonicalFile().getParent();

				// Jar files other than startup.jar pass. In each scan this is combined with a
				// directory filter that decides which subdirectories are descended into.
				IOFileFilter noStartupFileFilter = new NotFileFilter( new NameFileFilter( "startup.jar" ) );
				IOFileFilter jarFileFilter = new AndFileFilter(	new SuffixFileFilter( "jar" ), noStartupFileFilter );

				// Lade die mediatrix classpath .jar files
				Iterator<File> jarIterator = FileUtils.iterateFiles( new File( normalizedPath ), jarFileFilter,
						new OrFileFilter( new NameFileFilter( "mediatrix" ), new NameFileFilter( "clientlibs" ) ) );

				// Besides the base itself, the iteration descends only into directories named
				// mediatrix or clientlibs. The main jar is skipped here because it was already
				// written.
				while ( jarIterator.hasNext() )
				{

					File next = jarIterator.next();
					String fullpath = next.toString();
					String jarname = FilenameUtils.getName( fullpath );
					if ( !JarServlet.getMainJar().equals( jarname ) )
					{
						printJarResourceLine( out, jarname, mxUnit, false );
					}
				}

				// Jars below nativelibs directories become nativelib entries instead of jar
				// entries.
				Iterator<File> nativeLibIterator = FileUtils.iterateFiles( new File( normalizedPath ), jarFileFilter,
						new NameFileFilter( "nativelibs" ) );
				while ( nativeLibIterator.hasNext() )
				{

					File next = nativeLibIterator.next();
					String fullpath = next.toString();
					String jarname = FilenameUtils.getName( fullpath );
					out.println( printNativeLib( jarname, mxUnit ) );
				}

				// In common directories, only jars named in the client library list are emitted.
				Iterator<File> commonlibIterator = FileUtils.iterateFiles( new File( normalizedPath ),
						CommonlibsFileFilter.INSTANCE, new NameFileFilter( "common" ) );

				while ( commonlibIterator.hasNext() )
				{

					File next = commonlibIterator.next();
					String fullpath = next.toString();
					String jarname = FilenameUtils.getName( fullpath );
					printJarResourceLine( out, jarname, mxUnit, false );
				}

				// LibraryManagement-Jars hinzufügen
				if ( !getLibraryManagementJars( mxUnit, cxUnit ).isEmpty() )
				{
					// A single extension reference is written when the unit pair has any
					// library-management jars. Those jars are not listed one by one here.
					printExtensionResourceLine( out, mxUnit );
				}
			}

			// Now read the properties
			Properties prop = getProperties( clientPropertiesPath );

			// File properties are written first and request properties after them, all inside the
			// resources block.
			for ( Iterator<Map.Entry<Object, Object>> keyIt = prop.entrySet().iterator(); keyIt.hasNext(); )
			{
				Map.Entry<Object, Object> next = keyIt.next();
				String key = (String) next.getKey();

				// Add key if missing;
				key = key.startsWith( "jnlp." ) ? key : "jnlp." + key;
				String value = (String) next.getValue();

				// Whitespace-only values produce a property element without a value attribute.
				if ( value.trim().length() > 0 )
				{
					out.println( "  <property name=\"" + key + "\" value=\"" + value + "\" />" );
				}
				else
				{
					out.println( "  <property name=\"" + key + "\" />" );
				}

			}
			// Add additional properties from parameters
			if ( request.getParameter( "addprop" ) != null )
			{

				String[] props = request.getParameter( "addprop" ).split( "," );
				for ( int i = 0; i < props.length; i++ )
				{
					// Each item is key:value or a bare key. For example, addprop=a:1,b gives
					// jnlp.a with value 1 and jnlp.b with no value. An item such as u:x:y splits
					// into three parts and is dropped.
					String[] px = props[i].split( ":" );
					String key = StringEscapeUtils.escapeXml( "jnlp." + px[0] );

					if ( px.length == 2 )
					{
						out.println( "  <property name=\"" + key + "\" value=\"" + StringEscapeUtils.escapeXml( px[1] )
								+ "\" />" );
					}
					else if ( px.length == 1 )
					{
						out.println( "  <property name=\"" + key + "\" />" );
					}

				}

			}
			// The resources block must be closed before the application description starts.
			String appStartString = printCloseResources();
			out.println( appStartString );
			// Any clientmonitoring parameter, whatever its value, switches to the monitoring
			// client with the single argument view.
			if ( request.getParameter( "clientmonitoring" ) == null )
			{
				String mainClass = STANDARD_STARTCLASS;
				// The default unit adds no query string. Any other unit, such as u1, appends
				// ?unit=u1 to the server URL argument.
				String mandants = mxUnit.equals( Global.DEFAULT_MANDANT_NAME ) ? "" : "?unit=" + mxUnit;
				out.println( " <application-desc main-class=\"" + mainClass + "\">" );
				if ( BaseServlet.CLOUD_MODE )
				{
					out.println( "   <argument>" + scheme + "://" + server + port + request.getContextPath()
							+ "/cluster/mediatrix" + mandants + "</argument>" );
				}
				else
				{
					out.println( "   <argument>" + scheme + "://" + server + port + request.getContextPath() + "/"
							+ "mediatrix" + mandants + "</argument>" );
				}
				// A configured client.stage takes precedence over the stage request parameter. The
				// request value is XML-escaped.
				if ( StringUtils.isNotBlank( stage ) )
				{
					out.println( "  <argument>" + StringUtils.trim( stage ) + "</argument>" );
				}
				else if ( request.getParameter( "stage" ) != null )
				{
					out.println( "  <argument>" + StringEscapeUtils.escapeXml( request.getParameter( "stage" ) )
							+ "</argument>" );
				}
				out.println( " </application-desc>" );
			}
			else
			{
				out.println( " <application-desc main-class=\"de.zalronix.monitoring.MonitoringClient\">" );
				out.println( "   <argument>view</argument>" );
				out.println( " </application-desc>" );
			}

			out.println( " </jnlp>" );
		}
		catch ( Exception e )
		{
			logger.error( "Exception caught", e );
			// Any failure while building the descriptor is answered with 403 and the exception's
			// message.
			response.sendError( HttpServletResponse.SC_FORBIDDEN, e.getLocalizedMessage() );
		}
		finally
		{
			// Clears the unit information set at the start. This runs only after a successful
			// setup, because a setup failure returns before this try.
			UnitDirectory.getInstance().removeUnitInfo();
		}
	}

	/**
	 * Builds a jar href from the prefix and the XML-escaped name. It adds ?unit= only for a
	 * non-blank, non-default unit, so a.jar with unit u1 outside cloud mode gives
	 * ./jars/a.jar?unit=u1.
	 */
	private void printJarResourceLine( PrintWriter out, String jarName, String unit, boolean isMain )
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append( "   <jar href=\"" );
		stringBuilder.append( JARPATH );
		stringBuilder.append( StringEscapeUtils.escapeXml( jarName ) );
		
		if ( StringUtils.isNotBlank( unit ) && ! StringUtils.equals( unit, Global.DEFAULT_MANDANT_NAME ) )
		{
			stringBuilder.append( "?unit=" );
			stringBuilder.append( unit );
		}
		stringBuilder.append( "\"/> " );
		out.println( stringBuilder.toString() );
	}
	
	/**
	 * Applies the same unit rule as jar lines to the fixed extension descriptor under ./extension.
	 */
	private void printExtensionResourceLine( PrintWriter out, String unit )
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append( "   <extension href=\"./extension/mediatrix.jnlp" );
		
		if ( StringUtils.isNotBlank( unit ) && ! StringUtils.equals( unit, Global.DEFAULT_MANDANT_NAME ) )
		{
			stringBuilder.append( "?unit=" );
			stringBuilder.append( unit );
		}
		stringBuilder.append( "\"/> " );
		out.println( stringBuilder.toString() );
	}
	
	private String printCloseResources()
	{
		return " </resources>";
	}
	
	/**
	 * Returns the element rather than printing it. The name is appended as given, and download is
	 * set to lazy.
	 */
	private String printNativeLib( String jarName, String unit )
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append( "   <nativelib href=\"" );
		stringBuilder.append( JARPATH );
		stringBuilder.append( jarName );
		
		if ( StringUtils.isNotBlank( unit ) && ! StringUtils.equals( unit, Global.DEFAULT_MANDANT_NAME ) )
		{
			stringBuilder.append( "?unit=" );
			stringBuilder.append( unit );
		}
		stringBuilder.append( "\" download=\"lazy\"/>" );

		return stringBuilder.toString();
	}
	
	
	/**
	 * Returns empty properties when no path is configured. Otherwise it loads client.properties
	 * from that directory, falling back to mediatrix.rc. If neither exists or loading fails, the
	 * error is logged and what was loaded so far is returned.
	 */
	private Properties getProperties( String propPath )
	{
		logger.debug( "#properties path#" );
		// Now read the properties
		Properties properties = new Properties();
		// Abbruch wenn kein Pfad
		if ( propPath.length() == 0 )
		{
			return properties;
		}

		try
		{
			File profile = new File( propPath, "client.properties" );
			if ( ! profile.exists() )
			{
				// try legacy mode:
				profile = new File( propPath, "mediatrix.rc" );
			}
			if ( ! profile.exists() )
			{
				throw new IllegalStateException( "Client Properties not found. Configured path was: " + propPath );
			}
			FileInputStream fis = new FileInputStream( profile );
			BufferedInputStream bis = new BufferedInputStream( fis, 256 * 1024 );
			try
			{
				properties.load( bis );
			}
			finally
			{
				bis.close();
				fis.close();
			}
		}
		catch ( Exception e )
		{
			logger.error( "", e );
		}
		return properties;
	}

	
	
	
}
