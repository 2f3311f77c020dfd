/*
 * Builds the JNLP launch descriptor for the desktop client through a creator object rather than by
 * printing XML. The request's mandant is set as the unit name, then codebase and Java settings are
 * configured and the main jar is chosen by name pattern. Each known jar is sorted into a plain or
 * native resource by its directory, and the listed client jars and properties are added. The
 * application description is chosen last, and then the creator's XML is written out. The GET is
 * synchronized because one request both sets and reads the properties directory held in an
 * instance field.
 */
package de.zalronix.mediatrix.server.servlet;

import de.zalronix.MediatrixClient;
import de.zalronix.base.BaseServlet;
import de.zalronix.base.Global;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.UnitInitializationException;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.servlet.jnlp.IJNLPCreator;
import de.zalronix.mediatrix.server.servlet.jnlp.MediatrixJNLPCreator;
import de.zalronix.monitoring.MonitoringClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>
 * Diese Servlet ist für das Starten des Mediatrix-Client zuständig.
 * </p>
 * 
 * 
 */
public class MediatrixJNLPServlet2 extends JarServlet
{

	private static final long		serialVersionUID	= 6464263836097713450L;

	private final String					JARPATH				= "./jars/";
	private final Logger				logger				= Logger.getLogger( "de.zalronix.mediatrix.JNLPServlet" );

	/**
	 * Set from configuration at the start of each request and replaced by addJar when a
	 * mediatrix.rc entry is among the jars. addProperties reads it afterwards.
	 */
	private String							clientPropertiesPath;

	/**
	 * Returns the first matching name in the set's iteration order, or null. For example,
	 * mediatrix-2.5.jar matches the first pattern, while mediatrix.jar and mediatrix-core.jar
	 * match exactly.
	 */
	private String getMainJarFile( Set<String> set )
	{
		for ( String key : set )
		{
			if ( ( ( key.matches( "mediatrix-\\d.*\\.jar" ) ) || ( key.equals( "mediatrix.jar" ) )
					|| ( key.equals( "mediatrix-core.jar" ) ) || ( key.matches( "mediatrix-\\d.*-core\\.jar" ) ) ) )
			{
				Log.message( "Found " + key + " as main-jar-file" );
				return key;
			}
		}

		return null;
	}

	/**
	 * @see JarServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	@Override
	public synchronized void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException
	{
		String mandant = request.getParameter( "mandant" );
		try
		{
			// The name returned by setUnitName replaces the raw parameter from here on.
			mandant = UnitDirectory.getInstance().getUnitInfo().setUnitName( mandant );
		}
		catch ( UnitInitializationException e )
		{
			Log.exception( e );
			response.sendError( HttpServletResponse.SC_FORBIDDEN, "Forbidden - Do not hack" );
			return;
		}

		try
		{
			// Header setzen
			response.setContentType( "application/x-java-jnlp-file" );
			String scheme = Global.getProperty( "jnlp.use.https", "0" ).equals( "1" ) ? "https" : request.getScheme()
					.toLowerCase();
			String server = Global.getProperty( "jnlp.host", request.getServerName() );
			// The port stays a plain string here. A non-numeric jnlp.port makes parseInt throw,
			// and the outer catch answers that with 403.
			String port = Global.getProperty( "jnlp.port", "" + request.getServerPort() );
			String maxmb = Global.getProperty( "client.maxmb", "720" ) + "m";
			String stage = Global.getProperty( "client.stage", "" );
			this.clientPropertiesPath = Global.getProperty( "client.propertypath", "" );
			String vmargs = Global.getProperty( "client.vmargs", "" );

			MediatrixJNLPCreator creator = null;
			try
			{
				creator = MediatrixJNLPCreator.newInstance();
				creator.setCodeBase( new URL( scheme, server, Integer.parseInt( port ), request.getContextPath() ) );
				// Requests Java 1.6 or later with a 64m initial heap. maxmb already carries its m
				// suffix, for example 720m.
				creator.setJavaParams( "1.6", null, vmargs, "64m", maxmb );
			}
			catch ( TransformerFactoryConfigurationError e )
			{
				e.printStackTrace();
			}
			catch ( TransformerException e )
			{
				e.printStackTrace();
			}

			// the extra jars go into this launch file only
			Map<String, String> jars = new HashMap<String, String>( jarFiles );
			if ( request.getParameter( "addjar" ) != null )
			{
				addAditionalJars( jars, request.getParameter( "addjar" ) );
			}

			// The main jar is chosen from the copy, so an addjar name that matches the patterns
			// can be picked too.
			String mainJarFileName = getMainJarFile( jars.keySet() );

			if ( mainJarFileName != null && !mainJarFileName.isEmpty() )
			{
				creator.addResource( getJarPath( mainJarFileName ), true, null );
			}
			else
			{
				logger.fatal( "NO MAIN JAR FILE FOUND" );
			}

			// addJar classifies each jar by its path. This loop runs before addProperties because
			// it may move clientPropertiesPath to the directory of a mediatrix.rc entry.
			for ( String jarName : jars.keySet() )
			{
				addJar( creator, jarName, jars.get( jarName ) );
			}

			// Only the .jar entries of the client library list are added, as plain non-main
			// resources.
			for ( String jar : getClientJars() )
			{
				if ( jar.endsWith( ".jar" ) )
				{
					creator.addResource( getJarPath( jar ), false, null );
				}
			}
			addProperties( creator, request );

			String mandants = "";
			// A missing mandant or the mandant _ adds nothing. Any other mandant, such as m1,
			// appends (m1) to the server URL argument.
			if ( ( mandant != null ) && ( !"_".equals( mandant ) ) )
			{
				mandants = "(" + mandant + ")";
			}

			if ( request.getParameter( "clientmonitoring" ) == null )
			{

				creator.setMainClass( MediatrixClient.class );
				if ( BaseServlet.CLOUD_MODE )
				{
					creator.addAppDescArgument( scheme + "://" + server + ":" + port + request.getContextPath()
							+ "/cluster/" + "/mediatrix" + mandants );
				}
				else
				{
					creator.addAppDescArgument( scheme + "://" + server + ":" + port + request.getContextPath() + "/"
							+ "mediatrix" + mandants );
				}
				// A configured client.stage takes precedence over the stage request parameter.
				if ( ( stage != null ) && ( !stage.isEmpty() ) )
				{
					creator.addAppDescArgument( stage );
				}
				else if ( request.getParameter( "stage" ) != null )
				{
					creator.addAppDescArgument( request.getParameter( "stage" ) );
				}
			}
			else
			{
				// The monitoring client gets the single argument view instead of the server URL.
				creator.setMainClass( MonitoringClient.class );
				creator.addAppDescArgument( "view" );
			}

			// The descriptor is written in one piece here, after every setting has been collected.
			response.getWriter().write( creator.getJNLPAsString() );
		}
		catch ( Exception e )
		{
			Log.exception( e );
			response.sendError( HttpServletResponse.SC_FORBIDDEN, e.getLocalizedMessage() );
		}
		finally
		{
			// Clears the unit for this request. A failed unit setup returns earlier and never
			// reaches this.
			UnitDirectory.getInstance().removeUnitInfo();
		}
	}

	/**
	 * Each comma-separated name maps to ./jars/ followed by the name. addJar later resolves that
	 * relative path to a canonical file.
	 */
	private void addAditionalJars( Map<String, String> jarMap, String parameter )
	{
		String[] jars = parameter.split( "," );
		for ( int i = 0; i < jars.length; i++ )
		{
			jarMap.put( jars[i], JARPATH + jars[i] );
		}

	}

	/**
	 * Parses addprop into a map: a:1,b maps a to 1 and b to an empty string. Items with more than
	 * one colon are dropped.
	 */
	private Map<String, String> getAdditionalProperties( HttpServletRequest request )
	{
		Map<String, String> map = new HashMap<String, String>();
		if ( request.getParameter( "addprop" ) != null )
		{

			String[] props = request.getParameter( "addprop" ).split( "," );
			for ( int i = 0; i < props.length; i++ )
			{
				String[] px = props[i].split( ":" );

				if ( px.length == 2 )
				{
					map.put( px[0], px[1] );
				}
				else if ( px.length == 1 )
				{
					map.put( px[0], "" );
				}
			}

		}
		return map;
	}

	/**
	 * Request properties are merged after the file's properties, so they override file entries
	 * with the same key.
	 */
	private void addProperties( MediatrixJNLPCreator creator, HttpServletRequest request )
	{
		// Now read the properties
		Properties prop = getProperties( clientPropertiesPath );

		prop.putAll( getAdditionalProperties( request ) );

		final Set<Object> keys = prop.keySet();
		for ( Object key : keys )
		{
			final String value = (String) prop.get( key );
			creator.addProperty( (String) key, value );
		}
	}

	/**
	 * Derives OS and architecture from the directories between nativelibs and the jar. The +11
	 * skips the ten letters of nativelibs plus the separator. So .../nativelibs/windows/x86/a.jar
	 * gives windows/x86/, which splits into OS windows and arch x86. A jar directly under
	 * nativelibs gives an empty path and no OS or arch. Three or more levels add nothing.
	 */
	private final void printNativeLibs( String libPath, String jarName, IJNLPCreator creator ) throws IOException
	{
		File lib = new File( libPath );
		lib = lib.getCanonicalFile();
		String canonicalPath = lib.getCanonicalPath();

		String path = canonicalPath.substring( canonicalPath.indexOf( "nativelibs" ) + 11,
				canonicalPath.indexOf( lib.getName() ) );
		if ( path.trim().isEmpty() )
		{
			creator.addNativeResource( getJarPath( jarName ), null, null, null );
		}
		else
		{

			String[] osArchArray = path.split( Pattern.quote( File.separator ) );
			switch ( osArchArray.length )
			{
				case 1:
					creator.addNativeResource( getJarPath( osArchArray[0] + "/" + lib.getName() ),
							osArchArray[0].trim(), null, null );
					break;
				case 2:
					creator.addNativeResource( getJarPath( osArchArray[0] + "/" + osArchArray[1] + "/" + lib.getName() ),
							osArchArray[0].trim(), osArchArray[1].trim(), null );
					break;
			}
		}
	}

	/**
	 * An empty path gives empty properties, and client.properties is preferred over mediatrix.rc.
	 * A missing file or a load error is logged, and what was loaded so far is returned.
	 */
	private Properties getProperties( String propPath )
	{
		Log.message( "#properties path#" + propPath );
		logger.log( Level.INFO, "#properties path#" );
		// Now read the properties
		Properties properties = new Properties();
		// Abbruch wenn kein Pfad
		if ( propPath.isEmpty() )
		{
			return properties;
		}

		try
		{
			File profile = new File( propPath, "client.properties" );
			if ( !profile.exists() )
			{
				// try legacy mode:
				profile = new File( propPath, "mediatrix.rc" );
			}
			if ( !profile.exists() )
			{
				throw new IllegalStateException( "Client properties not found. Configured path was: " + propPath );
			}
			FileInputStream fis = new FileInputStream( profile );
			BufferedInputStream bis = new BufferedInputStream( fis, 256 * 1024 );
			try
			{
				properties.load( bis );
			}
			finally
			{
				IOUtils.closeQuietly( bis );
				IOUtils.closeQuietly( fis );
			}
		}
		catch ( Exception e )
		{
			Log.exception( e );
		}
		return properties;
	}

	/**
	 * Reads the classpath list mediatrixclientlibs.txt, joins its lines, removes ./ and splits on
	 * semicolons. It returns an empty array when reading fails, for example when the resource is
	 * absent.
	 */
	private String[] getClientJars()
	{
		String[] result = new String[] {};
		try
		{
			String all = "";
			InputStream in = this.getClass().getResourceAsStream( "/mediatrixclientlibs.txt" );
			BufferedReader br = new BufferedReader( new InputStreamReader( in, "UTF-8" ) );

			try
			{
				String strLine;
				while ( ( strLine = br.readLine() ) != null )
				{
					Log.message( strLine );
					logger.log( Level.INFO, strLine );
					all += strLine;
				}
			}
			finally
			{
				in.close();
			}

			result = all.replace( "./", "" ).split( ";" );
		}
		catch ( Exception e )
		{
			Log.exception( e );
		}
		return result;
	}

	private String getJarPath( String jarName ) throws MalformedURLException
	{
		return JARPATH + jarName;
	}

	/**
	 * Walks up from the canonical jar path, ignoring case, to the first ancestor whose parent is
	 * libs. An ancestor named mediatrix or clientlibs makes it a plain jar, and one named
	 * nativelibs makes it a native jar. If no ancestor matches up to the root, the jar is not
	 * added.
	 */
	private void addJar( IJNLPCreator creator, String jarName, String path ) throws IOException
	{
		if ( jarName.endsWith( ".jar" ) )
		{
			File f = new File( path );
			f = f.getCanonicalFile();
			while ( f != null )
			{
				String name = f.getName();
				if ( f.isDirectory() && ( ( name.toLowerCase().equals( "mediatrix" ) ) || ( name.toLowerCase().equals( "clientlibs" ) ) ) )
				{
					File parentFile = f.getParentFile();
					if ( parentFile.getName().toLowerCase().equals( "libs" ) )
					{
						// platform independent jars
						creator.addResource( getJarPath( jarName ), false, null );
						break;
					}
				}
				else if ( f.isDirectory() && name.toLowerCase().equals( "nativelibs" ) )
				{
					File parentFile = f.getParentFile();
					if ( parentFile.getName().toLowerCase().equals( "libs" ) )
					{
						// platform dependent jars
						printNativeLibs( path, jarName, creator );
						break;
					}
				}

				f = f.getParentFile();
			}
		}
		else if ( jarName.toLowerCase().equals( "mediatrix.rc" ) )
		{
			// Substitute
			this.clientPropertiesPath = new File( path ).getAbsoluteFile().getParent();
			// The directory holding the rc file replaces the configured properties path for the
			// rest of this request.
			Log.message( "Found mediatrix.rc on classpath, ignoring mediatrix-properties-entry" );
		}
		else
		{
			// Ignore
			Log.debug( "#client file ignored#" + jarName );
		}
	}
}
