/*
 * Serves remote calls that delete, hold, release, store and load contex process data for a named
 * unit. Each operation first binds license, class loader and unit/tenant data to the current call
 * through setUnitInfo. It then checks the caller against the operator records, unless a system
 * property turns that check off, and fetches a per-unit IServerContex from a cache shared by all
 * calls on the instance. Writes go through a pooled connection set up for that unit and are
 * committed. Object parameters arrive as Java-serialized byte arrays read through a class-filtered
 * stream, and loadFromException returns its result serialized the same way.
 */
package de.zalronix.mediatrix.modules.contexwebservice;

import de.zalronix.base.BaseServlet;
import de.zalronix.base.ErpsCfg;
import de.zalronix.base.Global;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.UnitInfo;
import de.zalronix.base.UnitInitializationException;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.encoder.Crypter;
import de.zalronix.contex.execution.ExecutionContextHolder;
import de.zalronix.contex.execution.ctx.Tenant;
import de.zalronix.contex.impl.document.CDocumentContainer;
import de.zalronix.contex.interfaces.designer.IServerContex;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.contex.interfaces.extag.TagMatch;
import de.zalronix.license.client.License;
import de.zalronix.license.client.LicenseHolder;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.serialization.ValidatingObjectInputStream;

import starter.CatalinaLoader;

public class ServerContexWebservice {

	static {
		// Runs once when the class is loaded: the CatalinaLoader instance, when there is one,
		// becomes the thread's context class loader, and licensing is initialized.
		ClassLoader clazzLoader = CatalinaLoader.getInstance();

		if (clazzLoader != null)
			Thread.currentThread().setContextClassLoader(clazzLoader);

		License.initialize();

	}

	/** The classes the serialized parameters are made of: tag matches, keywords and document containers. */
	private static final String[] PARAMETER_CLASSES = { "de.zalronix.contex.interfaces.extag.TagMatch",
			"de.zalronix.contex.impl.document.*", "java.util.ArrayList", "java.util.HashMap",
			"java.util.Hashtable", "java.lang.Number", "java.lang.Integer", "java.lang.Long", "[B" };

	/**
	 * Maps each mxunit name to its IServerContex. It is filled lazily by getService, and no shown
	 * code removes entries.
	 */
	private final Map<String, IServerContex> unitMap = new HashMap<String, IServerContex>();

	/**
	 * Same sequence as the other process-id operations: bind unit, authenticate, delegate, then
	 * clear the unit info in finally.
	 */
	public boolean deleteByProcessId(String mxunit, String user, String password,
			String cxunit, long processId) throws RemoteException {
        // setUnitInfo runs before the try, so a license or tenant failure reaches the caller as a
        // RemoteException without passing through the finally block.
        setUnitInfo(mxunit,cxunit);
		try {
			if (!this.authentificateUser(mxunit, user, password)) {
				throw new RemoteException("User not authentificated");
			}
			IServerContex serverContex = this.getService(mxunit);
			return serverContex.deleteByProcessId(processId);
		} finally {
			// Clears the unit info bound by setUnitInfo, whether the call returned or threw.
			UnitDirectory.getInstance().removeUnitInfo();
		}
	}

	/**
	 * Passes the service's e-mail id for the process straight back to the caller.
	 */
	public int getEmailIdByProcessId(String mxunit, String user, String password,
			String cxunit, long processId) throws RemoteException {
        setUnitInfo(mxunit,cxunit);
		try {
			if (!this.authentificateUser(mxunit, user, password)) {
				throw new RemoteException("User not authentificated");
			}
			IServerContex serverContex = this.getService(mxunit);
			return serverContex.getEmailIdByProcessId(processId);
		} finally {
			UnitDirectory.getInstance().removeUnitInfo();
		}
	}

	/**
	 * Delegates the hold to the service and returns its boolean unchanged.
	 */
	public boolean holdByProcessId(String mxunit, String user, String password,
			String cxunit, long processId) throws RemoteException {
        setUnitInfo(mxunit, cxunit);
		try {
			if (!this.authentificateUser(mxunit, user, password)) {
				throw new RemoteException("User not authentificated");
			}
			IServerContex serverContex = this.getService(mxunit);
			return serverContex.holdByProcessId(processId);
		} finally {
			UnitDirectory.getInstance().removeUnitInfo();
		}
	}

	/**
	 * Delegates the release of a held process and returns the service's boolean.
	 */
	public boolean unholdByProcessId(String mxunit, String user, String password,
			String cxunit, long processId) throws RemoteException {
        setUnitInfo(mxunit,cxunit);
		try {
			if (!this.authentificateUser(mxunit, user, password)) {
				throw new RemoteException("User not authentificated");
			}
			IServerContex serverContex = this.getService(mxunit);
			return serverContex.unholdByProcessId(processId);
		} finally {
			UnitDirectory.getInstance().removeUnitInfo();
		}
	}

	/**
	 * Each of the three buffers must hold exactly one serialized object of the type it is cast to.
	 * A null buffer makes the ByteArrayInputStream constructor throw a NullPointerException, which
	 * the catch below turns into a RemoteException.
	 */
	public boolean store(String mxunit, String user, String password,
			String cxunit, String projectname, String subprojectname,
			String title, String body, byte[] tagMatchBuffer, String docType,
			String customerId, int param, byte[] xml, byte[] keywordBuffer,
			String bracket, String tempHeader, byte[] docContainerBuffer)
			throws RemoteException {
        setUnitInfo(mxunit, cxunit);
		// Authentication runs outside the try, so on failure the unit info has to be cleared here
		// before throwing.
		if (!this.authentificateUser(mxunit, user, password)) {
			UnitDirectory.getInstance().removeUnitInfo();
			throw new RemoteException("User not authentificated");
		}
		Connection con = null;
		try {

			ByteArrayInputStream bais = new ByteArrayInputStream(tagMatchBuffer);
			// The validating stream checks each class named in the stream against the
			// PARAMETER_CLASSES patterns and throws InvalidClassException on any other class
			// before reading its data.
			ObjectInputStream ois = new ValidatingObjectInputStream(bais).accept(PARAMETER_CLASSES);
			TagMatch tagmatch = (TagMatch) ois.readObject();
			ois.close();
			bais.close();

			bais = new ByteArrayInputStream(keywordBuffer);
			ois = new ValidatingObjectInputStream(bais).accept(PARAMETER_CLASSES);
			// The cast to Hashtable<String, String> checks only the Hashtable type, so keys or
			// values of another type would surface only when used later.
			Hashtable<String, String> keywords = (Hashtable<String, String>) ois
					.readObject();
			ois.close();
			bais.close();

			bais = new ByteArrayInputStream(docContainerBuffer);
			ois = new ValidatingObjectInputStream(bais).accept(PARAMETER_CLASSES);
			CDocumentContainer<CDocument> imgDokContainer = (CDocumentContainer<CDocument>) ois
					.readObject();
			ois.close();
			bais.close();

			IServerContex serverContex = this.getService(mxunit);
			// The connection is taken only after all buffers have been read and the service found,
			// so a bad buffer never ties up a pooled connection.
			con = this.getConnection(mxunit);
			boolean result = serverContex.store(con, cxunit, projectname,
					subprojectname, title, body, tagmatch, docType, customerId,
					param, xml, keywords, bracket, tempHeader, imgDokContainer);
			// The commit runs only when store returns normally, whether it returns true or false.
			con.commit();
			return result;
		} catch (Exception e) {
			// Every exception from the try, including failures in the service call or the commit,
			// reaches the caller under this message with the original as cause.
			throw new RemoteException("Could not deserialize parameter", e);
		} finally {
			// closeQuietly ignores a null connection, which is what remains when a failure happens
			// before getConnection.
			DbUtils.closeQuietly(con);
			UnitDirectory.getInstance().removeUnitInfo();
		}
	}

	/**
	 * Same flow as store, plus a debug trace of the inputs, and it returns the int produced by the
	 * service.
	 */
	public int storeForException(String mxunit, String user, String password,
                                 String cxunit, String projectname, String subprojectname,
                                 String title, String body, byte[] tagMatchBuffer, String customerId,
                                 int stateId, byte[] xml, byte[] keywordBuffer, String bracket,
                                 String tempHeader, byte[] docContainerBuffer, String clusterHandler,
                                 String profileId, Long processOrderId, String initParameter, String exceptionType)
            throws RemoteException {
        Log.debug("ServerContexWebservice.storeForException invoked.");
        Log.debug("Parameter mxunit ="+mxunit);
        Log.debug("Parameter user ="+user);
        // The password is shown only as **** when present, so the log never holds its value.
        Log.debug("Parameter password ="+(password != null ? "****" : null));
        Log.debug("Parameter cxunit ="+cxunit);
        Log.debug("Parameter projectname ="+projectname);
        Log.debug("Parameter subprojectname ="+subprojectname);
        Log.debug("Parameter title ="+title);
        Log.debug("Parameter body ="+body);
        // Concatenating a byte array logs only its type and identity hash, such as [B@1b6d3586,
        // not its contents.
        Log.debug("Parameter tagMatchBuffer ="+tagMatchBuffer);
        Log.debug("Parameter customerId ="+customerId);
        Log.debug("Parameter stateId ="+stateId);
        Log.debug("Parameter xml ="+xml);
        Log.debug("Parameter keywordBuffer ="+keywordBuffer);
        Log.debug("Parameter bracket ="+bracket);
        Log.debug("Parameter tempHeader ="+tempHeader);
        Log.debug("Parameter docContainerBuffer ="+docContainerBuffer);
        Log.debug("Parameter clusterHandler ="+clusterHandler);
        Log.debug("Parameter profileId ="+profileId);
        Log.debug("Parameter initParameter ="+initParameter);
        Log.debug("Parameter exceptionType ="+exceptionType);

        setUnitInfo(mxunit, cxunit);
		if (!this.authentificateUser(mxunit, user, password)) {
			UnitDirectory.getInstance().removeUnitInfo();
			throw new RemoteException("User not authentificated");
		}

        Connection con = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(tagMatchBuffer);
			ObjectInputStream ois = new ValidatingObjectInputStream(bais).accept(PARAMETER_CLASSES);
			TagMatch tagmatch = (TagMatch) ois.readObject();
			ois.close();
			bais.close();

			bais = new ByteArrayInputStream(keywordBuffer);
			ois = new ValidatingObjectInputStream(bais).accept(PARAMETER_CLASSES);
			Hashtable<String, String> keywords = (Hashtable<String, String>) ois
					.readObject();
			ois.close();
			bais.close();

			bais = new ByteArrayInputStream(docContainerBuffer);
			ois = new ValidatingObjectInputStream(bais).accept(PARAMETER_CLASSES);
			CDocumentContainer<CDocument> imgDokContainer = (CDocumentContainer<CDocument>) ois
					.readObject();
			ois.close();
			bais.close();

			IServerContex serverContex = this.getService(mxunit);
            // The connection is taken only after the three buffers are read, as in store.
            con = this.getConnection(mxunit);

			int result = serverContex.storeForException(con, cxunit,
					projectname, subprojectname, title, body, tagmatch,
					customerId, stateId, xml, keywords, bracket, tempHeader,
					imgDokContainer, clusterHandler, profileId, processOrderId,
                    initParameter, exceptionType);
			// Reached only when storeForException returns normally, so a thrown failure leaves the
			// work uncommitted before the connection is closed.
			con.commit();
			return result;
		} catch (Exception e) {
			throw new RemoteException("Could not deserialize parameter", e);
		} finally {
			DbUtils.closeQuietly(con);
			UnitDirectory.getInstance().removeUnitInfo();
		}
	}

	// Methode setzt die UnitInfo. Diese Info brauchen wir fuer die Initialisierung
	// des ExecutionContext

	private void setUnitInfo (String mxunitName,String cxunitName) throws RemoteException
{
    // Any Throwable from the license check, including the RemoteException thrown just below, is
    // logged and replaced by a new RemoteException that carries only the message.
    try {
				License.initialize();
				LicenseHolder licenseHolder = LicenseHolder.getInstance();
				// A call goes on only when a master license exists and includes the MEDIATRIX
				// function group.
				if (licenseHolder.getMasterLicense() == null || !licenseHolder.hasFunctionGroup("MEDIATRIX")) {
					throw new RemoteException("Not a valid license");
				}
		} catch(Throwable e) {
				Log.exceptionThrowable(e);
				RemoteException servletException = new RemoteException("Not a valid license");
				throw servletException;
		}
		// Here the context class loader is the one returned by getLoader, not the CatalinaLoader
		// instance itself.
		CatalinaLoader clazzLoader = CatalinaLoader.getInstance();

		if (clazzLoader != null)
			Thread.currentThread().setContextClassLoader(
					clazzLoader.getLoader());

		License.initialize();
		UnitDirectory unitDir = UnitDirectory.getInstance();

		try
		{
		unitDir.getUnitInfo().setMXUnitName(mxunitName);
		unitDir.getUnitInfo().setCxUnitName(cxunitName);

		// The tenant's unit is always the cx name. For mxunit A and cxunit A no master is set; for
		// mxunit A and cxunit B the master becomes the cx project name read from the unit info
		// just updated.
		Tenant tenant = new Tenant();
		tenant.setUnit( cxunitName );
		if(!mxunitName.equals(cxunitName)){
			String cxProjectName =UnitDirectory.getInstance().getUnitInfo().getCxProjectName();
			tenant.setMaster(cxProjectName);
		}

            ExecutionContextHolder.get().setTenant(tenant);
		}
		catch (UnitInitializationException e)
		{
			// A UnitInitializationException from any of the steps above is logged and rethrown as
			// a RemoteException with the original as cause.
			Log.exception(e);
			// Todo Was passiert wenn mir der ExecutionContext nicht gesetzt werden kann.
			throw new RemoteException("Forbidden - Do not hack",e);
		}

	}
	/**
	 * Only the tag match and keyword buffers are deserialized here; images arrive as plain arrays.
	 */
	public boolean storeMail(String mxunit, String user, String password,
			String cxunit, String projectname, String subprojectname,
			String bodytext, String customerId, int ref, String title,
			byte[] keywordBuffer, String[] imagename, byte[][] imagebytes,
			int type, byte[] tagMatchBuffer) throws RemoteException {

        setUnitInfo(mxunit, cxunit);
		if (!this.authentificateUser(mxunit, user, password)) {
			UnitDirectory.getInstance().removeUnitInfo();
			throw new RemoteException("User not authentificated");
		}

        Connection con = null;
		try {

			ByteArrayInputStream bais = new ByteArrayInputStream(tagMatchBuffer);
			ObjectInputStream ois = new ValidatingObjectInputStream(bais).accept(PARAMETER_CLASSES);
			TagMatch tagmatch = (TagMatch) ois.readObject();
			ois.close();
			bais.close();

			bais = new ByteArrayInputStream(keywordBuffer);
			ois = new ValidatingObjectInputStream(bais).accept(PARAMETER_CLASSES);
			Hashtable<String, String> keywords = (Hashtable<String, String>) ois
					.readObject();
			ois.close();
			bais.close();

            IServerContex serverContex = this.getService(mxunit);
			List<String> imagenameList = new ArrayList<String>();

			// A null name or byte array yields an empty list. Otherwise order is kept, so names
			// and bytes stay paired by index, and their lengths are not compared here.
			if (imagename != null) {
				for (String string : imagename) {
					imagenameList.add(string);
				}
			}
			List<byte[]> imagebytesList = new ArrayList<byte[]>();
			if (imagebytes != null) {
				for (byte[] bs : imagebytes) {
					imagebytesList.add(bs);
				}
			}

            con = this.getConnection(mxunit);
            boolean result = serverContex.storeMail(con, cxunit, projectname,
					subprojectname, bodytext, customerId, ref, title, keywords,
					imagenameList, imagebytesList, type, tagmatch);
			con.commit();
			return result;
		} catch (Exception e) {
			throw new RemoteException("Could not deserialize parameter", e);
		} finally {
			DbUtils.closeQuietly(con);
			UnitDirectory.getInstance().removeUnitInfo();
		}

	}

	/**
	 * The parameter order differs from the other operations: cxunit comes before password here.
	 */
	public byte[] loadFromException(String mxunit, String user,
			String cxunit, String password, int questionId) throws RemoteException {
		
		setUnitInfo(mxunit,cxunit);
		try {
			if (!this.authentificateUser(mxunit, user, password)) {
				throw new RemoteException("User not authentificated");
			}
			IServerContex serverContex = this.getService(mxunit);
			// The connection is taken inside the outer try, so the inner finally closes it and the
			// outer finally still clears the unit info.
			Connection con = this.getConnection(mxunit);
			try {
				CDocumentContainer<CDocument> loadFromException = serverContex
						.loadFromException(con, questionId);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(loadFromException);
				oos.close();
				// The bytes are read only after close, which flushes the object stream into the
				// buffer. A null result is written as a serialized null reference.
				return baos.toByteArray();
			} catch (Exception e) {
				// Service and serialization failures alike are wrapped here with the cause
				// attached.
				throw new RemoteException("Could not deserialize parameter", e);
			} finally {
				DbUtils.closeQuietly(con);
			}
		} finally {
			UnitDirectory.getInstance().removeUnitInfo();
		}

	}

	/**
	 * On a unit's first call the contex API is fetched and cached, and later calls reuse it. If
	 * the API returned null, nothing usable would be cached and the next call would fetch again.
	 */
	private IServerContex getService(String mxunit) throws RemoteException {
		Object service = unitMap.get(mxunit);
		if (service == null) {
			service = API.getServerAPI().getContexAPI();
			unitMap.put(mxunit, (IServerContex) service);
		}
		return (IServerContex) service;
	}

	/**
	 * The unit name is set before the pool lookup so that the pool is reached with this unit
	 * configured.
	 */
	private Connection getConnection(String mxunit) throws RemoteException {
	    Log.debug("ServerContexWebservice.getConnection("+mxunit+")");
        UnitInfo unitInfo =  UnitDirectory.getInstance().getUnitInfo();
        unitInfo.setUnitNameIgnoreException(mxunit);
        // Outside cloud mode, the unit is also set up from a configuration in the user.home
        // directory through Global.setUpMandant; in cloud mode this step is skipped.
        if(!BaseServlet.CLOUD_MODE){
        ErpsCfg erpsCfg = new ErpsCfg(new File(System
				.getProperty("user.home")).toString());
        UnitDirectory.getInstance().getUnitInfo().setUnitName(mxunit);
		Global.setUpMandant(mxunit, erpsCfg);
        }
        Log.debug("ServerContexWebservice.getConnection () unit has been configured.");

        IConnectionPool pool = DBConnectionPoolFactory.getPool();
		return pool.getCon();
	}

	private void releaseConnection(Connection con) {
		DBConnectionPoolFactory.getPool().releaseCon(con);
	}

	/**
	 * Also used on its own. It neither binds nor clears unit info, but getConnection sets the unit
	 * name.
	 */
	public boolean authentificateUser(String mxunit, String user,
			String password) throws RemoteException {
		// The check is skipped only when the property equals false in any letter case; if it is
		// unset or has any other value, authentication runs.
		if (!"false".equalsIgnoreCase(System.getProperty("de.zalronix.webservice.authentificate"))) {
			Connection con = this.getConnection(mxunit);
			try {
				// The supplied password is turned into a digest with Crypter, and that digest is
				// compared with the stored operator password.
				password = Crypter.getDigestString(password);
				Operator operator = API.getServerAPI().getOperatorAPI()
						.loadByLoginName(con, user);
				if (operator == null) {
					return false;
				}
				boolean active = operator.isActive();
				boolean pwOk = operator.getPassword().equals(password);
				// A pwValidDuration of 0 means the password never expires. Otherwise the expiry
				// time in milliseconds must still lie after the current time.
				boolean notExpired = operator.getPwValidDuration() == 0
						|| operator.getPwExpireDate() > System
								.currentTimeMillis();
				return active && pwOk && notExpired;
			} catch (SQLException e) {
				Log.exception(e);
				// A database failure is logged and counts as a rejected login rather than an
				// error.
				return false;
			} finally {
				DbUtils.closeQuietly(con);
			}
		} else {
			return true;
		}
	}
}
