/*
 * Synchronizes operator accounts in the database with users found by an LDAP search, driven by an
 * XML config file. main first locks projects and waits. It then loads all operators and sets aside
 * those with a role. It walks the search results, turns group memberships that match a regex into
 * profile names, creates unknown logins and rebuilds responsibilities and permissions whenever
 * profiles, name or email differ. Operators still left in allMitarbeiter afterwards are
 * deactivated, a change report is assembled through initEmail and writeChanged and mailed if
 * configured, and the finally block unlocks projects before closing the connection.
 */
package de.zalronix.mediatrix.modules.tools.batch;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.encoder.Crypter;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.ISyncADUsers;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Permission;
import de.zalronix.mediatrix.data.PermissionProfile;
import de.zalronix.mediatrix.data.Profile;
import de.zalronix.mediatrix.data.ResponsibilityPercent;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.HtmlEmailWithPrintWriter;
import de.zalronix.mediatrix.util.ResourceDataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.regexp.RE;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Ermittelt alle Benutzer aus dem Active Directory und erzeugt bzw. ändert
 * die entsprechenden Benutzer anhand ihrer Profile.
 * Systemaccounts (mit gesetzter Rolle) werden nicht geändert.
 */
public class SyncADUsers {
	
	/**
	 * args[0] is a directory prefix to which "ldapaccess.xml" is appended directly; args[1], if
	 * present, is the LDAP bind password, otherwise it is read from standard input.
	 */
	public static void main(final String[] args) {
		if (args.length == 0) {
			System.out.println(
				"Bitte als ersten Parameter Pfad zu der Konfigurationsdatei(ldapaccess.xml) eingeben ");
			return;
		}
		// Plain concatenation, so the prefix needs its trailing separator: "/etc/app/" yields
		// "/etc/app/ldapaccess.xml", but "/etc/app" yields "/etc/appldapaccess.xml".
		String pathToXml = args[0] + "ldapaccess.xml";
		
		if (!new File(pathToXml).exists()) {
			System.out.println(pathToXml + " nicht gefunden");
			return;
		}
		
	    Connection conn = null;
	    DirContext context = null;

		try {
			Log.message("SyncADUsers zum Abgleich der Benutzerdaten aus dem AD");
		    conn = DBConnectionPoolFactory.getPool().getCon();
		    
		    // Locking happens before any operator data is read; once conn is set, the finally
		    // block releases the lock even when later steps throw.
		    projekteSperren(conn);
		    
		    // allMitarbeiter doubles as the deactivation list: entries are removed when they are
		    // technical accounts or when the directory lists them with at least one matching
		    // profile, and whatever remains is deactivated after the search loop.
		    final List<Operator> allMitarbeiter = API.getServerAPI().getOperatorAPI().getAllOperators(conn);
		    
		    // Both tables are keyed by the lower-cased login so they match the lower-cased
		    // principal taken from the directory.
		    final Hashtable mitarbeiter = new Hashtable();
		    
		    final Hashtable techMitarbeiter = new Hashtable();
		    
		    Iterator it = allMitarbeiter.iterator();
		    while (it.hasNext()) {
		    	final Operator mit = (Operator)it.next();
		    	// A non-blank role marks a technical account; removing it from allMitarbeiter
		    	// keeps it out of both the update and the final deactivation.
		    	if (mit.getRole() != null && mit.getRole().trim().length() > 0) {
		    		Log.message("Technischer System-Account: " + mit.getLogin() + " / " + mit.getRole());
		    		// Operator, die eine Rolle gesetzt haben, werden nicht geändert, und tauchen in den weiteren 
		    		// Vergleichen nicht auf!
		    		techMitarbeiter.put(mit.getLogin().toLowerCase(), mit);
		    		// Removal goes through the iterator so the ongoing iteration over
		    		// allMitarbeiter stays valid.
		    		it.remove();
		    		continue;
		    	}

		    	mitarbeiter.put(mit.getLogin().toLowerCase(), mit);
		    }
		    
		    String pwd = "";
		    if (args.length > 1) 
		    {
		        pwd = args[1];
		    } else {
			    System.out.print("Password: ");
			    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			    try
			    {
				    // A read failure is only logged; the bind is still attempted with whatever pwd
				    // holds.
				    pwd = in.readLine();
			    }
			    catch (IOException ioe)
			    {
			    	Log.exception(ioe);
			    }
		    }
		    
	        Element root = null;
	        root = createConfigElement(pathToXml);

			// The "bean" element names an ISyncADUsers implementation; if its class is not found,
			// instance stays null and every hook call below is skipped. The first fillNewOperator
			// call passes nulls, so implementations must accept them.
			ISyncADUsers instance = null;
			try {
				instance = (ISyncADUsers) java.beans.Beans.instantiate(
						SyncADUsers.class.getClassLoader(), root.getChildText("bean"));
			} catch (final ClassNotFoundException e) {
				System.out.println("Bean nicht gefunden");
			}
			if (instance != null) {
				instance.fillNewOperator(null, null);
			}
		    
		    final HtmlEmailWithPrintWriter notification = new HtmlEmailWithPrintWriter();
		    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	        // Sender, recipients and subject are only set when a notification element exists; the
	        // report body is written regardless but sent only under the same condition at the end.
	        if (root.getChild("notification") != null) {
	            Element notify = root.getChild("notification");
	            notification.setFrom(root.getChild("notification").getAttributeValue("from"));
	            it = notify.getChildren("to").iterator();
	            while (it.hasNext()) {
	                Element el = (Element)it.next();
	                notification.addTo(el.getText());
	            }
	            initEmail(notification, "Active-Directory-Synchronisierung " + df.format(new Date())); 
	        }
	        
	        int cnt = 0;

			// A NamingException from the bind, for instance a rejected password, skips the whole
			// sync and goes to the NamingException handler, while finally still runs.
			context = createLDAPContext(root, pwd);

			// groupsearch must be a regex with one capture group; group 1 of each matching
			// membership value becomes a profile name, e.g. pattern "CN=MX_([^,]+)," on
			// "CN=MX_Support,OU=Groups" yields "Support".
			RE rPre = new RE(root.getChild("groupsearch").getText());

		    int i = 0;
			NamingEnumeration<SearchResult> list = null;
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// Subtree search from searchbase with searchgroup as the filter; no attribute list is
			// set, so all attributes of each entry are returned.
			list = context.search(root.getChild("searchbase").getText(), root.getChild("searchgroup").getText(), controls);
			
			final PrintWriter pw = notification.getHtmlPrinter();
			final PrintWriter pwp = notification.getTextPrinter();
			pw.println("<tr><td colspan=\"3\">&nbsp;</td></tr>");
            pw.println("<tr><td valign=\"center\" height=\"18\" colspan=\"3\" ");
            pw.println("style=\"border-bottom: 4px solid #0000ff; font-size: 12px;\">");
            pw.println("Ge&auml;nderte Mitarbeiter</td></tr>");
            pwp.println("Geänderte Mitarbeiter:");
			// Because ++i is evaluated before the comparison, at most 49,999 entries are
			// processed.
			while (list.hasMore() && ++i < 50000) {
				SearchResult entry = list.next();
				// Any exception while handling one entry, such as a missing cn attribute, is
				// caught at the end of the loop body so the remaining entries are still processed.
				try {
					Vector prof = new Vector();
					Log.message("Entry: " + entry.getName());
					Attributes att = entry.getAttributes();
					Attribute cn = att.get(root.getChildText("cnatt"));
					String userName = cn.get().toString();
					Attribute principal = att.get(root.getChildText("usernameatt"));
					if (principal == null) {
						Log.message("Attribut " + root.getChildText("usernameatt") + " nicht lesbar / vorhanden.");
						continue;
					}
					// The principal is lower-cased and cut at "@", so "J.Doe@Domain" becomes login
					// "j.doe", matching the keys of mitarbeiter.
					String loginName = principal.get().toString().toLowerCase();
					Log.message("Principal: " + loginName.toLowerCase());
					if (loginName.indexOf("@") != -1) {
						loginName = loginName.substring(0, loginName.indexOf("@"));
					}
					Attribute mail = att.get(root.getChildText("mailatt"));
					Log.message(i + ": " + cn + " " + ((principal != null) ? principal.get() : ""));
					// Default email is the lower-cased principal with spaces turned into dots; it
					// is replaced by the mail attribute whenever that attribute exists.
					String email = ((String)principal.get()).toLowerCase().replace(' ', '.');
					if (mail != null) {
						email = ((String)mail.get()).toLowerCase();
					}
					Attribute member = att.get(root.getChildText("memberatt"));
					Vector profiles = new Vector();
					// member is null for entries without the membership attribute; the loop then
					// runs zero times and profiles stays empty.
					for (int ix = 0; member != null && ix < member.size(); ix++) {
						String group = (String)member.get(ix);
						if (rPre.match(group)) {
							Log.message("  Profil: " + rPre.getParen(1));
							profiles.add(rPre.getParen(1));
						}
					}
					
					final Operator agent = (Operator)mitarbeiter.get(loginName);
					final Operator tagent = (Operator)techMitarbeiter.get(loginName);
					// Logins that have a role entry in the database are skipped even though the
					// directory lists them.
					if (tagent != null) {
						Log.message("Mitarbeiterdaten aus AD nicht übernommen, da Rollen-Eintrag besteht.");
						continue;
					}
					
					Operator mitarbeiter2 = null;
					if (agent == null) {
						// OK, jetzt dürfen wir den Benutzer anlegen...
						boolean autologin = "true".equals(root.getChildText("autologin"));
						// The overflow flag is set when the extracted profile names contain the
						// text of tech-account-group, whose password attribute becomes the default
						// password; the element is read for every new user, so it must be present.
						mitarbeiter2 = createMediatrixUser(conn, loginName, userName, email,
								profiles.contains(root.getChildText("tech-account-group")),
								root.getChild("tech-account-group").getAttributeValue("password"), autologin);
						if (instance != null) {
							instance.fillNewOperator(att, mitarbeiter2);
						}
						// Endgueltig speichern...
						API.getServerAPI().getOperatorAPI().store(conn, mitarbeiter2);
						
					} else {
						// OK, wir haben einen Agenten
						// Wird der Mitarbeiter überhaupt nicht mehr genutzt, ist es OK, da 
						// Operator sowieso deaktiviert werden nachher...
						if (profiles.size() > 0) {
							allMitarbeiter.remove(agent);
						}
						mitarbeiter2 = agent;
						mitarbeiter2.setEmail(email);
					}
					
					// Stored profile IDs whose profile name is absent from profiles are dropped,
					// matched ones go into prof and are removed from profiles, leaving only names
					// still to add. Example: stored {A,B}, directory {B,C} gives A dropped, B
					// kept, profiles left as {C}.
					Collection<Integer> pids = mitarbeiter2.getProfileIDs();
					Iterator pi = pids.iterator();
					boolean changed = false;
					while (pi.hasNext()) {
						Integer pid = (Integer)pi.next();
						Profile profil = API.getServerAPI().getProfileAPI().load(conn, pid);
						if (!profiles.contains(profil.getName())) {
							pi.remove();
							changed = true;
						} else {
							mitarbeiter2.setActive(true);
							prof.add(profil);
							profiles.remove(profil.getName());
						}
					}
					pi = profiles.iterator();
					while (pi.hasNext()) {
						String profilename = (String)pi.next();
						// Each remaining name is looked up and only the first result is used;
						// names without a matching profile are ignored without a log entry.
						List<Profile> ergebnis = API.getServerAPI().getProfileAPI().findProfile(conn, profilename, "");
						if (ergebnis.size() > 0) {
							Profile profil = ergebnis.get(0);
							pids.add(new Integer(profil.getId()));
							mitarbeiter2.setActive(true);
							prof.add(profil);
							changed = true;
						}
					}
					boolean nameChange = false, emailChange = false;
					if (!userName.equals(mitarbeiter2.getName())) {
						changed = true;
						nameChange = true;
						Log.message("Name geändert von " + mitarbeiter2.getName() + " zu " + userName);
						mitarbeiter2.setName(userName);
					}
					if (!email.equals(mitarbeiter2.getEmail())) {
						changed = true;
						emailChange = true;
						Log.message("Email geändert von " + mitarbeiter2.getEmail() + " zu " + email);
						mitarbeiter2.setEmail(email);
					}
					// Only on a change are responsibilities, percentages and permissions rebuilt
					// from the profiles in prof; the operator is then active exactly when prof is
					// non-empty.
					if (changed) {
						PermissionProfile rechte = new PermissionProfile();
						Vector zustaendig = new Vector();
						pi = prof.iterator();
						if (prof.size() > 0) {
							mitarbeiter2.setActive(true);
						} else {
							mitarbeiter2.setActive(false);
							Log.message("Agent hat keine Profile und wurde deaktiviert.");
						}
						// zustProz keeps one ResponsibilityPercent per subproject ID, choosing the
						// highest percent across profiles, with the later profile winning a tie
						// because of <=. Example: profile A gives subproject 7 at 40, profile B
						// gives it 60, so 60 is kept.
						Hashtable zustProz = new Hashtable();
						while (pi.hasNext()) {
							Profile profil = (Profile)pi.next();
							API.getServerAPI().getProfileAPI().loadResponsibilities(conn, profil);
							API.getServerAPI().getProfileAPI().loadResponsibilitiesPercent(conn, profil);
							Iterator piz = profil.getResponsibilityPercent().iterator();
							while (piz.hasNext()) {
								try {
									ResponsibilityPercent zp = (ResponsibilityPercent)piz.next();
									Object o = zustProz.get(new Integer(zp.getSubprojectId())); 
									if (o instanceof ResponsibilityPercent) {
										ResponsibilityPercent x = (ResponsibilityPercent)o;
										if (x == null || x.getPercent() <= zp.getPercent()) {
											zustProz.put(new Integer(zp.getSubprojectId()), zp);
										}
									} else if (o == null) {
										zustProz.put(new Integer(zp.getSubprojectId()), zp);
									} else {
										Log.message("Object is a: " + o.getClass().getName());
									}
								} catch (final Exception e) {
									Log.exception(e);
								}
							}
							// zustaendig deduplicates subprojects across profiles by equals, so
							// addResponsibility is called once per subproject.
							Iterator zi = profil.getResponsibilities().iterator();
							while (zi.hasNext()) {
								Subproject tp = (Subproject)zi.next();
								if (!zustaendig.contains(tp)) {
									zustaendig.add(tp);
									mitarbeiter2.addResponsibility(tp);
								}
							}
							// Permissions of all profiles are merged into one freshly created
							// PermissionProfile; earlier permissions of the operator are not
							// carried over.
							PermissionProfile profilrechte = profil.getPermission();
							Iterator ri = profilrechte.getAllPermissions().iterator();
							while (ri.hasNext()) {
								Permission recht = (Permission)ri.next();
								rechte.add(recht);
							}
							
						}
						Vector zpv = new Vector(zustProz.values());
						mitarbeiter2.setResponsibilityPercent(zpv);
						API.getServerAPI().getOperatorAPI().storeResponsibilities(conn, mitarbeiter2);
						mitarbeiter2.setPermissionProfile(rechte);
						mitarbeiter2.setProfileIDs(pids);
						API.getServerAPI().getOperatorAPI().storePermission(conn, mitarbeiter2);
						API.getServerAPI().getOperatorAPI().storeProfileIDs(conn, mitarbeiter2);
						
						// cnt numbers the report rows across both sections, so bg keeps
						// alternating row colors without restarting.
						cnt++;
						writeChanged(cnt, notification, mitarbeiter2, nameChange, emailChange);
					}
					else {
						
						// Without changes, only the active flag is derived from whether any
						// profile IDs remain.
						if (mitarbeiter2.getProfileIDs().isEmpty()) {
							mitarbeiter2.setActive(false);
						}
						else {
							mitarbeiter2.setActive(true);
						}
					}
					
					// The hook runs for every processed entry, new or existing, before the final
					// store, so whatever it sets on the operator is persisted.
					if (instance != null) {
						instance.updateOperaor(att, mitarbeiter2);
					}
					API.getServerAPI().getOperatorAPI().store(conn, mitarbeiter2);
				}
				catch (final Exception ex)
				{
					Log.message("Hatte keine Attribute: " + entry.getName());
					Log.exception(ex);
				}
			}
		    
			list.close();
			pw.println("<tr><td colspan=\"3\">&nbsp;</td></tr>");
            pw.println("<tr><td valign=\"center\" height=\"18\" colspan=\"3\" ");
            pw.println("style=\"border-bottom: 4px solid #0000ff; font-size: 12px;\">");
            pw.println("Deaktivierte Mitarbeiter</td></tr>");
            pwp.println("Deaktivierte Mitarbeiter:");
		    // Alle Mitarbeiter, die nicht im AD gefunden wurden oder keine Profile haben, werden deaktiviert...
		    it = allMitarbeiter.iterator();
		    // Every operator still in the list is deactivated, stored and reported, which covers
		    // those not returned by the search and those returned without matching profiles.
		    while (it.hasNext()) {
		    	Operator mit = (Operator)it.next();
		    	mit.setActive(false);
		    	API.getServerAPI().getOperatorAPI().store(conn, mit);
		    	cnt++;
		    	writeChanged(cnt, notification, mit, false, false);
		    	Log.message("Wird deaktiviert: " + mit.getName());
		    }
		    
	        if (root.getChild("notification") != null) {
	            // The smtpserver attribute sets the mail host; without a notification element
	            // nothing is sent.
	            notification.setHostName(root.getChild("notification").getAttributeValue("smtpserver"));
	            notification.buildMimeMessage();
	            notification.sendMimeMessage();
	        }
		} catch (final NamingException ne) {
		    // Bind and search failures end up here and only their message is logged.
		    Log.message("Program finished with NamingException: " + ne.getMessage());
		} catch (final Exception e) {
		    Log.exception(e);
		} finally {
		    // The directory context is closed first; the inner finally then closes the connection
		    // even if releasing the projects throws.
		    if (context != null) {
		        try {
		            context.close();
		        } catch (final NamingException e) {
		            Log.exception(e);
		        }
		    }
		    try {
			    if (conn != null) {
			        try {
			            projekteFreigeben(conn);
			        } finally {
			            conn.close();
			        }
			    }
		    } catch (final SQLException e) {
		    	Log.exception(e);
		    }
		}
	}
	
    /**
     * First updates responsibilities stored with percent -1 using percent values read from the
     * responsibility rows of the operator's profiles, then releases the projects locked by
     * projekteSperren. Errors in the first step are only logged, so the release still runs.
     */
    private static void projekteFreigeben(Connection conn) throws SQLException {
        // Zustaendigkeiten mit Prozent -1 erhalten die Prozentwerte aus den Profilen
        Statement updst = null;
        Statement mitarbst = null;
        ResultSet rs = null;
        
        try {
            // Statements initialisieren
            mitarbst = conn.createStatement();
            
            rs = mitarbst.executeQuery("select distinct mitarbeiter_profil.mitarbeiterid, zust.teilprojektid, zust.prozent from zustaendigkeit,mitarbeiter_profil, zustaendigkeit zust where  zust.mitarbeiterid = mitarbeiter_profil.profilid and mitarbeiter_profil.mitarbeiterid = zustaendigkeit.mitarbeiterid and zustaendigkeit.prozent = -1");
            while (rs.next()) {
                int mitid = rs.getInt(1);
                int teilprojektid = rs.getInt(2);
                int prozent = rs.getInt(3);
                // A new Statement is created and closed for every row; the finally block closes
                // the last one once more.
                updst = conn.createStatement();
                updst.executeUpdate("update zustaendigkeit set prozent = " + prozent + " where mitarbeiterid = " + mitid + " and teilprojektid = " + teilprojektid);
                updst.close();
            }
        } catch (Exception e) {
            Log.exception(e);
        } finally {
            if (rs != null) rs.close();
            if (updst != null) updst.close();
            if (mitarbst != null) mitarbst.close();
        }
        
        // Only projects carrying the marker value written by projekteSperren are released, so
        // locks with other gesperrtvon values stay untouched.
        PreparedStatement ps = conn.prepareStatement("UPDATE projekt SET gesperrtvon = 0, gesperrtam = 0 WHERE gesperrtvon = 3");
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Marks every unlocked project (gesperrtvon = 0) with the marker 3 and the current time in
     * milliseconds, then sleeps 60 seconds, which the log message ties to letting email-fetch
     * threads finish. An interrupt ends the wait early without error.
     */
    private static void projekteSperren(final Connection conn) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("UPDATE projekt SET gesperrtvon = 3, gesperrtam = ? WHERE gesperrtvon = 0");
        ps.setLong(1, System.currentTimeMillis());
        ps.executeUpdate();
        ps.close();
        Log.message("Warte 60s bis alle Email-Abruf-Threads beendet sind.");
        try {
			Thread.sleep(60000);
		} catch (InterruptedException ignore) {
			// ignorieren
		}
    }

	/**
	 * Appends one three-column HTML row with login, name and email, in gray when the operator is
	 * inactive and with name or email in bold when flagged as changed; the plain-text part
	 * receives only the section headings, not these rows.
	 */
	private static void writeChanged(final int idx, HtmlEmailWithPrintWriter email, final Operator agent, boolean nameChange, boolean emailChange) {
		final PrintWriter pw = email.getHtmlPrinter();
		try {
			pw.print("<tr>");
	        pw.print("<td width='100' style='" + bg(idx) + " color:" + ((agent.isActive()) ? "#000000;" : "#aaaaaa;") + "'><code>");
	        pw.print(agent.getLogin());
	        pw.println("</code></td>");
	        pw.print("<td width='200' style='" + bg(idx) + " color:" + ((agent.isActive()) ? "#000000;" : "#aaaaaa;") + "'>");
	        if (nameChange )
	            pw.print("<b>");
	        pw.print(agent.getName());
	        if (nameChange)
	            pw.print("</b>");
	        pw.println("</td>");
	        pw.print("<td width='200' style='" + bg(idx) + " color:" + ((agent.isActive()) ? "#000000;" : "#aaaaaa;") + "'><code>");
	        if (emailChange)
	            pw.print("<b>");
	        pw.print(agent.getEmail());
	        if (emailChange)
	            pw.print("</b>");
	        pw.println("</code></td>");
	        
	        pw.println("</tr>");
		} catch (Exception e) {
			// Fehler beim Mailing werden ignoriert
		}
	}
	
	private static String bg(final int idx) {
		// Even idx gives white, odd gives gray; since cnt is incremented before the first call,
		// the first row is gray.
		return ((idx % 2 == 0)? "background-color: #ffffff;" : "background-color: #bbbbbb;");
	}

	protected static Element createConfigElement(final String pathString)
			throws JDOMException, IOException {
		// main reads baseurl, principal, searchbase, searchgroup, groupsearch, the attribute-name
		// elements, bean, autologin, tech-account-group and notification from this root element.
		Document doc = new SAXBuilder().build(new File(pathString));
		return doc.getRootElement();
	}

	/**
	 * New operators start inactive with routing on; main activates them only when profiles match.
	 * Overflow accounts get the digest of the configured password and autologin 0, all others a
	 * random password and autologin 1 only when configured.
	 */
	protected static Operator createMediatrixUser(final Connection conn, final String loginName,
			final String cn, final String mail, boolean ueberlauf, final String defaultpass, final boolean autologin) throws SQLException {
		Operator mitarbeiter;
		mitarbeiter = new Operator();
		mitarbeiter.setActive(false);
		mitarbeiter.setEmail(mail);
		mitarbeiter.setLogin(loginName);
		mitarbeiter.setName(cn);
		mitarbeiter.setRouting(true);
		if (ueberlauf) {
			mitarbeiter.setPassword(Crypter.getDigestString(defaultpass));
			// Ueberlauf-Accounts erhalten kein AutoLogin
			mitarbeiter.setAutologin(0);
			Log.message("Ueberlauf-Mitarbeiter " + mail + " angelegt");
		} else {
			// Ansonsten ein zufaelliges Passwort!
			mitarbeiter.setPassword(Long.toHexString(new SecureRandom().nextLong()));
			// Reguläre Mitarbeiter erhalten AutoLogin, falls konfiguriert
			mitarbeiter.setAutologin(autologin ? 1 : 0);
			Log.message("Mitarbeiter " + mail + " angelegt");
		}
		return mitarbeiter;
	}

	private static DirContext createLDAPContext(Element root, String pwd)
			throws NamingException {
		// Simple bind through the JNDI LDAP provider, with baseurl as provider URL, the principal
		// element as bind name and pwd as credentials.
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL,
				root.getChild("baseurl").getText());
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, root.getChild("principal").getText());
		env.put(Context.SECURITY_CREDENTIALS, pwd);
		
		return new InitialDirContext(env);
	}

    private static void initEmail(final HtmlEmailWithPrintWriter email, final String subject) {
        // Writes the subject and an HTML header with the icon embedded and referenced by its
        // content ID; any failure, such as a missing icon resource, is only logged and the mail
        // goes out without that header.
        try {
            email.setSubject(subject);
            email.getHtmlPrinter().println("<html><body style=\"font-family: Arial; font-size: 10px;\">");
            email.getHtmlPrinter().println("<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\" width=\"800\" style=\"font-family: Arial; font-size: 10px;\">");
            email.getHtmlPrinter().println("<tr><td style=\"background-color: #d4dff3;\" colspan=\"2\">");
            ResourceDataSource resourceDataSource = new ResourceDataSource("/icon/icon.png", "image/png");
            email.getHtmlPrinter().println("<img src=cid:" + email.embed(resourceDataSource, resourceDataSource.getName()) + "></td>");
            email.getHtmlPrinter().println("<td colspan=\"3\" style=\"background-color: #d4dff3; font-size: 14px;\"><b>" + subject + "</b></td></tr>");
            email.getHtmlPrinter().println("<tr><td colspan=\"5\">&nbsp;</td></tr>");
            email.getTextPrinter().println(subject + "\n\n");
        } catch (Exception e) {
            Log.exception(e);
        }
    }
}
