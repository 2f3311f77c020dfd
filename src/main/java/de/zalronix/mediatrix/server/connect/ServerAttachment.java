/*
 * Stores email attachments over JDBC using SQL read from the properties for this class. store
 * inserts a row, load and loadPart read one back through createAttachment, and delete either
 * removes the row or stamps a deletion time. When attachment.compress.gzip is "1", payloads are
 * gzip-compressed on store and decompressed on read. A compressed payload of dbmaxmb megabytes or
 * more goes into a DBSplittedFile, and the row keeps an empty blob and index 1000. externalize
 * writes a full buffer to a file under extattdir and rewrites the row through externalizedUpdate.
 * store, load, delete and createAttachment wrap their work in the ServerObjectsControlRules pre
 * and post hooks.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.sql.BlobHandlerFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.server.ISAttachment;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.modules.tools.dbfilesys.DBSplittedFile;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.util.ServerObjectsControlRules;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ServerAttachment extends ServerCommon implements ISAttachment
{
	private static final String VFS_SUFFIX = "att";
	/**
	 * Split threshold in megabytes, read once per instance. Zero or less turns splitting off, and
	 * the same value is the part size handed to DBSplittedFile.
	 */
	final	int				dbmaxmb = Global._getDbMaxMB();
	protected Logger log = Logger.getLogger("de.zalronix.Attachment");
	/**
	 * The parameter order set in store, load, loadPart and delete must match these statements as
	 * loaded from the properties.
	 */
	private final MXString sinsertAttachment;
	private final MXString sselectAttachment;
	private final MXString sselectAttachmentPart;
	private final MXString sdeleteAttachment;
	private final MXString sdeleteAttachmentReal;

	public ServerAttachment() 
	{
		MXProperties p = MXProperties.loadForClass(ServerAttachment.class);
		sinsertAttachment = p.get("insertAttachment");
		sselectAttachment = p.get("selectAttachment");
		sdeleteAttachment = p.get("deleteAttachment");
		sdeleteAttachmentReal= p.get("deleteAttachmentReal");
		sselectAttachmentPart = p.get("selectAttachmentPart");
		pat = Pattern.compile("extern://(.*)");
	}
	
	protected Pattern pat;
	
	/**
	 * Builds an Attachment from the current row of rs, and a null rs yields an empty Attachment
	 * without running the hooks. With full set, the buffer comes from the archive file for
	 * external attachments and from the "data" blob otherwise. A split attachment only gets its
	 * empty blob here, and load fills it. SQLExceptions propagate, and any other failure is logged
	 * and gives null.
	 */
	public Attachment createAttachment(Connection con,ResultSet rs,boolean full) throws SQLException
	{
		Attachment myAttachment = new Attachment();
		if (rs!=null)
		try
		{
			ServerObjectsControlRules.preAttachmentCreate(con, myAttachment);
			myAttachment.setId(rs.getInt("id"));
			myAttachment.setEmailId(rs.getInt("emailid"));
			myAttachment.setIndex(rs.getInt("atmtindex"));
			myAttachment.setFilename(UTFCodec.decode(rs.getString("filename")));
			myAttachment.setClientFilename(UTFCodec.decode(rs.getString("clientfilename")));
			myAttachment.setContentType(UTFCodec.decode(rs.getString("contenttype")));
			myAttachment.setContentTransferEncoding(UTFCodec.decode(rs.getString("contenttransferenc")));
			myAttachment.setContentDisposition(UTFCodec.decode(rs.getString("contentdisposition")));

			myAttachment.setLockedBy(rs.getInt("gesperrtvon"));
			myAttachment.setLockedAt(rs.getInt("gesperrtam"));
			myAttachment.setDeletedAt(rs.getLong("geloeschtam"));
			myAttachment.setLength(rs.getLong("length"));
			myAttachment.setProjectId(rs.getInt("projectid"));
			if (full)
			{
				if (myAttachment.isExternal())
				{
					// A missing extattdir setting throws in getArchivePathForAttachment, and the
					// catch below turns that into a null result. An unreadable file instead yields
					// the three-byte marker from loadFromExternal.
					myAttachment.setBuffer(loadFromExternal(myAttachment));
				}
				else
				{
					int projectId = getProjectFromAttachment(con, myAttachment);
					byte[] blob = BlobHandlerFactory.getBlobHandler().readBlob(rs, "data", projectId, myAttachment.getId(), VFS_SUFFIX);
					myAttachment.setBuffer(blob);
					if(Global.getProperty("attachment.compress.gzip", "0").equals("1"))
						myAttachment.decompress();
				}
			}
			myAttachment.setOrderNumber(rs.getInt("ordernumber"));
			ServerObjectsControlRules.postAttachmentCreate(con, myAttachment);			
		}
		catch(SQLException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			Log.exception(ex, true);
			return null;
		}

		return myAttachment;
	}

	/**
	 * Reads the whole archive file in 32000-byte chunks. Any exception while opening or reading
	 * returns the bytes {0,1,2}, which check treats as a missing file.
	 */
	private byte[] loadFromExternal(Attachment att) {
		File dir = new File(getArchivePathForAttachment(att));
		Log.message("Attachment "+att.getId()+" wird aus "+dir.getAbsolutePath()+" wiederhergestellt");
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(dir);
			byte[] data = new byte[32000];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for (int len = fi.read(data);len>0;len=fi.read(data)) {
				baos.write(data, 0, len);
			}
			fi.close();
			baos.flush();
			return baos.toByteArray();
		} catch (Exception ioe) {
			Log.message("Attachment nicht gefunden");
			return new byte[]{0,1,2};
		} finally {
			IOUtils.closeQuietly(fi);
		}
	}

	/**
	 * Builds a four-level path below extattdir, with each level zero-padded to nine digits. For id
	 * 12345678, millions 12 gives 012000000, tenthousand 1234 gives 012340000, hundrets 123456
	 * gives 012345600, and the file is att012345678.bin. Ids with the same id/100 share the last
	 * directory. Throws IllegalArgumentException when extattdir is not set.
	 */
	public String getArchivePathForAttachment(Attachment att) {
		StringBuffer sb = new StringBuffer();
		String extattdir = Global.getProperty("extattdir", null);
		if (extattdir==null) throw new IllegalArgumentException("extattdir not configured in mediatrix.properties");
		sb.append(extattdir);
		// Adds a separator only when the configured directory lacks one, so both forms give the
		// same path.
		if (!sb.toString().endsWith(File.separator)) sb.append(File.separator);
		int millions = att.getId()/1000000;
		int tenthousand = att.getId()/10000;
		int hundrets = att.getId()/100;
		// The quoted zeros are literal suffix digits, so 12 prints as 012000000. No grouping is in
		// the patterns, so the locale adds no separators.
		DecimalFormat df = new DecimalFormat("000'000000'",new DecimalFormatSymbols(Locale.GERMANY));		
		DecimalFormat df2 = new DecimalFormat("00000'0000'",new DecimalFormatSymbols(Locale.GERMANY));		
		DecimalFormat df3 = new DecimalFormat("0000000'00'",new DecimalFormatSymbols(Locale.GERMANY));		
		DecimalFormat df4 = new DecimalFormat("000000000",new DecimalFormatSymbols(Locale.GERMANY));		
		sb.append(df.format(millions)).append(File.separator);
		sb.append(df2.format(tenthousand)).append(File.separator);
		sb.append(df3.format(hundrets)).append(File.separator);
		sb.append("att"+df4.format(att.getId())+".bin");
		return sb.toString();
	}
	

	/**
	* Liest aus dem Index des Anhangs aus, ob ein Splitting vorliegt
	*/
	private boolean isSplit(Attachment myAttachment)
	{
		// An index of 1000 or more marks a payload held in a DBSplittedFile, and store sets
		// exactly 1000.
		return(myAttachment.getIndex() >= 1000);
	}
	/**
	* Prüft anhand der Puffergröße, ob ein Splitting nötig ist
	*/
	private boolean neadSplit(byte[] buffer)
	{
		// dbmaxmb is in megabytes. A value of zero or less disables splitting, and a null buffer
		// is never split.
		if(dbmaxmb>0) {
			if(buffer!=null) {
				// With dbmaxmb 2 the limit is 2097152 bytes. The long arithmetic keeps large
				// settings from overflowing int.
				return buffer.length >= dbmaxmb * 1024L * 1024L;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}		
	}

	/**
	* Liefert ein DBSplittedFile Objekt
	*/

	private DBSplittedFile createSplitedFile(Connection con, Attachment myAttachment)
	{
		// The split file is keyed by the attachment id, with dbmaxmb as part size. store, load,
		// externalizedUpdate and delete all build it here, so they reach the same parts.
		return(new DBSplittedFile(con,-10,myAttachment.getId(), "attachment_"+myAttachment.getId(),dbmaxmb,0));
	}

	/**
	*	Einen (grossen) Anhang aus der DB in eine Datei verlagern
	*/
	@Override
	public void externalize(Connection con, Attachment att) throws Exception {
		if (att==null) {Log.message("Attachment is null");return;}
		if (!att.hasFullBuffer()) {Log.message("Buffer not filled");return;}
		if (att.getFilename()!=null && att.getFilename().startsWith("extern://")) {Log.message("Filename starts with extern://");return;}
		if (att.getId()<=0) {Log.message("ID <= 0");return;}
		// mkdirs creates the directory chain. The buffer is written as held in memory, so an
		// attachment read through load is written decompressed.
		File toFile = new File(getArchivePathForAttachment(att));
		toFile.getParentFile().mkdirs();
		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(toFile);
			IOUtils.write(att.getBuffer(), fo);
			att.setFilename("extern://"+getArchivePathForAttachment(att));
			att.setBuffer(("This Attachment has been externalized to "+toFile.getAbsolutePath()+"").getBytes());
			externalizedUpdate(con, att);
		}
		finally {
			IOUtils.closeQuietly(fo);
		}
	}
	
	/**
	* Speichert den Anhang
	*/
	@Override
	public boolean store(Connection con,Attachment myAttachment)
		throws SQLException
	{
		// The whole store runs in a lock on the object SyncFactory returns for the key "store"
		// with this connection and attachment.
		synchronized (SyncFactory.getSync().getSyncObject("store",new Object[] {con,myAttachment}))
		{
		try
		{
			ServerObjectsControlRules.preAttachmentStore(con, myAttachment);
		    // Writes only for a new attachment (id 0), one carrying an archive id, or an existing
		    // one that changed and has its full buffer. Every other case returns false after the
		    // pre-store hook without touching the database.
		    if ((myAttachment.getId()==0 || myAttachment.getArchiveId()>0) || (myAttachment.getId()>0 && myAttachment.isChanged() && myAttachment.hasFullBuffer()))
		    {
				// A new row takes its id from the attachment sequence, and a changed row keeps its
				// id. A set archive id replaces either and is then cleared.
				int newId = 0;

				if (myAttachment.getId()==0)
					newId = ServerSequencer.GetId("attachment");

				if (myAttachment.getId()>0 && myAttachment.isChanged())
					newId = myAttachment.getId();

				myAttachment.setId(newId);

				if (myAttachment.getArchiveId()>0)
				{
					myAttachment.setId(myAttachment.getArchiveId());
					myAttachment.setArchiveId(0);
				}

				if (myAttachment.getBuffer()==null) myAttachment.setBuffer(new byte[0]);

				// The length is taken before compression, so the length column holds the
				// uncompressed size.
				long attLength = myAttachment.getBuffer()!=null?myAttachment.getBuffer().length:myAttachment.getLength();
				byte[] originalBuffer = myAttachment.getBuffer();
				byte[] compressedBuffer;
				
				if(Global.getProperty("attachment.compress.gzip", "0").equals("1")) {
					compressedBuffer =  myAttachment.compress();
				} 
				else {
				    compressedBuffer =  myAttachment.getBuffer();
				}
				 
				boolean neadSplit = neadSplit(compressedBuffer);

				//Gibt es einen Index?
				if ((myAttachment.getIndex() == -1) && (neadSplit == false))
				{
					//nicht splitten
					neadSplit = false;    			 //Splitting abschalten
				}
				else
				{
					if(neadSplit)
					{
						myAttachment.setIndex(1000);	 //Marker für eine gesplittete Payload
						myAttachment.setBuffer(new byte[0]);  //Payload may nun leer sein
					}
					else if (isSplit(myAttachment))
						myAttachment.setIndex(0);
				}

				PreparedStatement st = null;
				try
				{
					st = con.prepareStatement(sinsertAttachment.toString());
					String filename = myAttachment.getFilename();
					int maxLength = 255;
					// Names are cut to 255 characters on the object and to 220 for the columns,
					// both times keeping the extension.
					String finalFilename = shortFilename(filename, maxLength);
					myAttachment.setFilename(finalFilename);
					int i = 1;

					String clientFilename = myAttachment.getClientFilename();
					String finalClientFilename = shortFilename(clientFilename, maxLength);
					myAttachment.setClientFilename(finalClientFilename);
					
					st.setInt(i++,myAttachment.getId());
					st.setInt(i++,myAttachment.getEmailId());
					st.setString(i++,shortFilename(myAttachment.getFilename(), 220));
					st.setString(i++,UTFCodec.encode(myAttachment.getContentType(), 254));
					st.setString(i++,UTFCodec.encode(myAttachment.getContentTransferEncoding(), 254));
					st.setString(i++,UTFCodec.encode(myAttachment.getContentDisposition(), 254));
					st.setString(i++,shortFilename(myAttachment.getClientFilename(), 220));
					st.setInt(i++,myAttachment.getIndex());
					st.setInt(i++,myAttachment.getLockedBy());
					st.setLong(i++,myAttachment.getLockedAt());
					st.setLong(i++, myAttachment.getDeletedAt());
					st.setLong(i++, attLength);
					myAttachment.setLength(attLength);
					int projectId = getProjectFromAttachment(con, myAttachment);
					// A split row gets an empty blob, and the compressed bytes go to the
					// DBSplittedFile after the insert.
					BlobHandlerFactory.getBlobHandler().insertBlob(st, i++, neadSplit ? new byte[0] : compressedBuffer,projectId , myAttachment.getId(), VFS_SUFFIX);
					st.setInt(i++,myAttachment.getOrderNumber());
					st.setInt(i++,myAttachment.getProjectId());
					st.executeUpdate();
					if(neadSplit)  //Gibt es einen Split?
					{
						// The buffer was emptied above for the split, so the original uncompressed
						// bytes are put back for the caller.
						DBSplittedFile splitFile = createSplitedFile(con, myAttachment);
						splitFile.setPayload(compressedBuffer);
						myAttachment.setBuffer(originalBuffer);
					}
					myAttachment.setChanged(false);
				}
				finally
				{
					DbUtils.close(st);
				}
			}
			else
			{
				return(false);
			}
		    ServerObjectsControlRules.postAttachmentStore(con, myAttachment);			
		}
		catch(SQLException ex)
		{
		    throw ex;
		}
		catch(Exception ex)
		{
			Log.exception(ex,true);
			return(false);
		}

		return(true);
		}
	}

	/**
	 * Shortens the name in the middle and keeps the extension, or a trailing "(question_…" part.
	 * For a 300-character name ending in ".pdf" with maxLength 255, the appendix is "pdf" and the
	 * base is abbreviated to 252 characters, giving 255 in total. A null filename yields
	 * null.
	 */
	static String shortFilename(String filename, int maxLength) {
		if (filename == null) return null;
		String appendix;
		// A name like "report(question_12)" keeps "(question_12)" from its last "(" as appendix.
		// Otherwise the extension without its dot is kept, and the dot stays in the base.
		if(filename.contains("(question_")) {
			int endIndex = filename.lastIndexOf("(");
			appendix = filename.substring(endIndex);
		} else {
			appendix = FilenameUtils.getExtension(filename);
		}
		String basename = filename.substring(0, filename.length()-appendix.length());
		String finalFilename = StringUtils.abbreviateMiddle(basename, "...", maxLength-appendix.length())+appendix;
		return UTFCodec.encode(finalFilename, 254);
	}

	/**
	 * Loads the full attachment to decide. Returns FALSE only when it is external and its buffer
	 * is the {0,1,2} marker from loadFromExternal. A missing attachment gives TRUE.
	 */
	public Boolean check(Connection con, int loc) throws SQLException {
		Attachment att = load(con, loc);
		if (att != null && att.isExternal()) {
			if (att.getBuffer()!=null && att.getBuffer().length==3 && att.getBuffer()[0]==(byte)0 && att.getBuffer()[1]==(byte)1 && att.getBuffer()[2]==(byte)2) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}
	
	/**
	* Lädt einen Anhang
	* @param Verbindung
	* @param Anhang-ID
	* @return Anhang
	*/
	@Override
	public Attachment load(Connection con, int loc)
		throws SQLException
	{
		// Reads the row with its blob. For a split attachment it then replaces the buffer with the
		// DBSplittedFile payload and decompresses it when gzip is on. A missing row is logged and
		// gives null, as does any non-SQL failure.
		Attachment myAttachment = null;

		try
		{
		    ServerObjectsControlRules.preAttachmentLoad(con, loc);
			PreparedStatement st = null;
			ResultSet  rs = null;

			try
			{
				st = con.prepareStatement(sselectAttachment.toString());
				st.setInt(1,loc);

				rs = st.executeQuery();

				if  (rs.next())
					myAttachment = createAttachment(con,rs,true);

				rs.close();
				st.close();

				if (myAttachment!=null)
				{
					//Ist die Payload gesplittet?
					if(isSplit(myAttachment))
					{
						DBSplittedFile splitFile = createSplitedFile(con, myAttachment);
						myAttachment.setBuffer(splitFile.getPayload());
						if(Global.getProperty("attachment.compress.gzip", "0").equals("1"))
							myAttachment.decompress();
					}
				}
				else
				{
					Log.message("Result null AttachmentID:" + loc);
				}
			}
			finally
			{
				if  (rs != null)
					rs.close();

				if (st != null)
					st.close();
			}
			ServerObjectsControlRules.postAttachmentLoad(con, myAttachment);
		}
		catch(SQLException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			Log.exception(ex,true);
			return(null);
		}

		return(myAttachment);
	}
	
	/**
	 * Rewrites filename, data and index after externalizing. A split attachment gets index 0 in
	 * the row and in memory, and its parts are deleted after the update. Any exception here is
	 * logged and not passed on.
	 */
	public void externalizedUpdate(Connection con, Attachment att) {
		PreparedStatement st = null;
		try {
			final String qry = "UPDATE attachment SET filename = ?, data = ?, atmtindex = ? WHERE id = ?";
			st = con.prepareStatement(qry);
			st.setString(1,UTFCodec.encode(att.getFilename(),254));
			st.setBytes(2,att.getBuffer());
			st.setInt(3,isSplit(att) ? 0 : att.getIndex());
			st.setInt(4,att.getId());
			st.executeUpdate();
			
			if(isSplit(att) == true)
			{
				DBSplittedFile splitFile = createSplitedFile(con, att);
				splitFile.delete();
				att.setIndex(0);
			}
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			DbUtils.closeQuietly(st);
		}
	}
	
	/**
	* Lädt einen Anhang ohne Bytearray
	* @param Verbindung
	* @param Anhang-ID
	* @return Attachment
	*/
	@Override
	public Attachment loadPart(Connection con, int loc)
		throws SQLException
	{
		// Works like load but uses the part statement with full set to false, so no payload or
		// split data is read and no load hooks run.
		Attachment myAttachment = null;

		try
		{
			PreparedStatement st = null;
			ResultSet  rs = null;

			try
			{
				st = con.prepareStatement(sselectAttachmentPart.toString());
				st.setInt(1,loc);

				rs = st.executeQuery();

				if  (rs.next())
					myAttachment = createAttachment(con,rs,false);

				rs.close();
				st.close();
			}
			finally
			{
				if  (rs != null)
					rs.close();

				if (st != null)
					st.close();
			}
		}
		catch(SQLException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			Log.exception(ex,true);
			return(null);
		}

		return(myAttachment);
	}

	/**
	* Löscht einen Anhang
	* @param Verbindung
	* @param Anhang
	* @return Erfolg
	*/
	@Override
	public boolean delete(Connection con, Attachment myAttachment)
		throws SQLException
	{
		try
		{
			ServerObjectsControlRules.preAttachmentDelete(con, myAttachment);
			// The pre-delete hook runs even for an unsaved attachment with id 0, which then
			// returns false.
			if (myAttachment.getId()==0)
				return(false);

			PreparedStatement st = null;

			try
			{
				// With real deletion on, the row is removed and split parts are dropped. Otherwise
				// the soft-delete statement takes the current time first and the id second.
				boolean realDELETE = Global.isDeleteattachment();

				if (realDELETE)
					st = con.prepareStatement(sdeleteAttachmentReal.toString());
				else
					st = con.prepareStatement(sdeleteAttachment.toString());

				if (realDELETE)
				{
				  st.setInt(1,myAttachment.getId());
				  st.executeUpdate();
				  st.close();

					if(isSplit(myAttachment))
						{
							DBSplittedFile splitFile = createSplitedFile(con, myAttachment);
							splitFile.delete();
						}
				}
				else
				{
					st.setLong(1,System.currentTimeMillis());
				  st.setInt(2,myAttachment.getId());
				  st.executeUpdate();
				  st.close();
				}
			}
			finally
			{
				if (st != null)
					st.close();
			}
			ServerObjectsControlRules.postAttachmentDelete(con, myAttachment);
		}
		catch(SQLException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			Log.exception(ex,true);
			return(false);
		}

		return(true);
	}
}
// end of class
