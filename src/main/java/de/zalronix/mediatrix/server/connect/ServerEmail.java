/*
 * Reads and writes email records and their attachments over a caller-supplied JDBC connection,
 * using SQL texts loaded once per instance from the class's properties. The load variants query
 * the email row by its id and fill the object through createEmail from the superclass. They then
 * attach metadata entries through loadMetaInformation and attachment objects through
 * loadAttachments. store writes the row first, either updating it or inserting it under a
 * sequencer id or an archive id, and that fixes the email id that storeAttachments later stamps on
 * each attachment. Metadata entries and attachment rows are written through the server API
 * obtained from API.getServerAPI().
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.essentials.rfc2822.EmailUtils;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.server.ISEmail;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.antlr.runtime.RecognitionException;
import org.apache.commons.dbutils.DbUtils;

/**
 * Implementierung der {@link ISEmail} Schnittstelle.
 */
public class ServerEmail extends ServerCommon implements ISEmail {

	/**
	 * SQL texts read from the class's properties in the constructor; every statement built below
	 * uses them via toString(), so their placeholder order must match the setInt/setString indexes
	 * used here.
	 */
	private MXString sloadEmail;
	private MXString sinsertEmail;
	private MXString supdateEmail;
	private MXString sselectAttachment;
	private MXString sdeleteAttachment;
	private MXString sdeleteEmailAttachment;
	private MXString sdeleteEmail;
	private MXString sdeleteAttachmentPermission;

	/**
	 * If loading the properties fails, the exception is only logged and the SQL fields stay null;
	 * a later toString() on them then throws a NullPointerException, which the load and delete
	 * methods catch as a generic exception and turn into a null or false result.
	 */
	public ServerEmail() {
		try {
			MXProperties p = MXProperties.loadForClass(ServerEmail.class);
			sloadEmail = p.get("loadEmail");
			sinsertEmail = p.get("insertEmail");
			supdateEmail = p.get("updateEmail");
			sselectAttachment = p.get("selectAttachment");
			sdeleteAttachment = p.get("deleteAttachment");
			sdeleteEmailAttachment = p.get("deleteEmailAttachment");
			sdeleteEmail = p.get("deleteEmail");
			sdeleteAttachmentPermission = p.get("deleteAttachmentPerm");
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
	}

	/**
	 * Fills the given Question in place from its email row. A false result from
	 * loadMetaInformation yields null, as does a false result from loadAttachments. SQLExceptions
	 * are rethrown unchanged, while any other exception is logged and turned into null.
	 */
	@Override
	public Email load(Connection con, Question email, boolean full) throws SQLException {
		try {
			PreparedStatement st = null;
			ResultSet rs = null;
			try {
				st = con.prepareStatement(sloadEmail.toString());
				st.setInt(1, email.getEmailId());
				rs = st.executeQuery();
				// When no row matches the id, nothing is filled and metadata is skipped, but
				// attachments are still loaded and the same object is returned.
				if (rs.next()) {
					this.createEmail(con, email, rs);
					// MetaInformation laden
					if (!this.loadMetaInformation(con, email)) {
						return null;
					}
				}
			} finally {
				DbUtils.closeQuietly(rs);
				DbUtils.closeQuietly(st);
			}
			// Anhänge laden
			if (this.loadAttachments(con, email, full)) {
				return email;
			} else {
				return null;
			}
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex);
			return null;
		}
	}

	/**
	 * Same flow as the Question overload, but the boolean from loadMetaInformation is not
	 * consulted. Only a failed attachment load produces null here.
	 */
	public Email load(Connection con, Answer email, boolean full) throws SQLException {
		try {
			PreparedStatement st = null;
			ResultSet rs = null;
			try {
				st = con.prepareStatement(sloadEmail.toString());
				st.setInt(1, email.getEmailId());
				rs = st.executeQuery();
				if (rs.next()) {
					this.createEmail(con, email, rs);
					// MetaInformation laden
					this.loadMetaInformation(con, email);
				}
			} finally {
				// Plain close() is used here instead of DbUtils.closeQuietly, so an SQLException
				// raised while closing propagates to the caller.
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			}
			// Anhänge laden
			if (this.loadAttachments(con, email, full)) {
				return email;
			} else {
				return null;
			}
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex);
			return null;
		}
	}

	/**
	 * Fills a fresh Email from the row only, without metadata or attachments.
	 */
	public Email loadEmailShort(Connection con, int emailid) throws SQLException {
		try {
			Email email = new Email();
			PreparedStatement st = null;
			ResultSet rs = null;
			try {
				st = con.prepareStatement(sloadEmail.toString());
				st.setInt(1, emailid);
				rs = st.executeQuery();
				if (rs.next()) {
					this.createEmail(con, email, rs);
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			}
			// When no row matches, the freshly constructed, unfilled Email is returned rather than
			// null.
			return email;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex);
			return null;
		}
	}

	/**
	 * Builds on loadEmailShort and then adds metadata and attachments.
	 */
	@Override
	public Email loadEmail(Connection con, int id, boolean full) throws SQLException {
		try {
			// The boolean results of loadMetaInformation and loadAttachments are not checked, so
			// the email is returned even if one of them reported failure; null comes back only on
			// a non-SQL exception.
			Email email = loadEmailShort(con, id);
			// MetaInformation  laden
			this.loadMetaInformation(con, email);
			// Anhänge laden
			this.loadAttachments(con, email, full);
			return email;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex);
			return null;
		}
	}

	/**
	 * Konvertiert eine Email-Adresse, indem sie bei IDN decodiert wird.
	 *
	 * @param emailStr Emailadresse
	 * @param email Email Objekt
	 * @return codierte Emailadresse
	 */
	protected String convertEMailAddress(String emailStr, IEmail email) {

		// Only a Question whose global status equals "Entwurf", compared case-insensitively,
		// counts as a draft; an Answer or any other IEmail is never treated as one.
		boolean isDraft = false;
		if (email instanceof Question) {
			Question question = (Question) email;
			isDraft = question.getGlobalStatus().equalsIgnoreCase("Entwurf");
		}

		if (!isDraft) {
			try {
				// Non-draft addresses are converted from Punycode to UTF-8; on a
				// RecognitionException the error is logged and the string continues unchanged.
				emailStr = EmailUtils.toUTF8FromPunyCode(emailStr, true);
			} catch (RecognitionException e) {
				Log.exception(e);
			}
		}

		// UTFCodec.encode is applied to drafts and non-drafts alike, so every address leaves this
		// method encoded.
		emailStr = UTFCodec.encode(emailStr);
		return emailStr;
	}

	/**
	 * Prüft, ob die gespeicherte Größe der Email übernommen wird.
	 *
	 * @param email offene Email
	 * @return true, wenn der erste Anhang keinen Inhalt hat oder keine Anhänge vorhanden sind
	 */
	protected boolean ignoreEmailSize(IEmail email) {
		// Result is true only when the list is empty or the first attachment has no buffer.
		// Example: buffers [data, null] give false, because noWriteSize is cleared before the loop
		// stops at the null. Buffers [null, data] give true.
		boolean noWriteSize = true;
		for (Attachment att : email.getAttachments()) {
			if (att.getBuffer() == null) {
				break;
			}
			noWriteSize = false;
		}
		return noWriteSize;
	}

	/**
	 * Ermittelt die Größe der E-Mail.
	 *
	 * @param email E-Mail Daten
	 * @return Größe in Bytes
	 */
	protected int getEmailSize(IEmail email) {
		// Uses the platform default charset for the body. The loop stops at the first attachment
		// without a buffer, so body 5 bytes plus buffers 100, null, 200 gives 105.
		int emailsize = email.getBody().getBytes().length;
		for (Attachment att : email.getAttachments()) {
			if (att.getBuffer() == null) {
				break;
			}
			emailsize += att.getBuffer().length;
		}
		return emailsize;
	}

	/**
	 * Aktualisiert bzw. neues Erzeugen eines Email-Datensatzes
	 *
	 * @param con offene Verbindung in die Datenbank.
	 * @param email zu speichernde Emaildaten.
	 * @return true, wenn die Operation erfolgreich war.
	 * @throws java.sql.SQLException
	 */
	@Override
	public boolean store(Connection con, IEmail email) throws SQLException {
		// The monitor comes from SyncFactory for the name "store" and the pair of connection and
		// email; which concurrent calls actually wait on each other depends on the object that
		// factory returns.
		synchronized (SyncFactory.getSync().getSyncObject("store", new Object[]{con, email})) {
			try {

				// An email date of 0 is replaced with the current time before either SQL branch
				// runs, so both the update and the insert store the same timestamp that is set on
				// the object.
				if (email.getEmailDate() == 0) {
					email.setEmailDate(System.currentTimeMillis());
				}

				// An update happens only for an email that already has an id and no positive
				// archive id. A new email with id 0, or any email carrying a positive archive id,
				// takes the insert branch.
				if ((email.getEmailId() != 0) && (email.getArchiveEmailId() <= 0)) {

					PreparedStatement st = null;
					try {
						// The update order puts the email date at position 5, after the message
						// id, and the email id last as position 37 for the row filter. The insert
						// below places the date at 3, so the two orders are not interchangeable.
						st = con.prepareStatement(supdateEmail.toString());
						st.setString(1, UTFCodec.encode(email.getSubject(), 255));
						st.setString(2, UTFCodec.encode(convertEMailAddress(email.getReturnPath(), email), 255));
						st.setString(3, UTFCodec.encode(email.getReceived(), 255));
						st.setString(4, UTFCodec.encode(email.getMessageId(), 255));
						st.setLong(5, email.getEmailDate());
						st.setString(6, convertEMailAddress(email.getFrom(), email));
						st.setString(7, UTFCodec.encode(email.getMimeVersion(), 255));
						st.setString(8, UTFCodec.encode(convertEMailAddress(email.getTo(), email), 255));
						st.setString(9, UTFCodec.encode(email.getContentType(), 255));
						st.setString(10, UTFCodec.encode(email.getContentTransferEncoding(), 255));
						st.setString(11, UTFCodec.encode(email.getBody()));
						st.setString(12, convertEMailAddress(email.getCC(), email));
						st.setString(13, convertEMailAddress(email.getBCC(), email));
						st.setString(14, UTFCodec.encode(email.getReferences(), 255));
						st.setString(15, UTFCodec.encode(email.getAccountName(), 255));
						st.setInt(16, email.getOperatorId());
						st.setString(17, UTFCodec.encode(email.getHeaders()));
						st.setInt(18, email.getType());
						st.setString(19, UTFCodec.encode(email.getCtnTicketID(), 255));
						st.setString(20, UTFCodec.encode(email.getCtnAction(), 255));
						st.setString(21, UTFCodec.encode(email.getCtnStatus(), 255));
						st.setInt(22, email.hasAttachments() ? 1 : 0);
						// When ignoreEmailSize holds, the size already stored on the object is
						// kept; otherwise it is recomputed from the body and buffers. Example:
						// body 5 bytes plus buffers 100 and 200 writes 305.
						st.setInt(23, ignoreEmailSize(email) ? email.getSize() : getEmailSize(email));
						st.setString(24, email.getTypeClass());
						st.setString(25, UTFCodec.encode(email.getExtra1(), 255));
						st.setString(26, UTFCodec.encode(email.getExtra2(), 255));
						st.setString(27, UTFCodec.encode(email.getExtra3(), 255));
						st.setString(28, UTFCodec.encode(email.getExtra4(), 255));
						st.setString(29, UTFCodec.encode(email.getExtra5(), 255));
						st.setString(30, UTFCodec.encode(email.getExtra6(), 255));
						st.setString(31, UTFCodec.encode(email.getExtra7(), 255));
						st.setString(32, UTFCodec.encode(email.getExtra8(), 255));
						st.setString(33, UTFCodec.encode(email.getExtra9(), 255));
						st.setString(34, UTFCodec.encode(email.getExtra10(), 255));
						st.setString(35, UTFCodec.encode(email.getExtra11(), 255));
						st.setString(36, UTFCodec.encode(email.getExtra12(), 255));
						st.setInt(37, email.getEmailId());
						st.executeUpdate();
					} finally {
						DbUtils.closeQuietly(st);
					}
				} else {
					int newId;
					int archiveemailid = 0;
					// An archive id of 0 draws a new id from the "email" sequence. Any other
					// archive id becomes the email id, and the archive id is reset to 0 so that a
					// later store of the same object takes the update branch.
					if (email.getArchiveEmailId() == 0) {
						newId = ServerSequencer.GetId("email");
						email.setEmailId(newId);
					} else {
						email.setEmailId(email.getArchiveEmailId());
						archiveemailid = email.getArchiveEmailId();
						newId = archiveemailid;
						email.setArchiveEmailId(0);
					}

					PreparedStatement st = null;
					try {

						// The insert order puts the id first and the email date at position 3; the
						// remaining fields follow the update order shifted by one.
						st = con.prepareStatement(sinsertEmail.toString());
						st.setInt(1, newId);
						if (archiveemailid > 0) {
							st.setInt(1, archiveemailid);
						}
						st.setString(2, UTFCodec.encode(email.getSubject(), 255));
						st.setLong(3, email.getEmailDate());
						st.setString(4, UTFCodec.encode(convertEMailAddress(email.getReturnPath(), email), 255));
						st.setString(5, UTFCodec.encode(email.getReceived(), 255));
						st.setString(6, UTFCodec.encode(email.getMessageId(), 255));
						st.setString(7, convertEMailAddress(email.getFrom(), email));
						st.setString(8, UTFCodec.encode(email.getMimeVersion(), 255));
						st.setString(9, UTFCodec.encode(convertEMailAddress(email.getTo(), email), 255));
						st.setString(10, UTFCodec.encode(email.getContentType(), 255));
						st.setString(11, UTFCodec.encode(email.getContentTransferEncoding(), 255));
						st.setString(12, UTFCodec.encode(email.getBody()));
						st.setString(13, convertEMailAddress(email.getCC(), email));
						st.setString(14, convertEMailAddress(email.getBCC(), email));
						st.setString(15, UTFCodec.encode(email.getReferences(), 255));
						st.setString(16, UTFCodec.encode(email.getAccountName(), 255));
						st.setInt(17, email.getOperatorId());
						st.setString(18, UTFCodec.encode(email.getHeaders()));
						st.setInt(19, email.getType());
						st.setString(20, UTFCodec.encode(email.getCtnTicketID(), 255));
						st.setString(21, UTFCodec.encode(email.getCtnAction(), 255));
						st.setString(22, UTFCodec.encode(email.getCtnStatus(), 255));
						st.setInt(23, email.hasAttachments() ? 1 : 0);
						st.setInt(24, ignoreEmailSize(email) ? email.getSize() : getEmailSize(email));
						st.setString(25, email.getTypeClass());
						st.setString(26, UTFCodec.encode(email.getExtra1(), 255));
						st.setString(27, UTFCodec.encode(email.getExtra2(), 255));
						st.setString(28, UTFCodec.encode(email.getExtra3(), 255));
						st.setString(29, UTFCodec.encode(email.getExtra4(), 255));
						st.setString(30, UTFCodec.encode(email.getExtra5(), 255));
						st.setString(31, UTFCodec.encode(email.getExtra6(), 255));
						st.setString(32, UTFCodec.encode(email.getExtra7(), 255));
						st.setString(33, UTFCodec.encode(email.getExtra8(), 255));
						st.setString(34, UTFCodec.encode(email.getExtra9(), 255));
						st.setString(35, UTFCodec.encode(email.getExtra10(), 255));
						st.setString(36, UTFCodec.encode(email.getExtra11(), 255));
						st.setString(37, UTFCodec.encode(email.getExtra12(), 255));
						st.executeUpdate();
					} finally {
						// DbUtils.close, unlike closeQuietly, propagates an SQLException from
						// closing the statement.
						DbUtils.close(st);
					}
				}

				// Metainformationen speichern
				for (MetaInformationInt metainfo : email.getMetaInformationList()) {
					API.getServerAPI().getMetaInformationAPI().store(con, metainfo);
				}
			} catch (SQLException ex) {
				throw ex;
			}
		}
		// The method returns true on every path that does not throw; SQLExceptions propagate to
		// the caller.
		return true;
	}

	/**
	 * Überprüft vereinfacht, ob die Zuordnung in der DB vorliegt.
	 *
	 * @param emailid Email ID
	 * @return ID der Frage, oder 0, wenn keine Frage existiert.
	 */
	private int getQuestionId(Connection con, int emailid) throws SQLException {
		// Returns the id of the first matching row in the frage table, or 0 when none exists.
		int questionId = 0;

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = con.prepareStatement("SELECT id from frage where emailid=?");
			ps.setInt(1, emailid);
			rs = ps.executeQuery();
			if (rs.next()) {
				questionId = rs.getInt("id");
			}
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}
		return questionId;
	}

	/**
	 * Komfort-Methode, die einen Anhang zur Liste der Anhänge der übergebenen Email hinzufügt.
	 *
	 * @param email Emailobjekt
	 * @param attachment Anhang
	 * @return true, wenn erfolg.
	 */
	public boolean addAttachment(Connection con, Email email, Attachment attachment) throws SQLException {
		// Only appends to the email's in-memory list; the connection is not used and nothing is
		// written.
		email.addAttachment(attachment);
		return true;
	}

	/**
	 * Speichert alle Anhänge der Email.
	 *
	 * @param con offene Verbindung in die Datenbank.
	 * @param email Emaildaten.
	 * @return true, wenn die Operation erfolgreich war.
	 * @throws java.sql.SQLException
	 */
	@Override
	public boolean storeAttachments(Connection con, IEmail email) throws SQLException {
		synchronized (SyncFactory.getSync().getSyncObject("storeAttachments", new Object[]{con, email})) {
			try {

				// Collects ids that exist in the database but are no longer on the email, so they
				// can be marked deleted later.
				Vector<Integer> deleteAttachments = new Vector<Integer>();

				// hole alle Anhang Id's aus der DB
				PreparedStatement st = null;
				ResultSet rs = null;
				Vector<Integer> bufferID = new Vector<Integer>();
				try {
					st = con.prepareStatement(sselectAttachment.toString());
					st.setInt(1, email.getEmailId());
					rs = st.executeQuery();
					while (rs.next()) {
						int ID = rs.getInt("id");
						bufferID.add(new Integer(ID));
						// nicht mehr an der Email vorhandene Anhänge merken
						Log.debug(">>ID>>" + ID);
						int i = 0;
						// Linear search by id. Example: database ids 4, 7 and 9 against attachment
						// ids [7, 0] leave 4 and 9 unmatched, so both are queued for deletion.
						while ((i < email.getAttachments().size()) && email.getAttachments().get(i).getId() != ID) {
							i++;
						}
						if (i >= email.getAttachments().size()) {
							Integer id = new Integer(ID);
							deleteAttachments.add(id);
						}
					}
				} finally {
					DbUtils.closeQuietly(rs);
					DbUtils.closeQuietly(st);
				}

				// Zuweisung der Position in der List, an den DB Eintrag
				int o = 0;
				while (o < email.getAttachments().size())
				{
					Attachment att = email.getAttachments().get(o);
					att.setOrderNumber(o + 1);

					// Only an existing attachment, with id above 0, that is marked changed and has
					// a full buffer is removed permanently. The final store loop then writes it
					// again.
					if (att.getId() > 0) {
						if (att.isChanged()) {
							if (att.hasFullBuffer()) {
								Log.debug("Delete Att:" + att.getId() + " number: " + att.getOrderNumber());
								// Attachment wurde verändert -> löschen und danach neu anlegen
								st = null;
								try {
									st = con.prepareStatement(sdeleteAttachmentPermission.toString());
									Log.debug(">>ID deleted Permanent>>" + att.getId());
									int id = att.getId();
									st.setInt(1, id);
									st.executeUpdate();
								} finally {
									if (st != null) {
										st.close();
									}
								}
							}
						}
					}

					o++;
				}

				for (int j = 0; j < email.getAttachments().size(); j++) {
					Attachment att = email.getAttachments().get(j);
					Log.message("Att:" + att.getId());
				}

				// entfernte Attachments mit Löschdatum versehen
				st = null;
				try {
					// Removed attachments are not deleted here; each one gets the current time
					// written through the deleteAttachment statement.
					st = con.prepareStatement(sdeleteAttachment.toString());
					for (Integer ID : deleteAttachments) {
						Log.debug(">>ID deleted>>" + ID);
						int id = ID;
						st.setLong(1, System.currentTimeMillis());
						st.setInt(2, id);
						st.executeUpdate();
					}
				} finally {
					if (st != null) {
						st.close();
					}
				}

				// speichere alle Attachments, wenn vorhanden wird das Update durchgeführt
				int counter = 0;
				// Every attachment receives the email's current id before it is stored. For a new
				// email, store must therefore run first, because the id is 0 until then.
				while (counter < email.getAttachments().size()) {
					email.getAttachments().get(counter).setEmailId(email.getEmailId());
					Attachment att = email.getAttachments().get(counter);
					// A false result from the attachment API is only logged; the method still
					// returns true.
					if (!API.getServerAPI().getAttachmentAPI().store(con, att)) {
						Log.debug(">>att not saved>>" + att.getId());
					}
					counter++;

				}
			} catch (SQLException ex) {
				throw ex;
			}
		}
		return true;
	}

	/**
	 * Lädt alle Anhänge der Email. Alle Anhänge werden zur Email dazugefügt.
	 *
	 * @param con offene Verbindung in die Datenbank.
	 * @param email zu ladende Email.
	 * @param full wenn true werden Attachmentdaten mitgeladen.
	 * @return true, wenn die Operation erfolgreich durchgeführt wurde.
	 * @throws java.sql.SQLException
	 */
	public boolean loadAttachments(Connection con, Email email, boolean full) throws SQLException {

		// A null email yields false without touching the database.
		if (email == null) {
			return false;
		}

		try {
			Attachment tempAttachment = null;

			// hole alle Anhang Id's aus der DB
			List<Integer> attachmentIds = new ArrayList<Integer>();
			PreparedStatement st = null;
			ResultSet rs = null;
			// All ids are read and the result set is closed before any attachment is loaded,
			// because each load runs its own statements on the same connection.
			try {
				st = con.prepareStatement(sselectAttachment.toString());
				st.setInt(1, email.getEmailId());
				rs = st.executeQuery();
				while (rs.next()) {
					attachmentIds.add(new Integer(rs.getInt("id")));
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			}

			// lade die Anhänge mit Byte-Buffer oder nur die INFO
			for (Integer item : attachmentIds) {
				// full selects the attachment API's load; otherwise loadPart is used.
				if (full) {
					tempAttachment = API.getServerAPI().getAttachmentAPI().load(con, item);
				} else {
					tempAttachment = API.getServerAPI().getAttachmentAPI().loadPart(con, item);
				}
				if (tempAttachment != null) {
					this.addAttachment(con, email, tempAttachment);
				} else {
					// The first attachment that cannot be loaded aborts the loop with false;
					// attachments added before it stay on the email.
					return false;
				}
			}

			return true;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex);
			return false;
		}
	}

	/**
	 * Lädt alle Metainformationen der Nachricht aus der Datenbank.
	 *
	 * @param con offene Verbindung in die Datenbank.
	 * @param email zu ladende Email.
	 * @return true, wenn die Operation erfolgreich durchgeführt wurde.
	 * @throws java.sql.SQLException
	 */
	public boolean loadMetaInformation(Connection con, Email email) throws SQLException {

		if (email == null) {
			return false;
		}

		// metainformationen nur einmal füllen bzw. wenn leer und TAGMATCH noch als Anhang aktuell ist, ist er zu löschen
		if (!email.isInternalDataLoaded()) {
			// Metadata is loaded only while the internal-data flag is unset, and the flag is set
			// straight away, so repeated calls for the same object do not query again.
			List<MetaInformationInt> metaInfos = API.getServerAPI().getMetaInformationAPI().loadByEmailId(con, email.getEmailId());
			email.setMetaInformationList(metaInfos);
			email.setInternalDataLoaded(true);

			// Notwendigkeit MetaInformations zu erstellen?
			if ((email.getMetaInformationList().isEmpty()) && (email.hasAttachments())) {
				// gibt es Anhänge?
				if (email.getAttachments().isEmpty()) {
					// lade Attachments
					if (!this.loadAttachments(con, email, true)) {
						// This branch runs only when no metadata was found, the email reports
						// attachments and the in-memory list is empty. The attachments are then
						// loaded in full, looked up by the three names, persisted as metadata and
						// finally cleared from the list, so a following loadAttachments call
						// starts from an empty list.
						return false;
					}

					email.getMetaInformation("tagmatch");
					email.getMetaInformation("original.xml");
					email.getMetaInformation("notiz");

					// lege TAGMATCH als MetaInformation ab
					for (MetaInformationInt metainfo : metaInfos) {
						// The entries stored here are those in the list that was fetched from the
						// database at the start of this method.
						API.getServerAPI().getMetaInformationAPI().store(con, metainfo);
					}

					// notwendig zum komplett löschen
					if (System.getProperty("metainformation.copy") != null) {
						// When the metainformation.copy system property is set, attachments named
						// tagmatch, notiz or original.xml are stamped with a deletion time and
						// deleted through the attachment API.
						for (Attachment attachment : email.getAttachments()) {
							if ((attachment.getFilename().equals("tagmatch")) || (attachment.getFilename().equals("notiz")) || (attachment.getFilename().equals("original.xml"))) {
								attachment.setDeletedAt(System.currentTimeMillis());
								API.getServerAPI().getAttachmentAPI().delete(con, attachment);
							}
						}
					}

					// Werden die Anhänge auch trotzdem komplett gelöscht?
					if (System.getProperty("metainformation.delete") != null) {
						// Same filter under the metainformation.delete property; if both
						// properties are set, a matching attachment goes through delete twice.
						for (Attachment attachment : email.getAttachments()) {
							if ((attachment.getFilename().equals("tagmatch")) || (attachment.getFilename().equals("notiz")) || (attachment.getFilename().equals("original.xml"))) {
								attachment.setDeletedAt(System.currentTimeMillis());
								API.getServerAPI().getAttachmentAPI().delete(con, attachment);
							}
						}
					}

					// entleere Anhänge -> sind nur MetaInformationen
					email.getAttachments().clear();
				}
			}
		}

		// Also returns true when metadata was already loaded or nothing had to be converted.
		return true;
	}

	/**
	 * Löscht alle zur Email gehörenden Daten aus der Datenbank. Diese Operation wird <code>nicht</code> mit undo weiterverarbeitet.
	 *
	 * @param con offene Verbindung in die Datenbank.
	 * @param email zu löschende Email.
	 * @return true, wenn die Operation erfolgreich durchgeführt wurde.
	 * @throws java.sql.SQLException
	 */
	@Override
	public boolean deletePhysically(Connection con, IEmail email) throws SQLException {
		try {
			PreparedStatement st = null;
			try {
				// Anhänge löschen
				st = con.prepareStatement(sdeleteEmailAttachment.toString());
				// Attachment rows for the email id are removed first and the email row second, so
				// no attachment rows are left pointing at a deleted email.
				st.setInt(1, email.getEmailId());
				st.executeUpdate();
			} finally {
				DbUtils.closeQuietly(st);
			}

			st = null;
			try {
				// Email löschen
				st = con.prepareStatement(sdeleteEmail.toString());
				st.setInt(1, email.getEmailId());
				st.executeUpdate();
			} finally {
				DbUtils.closeQuietly(st);
			}

			// True once both statements ran; SQLExceptions propagate, while any other exception is
			// logged and yields false.
			return true;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex);
			return false;
		}
	}

	public boolean isMessageidExist(Connection con, String msgid) throws SQLException {
		// True as soon as one email row has the given message id. A null message id binds SQL
		// NULL, which an equality comparison never matches, so the result is false.
		boolean result = false;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = con.prepareStatement("SELECT id FROM email where messageid=?");
			st.setString(1, msgid);
			rs = st.executeQuery();
			if (rs.next()) {
				result = true;
			}
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(st);
		}
		return result;
	}
}
