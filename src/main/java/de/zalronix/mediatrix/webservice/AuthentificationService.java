package de.zalronix.mediatrix.webservice;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.encoder.Base64;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.LoginObject;
import de.zalronix.mediatrix.data.LoginPermission;
import de.zalronix.mediatrix.data.Nonce;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.security.CipherGenerator;
import de.zalronix.mediatrix.util.security.DigitalSigner;
import de.zalronix.utils.Serializer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Servlet implementation class AuthentificationService
 */
public class AuthentificationService extends HttpServlet {
	private static final long serialVersionUID = 466490840721548690L;

	private static final String indexSite = "index.jsp";
	private static final String loginSite = "login.jsp";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Log.message("Incomming session: " + request.getSession().getId());

		String requestedUri = request.getServletPath();

		if (requestedUri.startsWith("/logout")) {
			handleLogoutRequest(request, response);

		} else {
			handleLoginRequest(request, response);
		}
	}

	/**
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void handleLogoutRequest(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		Log.message("Logout session: " + request.getSession().getId());
		String sessionId = request.getSession().getId();
		// Invalidate the session
		request.getSession().invalidate();
		Log.debug("Logout session: " + sessionId + " - done.");
		// go back to the index page
		response.sendRedirect(indexSite);
	}

	/**
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void handleLoginRequest(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		Log.message("Login session: " + request.getSession().getId());
		// Get username and password
		String userName = request.getParameter("login-name");
		String pass = request.getParameter("login-pass");
		if (!validate(userName, pass)) {
			Log.message("Login failed: " + request.getSession().getId() + "user: "
					+ request.getParameter("login-name"));
			sendRedirectLoginFailedPage(request, response);
			return;
		}

		IConnectionPool pool = DBConnectionPoolFactory.getPool();
		Connection con = pool.getCon();
		try {
			// request a nonce
			Nonce nonce = API.getServerAPI().getLoginAPI().getSecretKey(con);
			
			// the password arrives as Base64 of a hex string; re-encode the raw bytes as Base64
			byte[] decode = Base64.decode(pass.getBytes());
			byte[] decodeHex = Hex.decodeHex(new String(decode).toCharArray());
			byte[] encode = Base64.encode(decodeHex);
			pass = new String(encode);
			
			// prepare login package
			LoginObject loginObject = prepareLoginObject(userName, pass, false, nonce);

			loginObject.setClientIpAddress(request.getRemoteAddr());
			loginObject.setAuthenticationType(LoginObject.AuthentificationType.CRA);
			LoginPermission loginPermission = API.getServerAPI().getLoginAPI()
					.checkLogin(con, loginObject);

			if (loginPermission.isLoginDenied()) {
				// login failed
				// save information in session for access by jsp's
				request.getSession().setAttribute("authoritzed", 0);
				request.getSession().setAttribute("deniedTime",
						loginPermission.getDeniedTime());

				Log.message("login denied: \"" + userName + "\" for "
						+ loginPermission.getDeniedTime() + " seconds");

				request.getSession().getAttribute("deniedTime");
				showDeniedLoginSite(request, response);
			} else {
				// login succeeded
				// get the full operator data
				Operator operator = API.getServerAPI().getOperatorAPI()
						.loadByLoginName(con, userName);

				if (operator.isAdmin()) {
					// give the user to the attributes for jsp's or
					// servlets to access them
					request.getSession().invalidate();
					request.getSession();

					request.getSession().setAttribute("authoritzed", 1);
					request.getSession().setAttribute("operator", operator);

					Log.message("Login session: " + request.getSession().getId() + " - succeeded");
					// forward to the index page
					sendRedirectToIndexSite(request, response);
				} else {
					sendRedirectLoginFailedPage(request, response);
				}
			}
		} catch (Exception e) {
			Log.exception(e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} finally {
			pool.releaseCon(con);
		}

	}

	/**
	 * prepares a loginObject depending on the nonce that is send from the server.
	 *
	 * @param login Login name
	 * @param password Password
	 * @param autologin Flag as for wether the autologin should be used.
	 * @param nonce a valid Nonce-object
	 * @return a fully prepared LoginObject so that every parameter is in place
	 * (encrypted with generated keys)
	 */
	private LoginObject prepareLoginObject(String login, String password,
			boolean autologin, Nonce nonce) {

		// generate the secret key from nonce and password
		SecretKey secret = CipherGenerator.generate(nonce.getPsk(), password,
				nonce.getUuid());

		// Construct login object
		LoginObject loginObject = new LoginObject(nonce.getUuid(), nonce.getPsk());
		loginObject.setLogin(login);
		loginObject.setAutoLogin(autologin);

		// the client's key pair
		KeyPair keyStore = ClientKeyStore.keyPair;

		// Encrypt the serialized public key with the secret key..
		PublicKey publicKey = keyStore.getPublic();
		try {
			byte[] serializeBinary = Serializer.serializeBinary(publicKey);
			CipherGenerator.EncryptionResult encrytedResult = CipherGenerator
					.encrypt(secret, serializeBinary);
			loginObject.setEncrytedResult(encrytedResult);

			// sign the serialized public key using the private key..
			Signature signer = DigitalSigner.getSigner();
			PrivateKey privateKey = keyStore.getPrivate();
			signer.initSign(privateKey);
			signer.update(serializeBinary);

			// generate digital signature from the message
			byte[] sign = signer.sign();
			loginObject.setAnotherSecret(sign);

			return loginObject;
		} catch (Exception e) {
			throw new SecurityException(e);
		}
	}

	private URL reconstructURL(HttpServletRequest request) throws MalformedURLException {
		return new URL(request.getScheme(), request.getLocalName(),
				request.getLocalPort(),
				request.getContextPath() + "/" + loginSite + "?language=" + request.getParameter("language"));
	}

	private Map<String, String> arrayToStringMap(Cookie[] cookies) {
		Map<String, String> map = new HashMap<String, String>();
		// the request has no cookies at all
		if (cookies == null) {
			return map;
		}
		for (Cookie cookie : cookies) {
			map.put(cookie.getName(), cookie.getValue());
		}
		return map;
	}

	private void showDeniedLoginSite(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		URL reconstructedURL = reconstructURL(request);
		Map<String, String> cookieMap = arrayToStringMap(request.getCookies());
		Document doc = Jsoup.connect(reconstructedURL.toString()).cookies(cookieMap).post();
		doc.getElementById("login-name").addClass("form-error");
		doc.getElementById("form-error-message").removeAttr("style");
		doc.getElementById("progressbar").removeAttr("style");
		doc.getElementById("submitButton").attr("style", "display: none;");

		response.getWriter().append(doc.html());
	}

	/**
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void sendRedirectToIndexSite(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String site = indexSite + "?language=" + request.getParameter("language");
		response.sendRedirect(site);
	}

	/**
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void sendRedirectLoginFailedPage(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		response.sendRedirect(loginSite + "?language=" + request.getParameter("language"));
	}

	/**
	 * Checks that user name and password are present and not blank.
	 * @param userName
	 * @param pw
	 * @return
	 */
	private boolean validate(String userName, String pw) {
		if ((userName == null || pw == null) || (userName.trim().isEmpty() || pw.trim().isEmpty())) {
			return false;
		}

		return true;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}
}
