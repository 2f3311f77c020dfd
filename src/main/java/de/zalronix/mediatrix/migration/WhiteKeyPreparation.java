/*
 * Gives a URI built from the question id and the document's position to each document that has no
 * URI, inside undeleted DocumentContainer metainformation belonging to a question. main walks
 * metainformation ids from 0 to the highest id in slices of SLICE. getMetaQuestMap maps each
 * slice's ids to question ids through the shared emailid. prepareMetainf loads each container
 * through the server API, sets missing URIs and stores the container only if something changed.
 * Progress, assigned URIs and errors go to whitekeyproperation.txt, and the pooled connection is
 * swapped for a fresh one after every slice.
 */
package de.zalronix.mediatrix.migration;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.contex.impl.document.CDocumentContainer;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.server.ISMetaInformation;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class gives every document of the metainformations belonging to
 * Mediatrix-Questions a unique URI (this URI will be defined with a
 * questionID and a consecutive attachment number).
 *
 */
public class WhiteKeyPreparation {

	/**
	 * This is the width of each id range; with a maximum id of 25000 the ranges are 0-9999,
	 * 10000-19999 and 20000-29999.
	 */
	private static final int SLICE = 10000;

	/**
	 * Get maximum metainformation ID from Database
	 * 
	 * @param con
	 * @return the maximum metainformation ID
	 * @throws SQLException
	 */
	private static int getMaxMetaInformationID(Connection con) throws SQLException {

		try (PreparedStatement prepareStatement = con.prepareStatement("SELECT MAX(id) AS maxid FROM metainformation");) {
			try (ResultSet rs = prepareStatement.executeQuery();) {
				// MAX on an empty table yields SQL NULL, which getInt reads as 0, so main then
				// scans a single slice.
				rs.next();
				return rs.getInt("maxid");
			}
		}
	}

	/**
	 * Get question ID for the metainformation IDs between min and max.
	 */
	private static HashMap<Integer, Integer> getMetaQuestMap(int min, int max, Connection con) throws SQLException {

		HashMap<Integer, Integer> metaQuestMap = new HashMap<Integer, Integer>();

		// Only undeleted (geloeschtam=0) DocumentContainer rows joined to a question count, and
		// BETWEEN includes both bounds. If several questions share an emailid, the later put
		// replaces the earlier one, leaving one question id per metainformation id.
		PreparedStatement ps = con.prepareStatement("SELECT metainformation.id AS metaid, frage.id AS questionid FROM metainformation "
		                                            + "INNER JOIN frage "
		                                            + "ON metainformation.emailid=frage.emailid "
		                                            + "where metainformation.id between ? and ? AND metainformation.typ= 'DocumentContainer' and metainformation.geloeschtam=0");
		ps.setInt(1, min);
		ps.setInt(2, max);
		ResultSet rs = ps.executeQuery();

		while (rs.next()) {
			int metaid = rs.getInt("metaid");
			int questId = rs.getInt("questionid");

			metaQuestMap.put(metaid, questId);
		}
		rs.close();
		ps.close();
		return metaQuestMap;

	}

	public static void prepareMetainf(PrintWriter pw, Connection con, int metainfId, HashMap<Integer, Integer> metaQuestMap) throws SQLException {
		ISMetaInformation metaInformationAPI = API.getServerAPI().getMetaInformationAPI();
		// An exception from load is outside the try below, so it reaches main's catch and ends the
		// whole run.
		MetaInformationInt loadedMetaInf = metaInformationAPI.load(con, metainfId);
		boolean toStore = false;
		try {
			CDocumentContainer<CDocument> content = (CDocumentContainer<CDocument>) loadedMetaInf.getContent();
			int counter = 1;
			for (CDocument cdoc : content.getDocuments()) {
				if (StringUtils.isEmpty(cdoc.getUri())) {
					String uri = null;
					Integer questionId = metaQuestMap.get(metainfId);
					if (counter == 1) {
						uri = "question://" + questionId;
					} else {
						uri = "question://" + questionId + "/" + counter;
					}
					cdoc.setUri(uri);
					pw.println("MetaInf-Id: " + metainfId + ", URI=" + uri);
					toStore = true;
				}
				counter++;
			}
			// The container is stored only when at least one URI was set, so rerunning over
			// documents that were already prepared writes nothing.
			if (toStore) {
				metaInformationAPI.store(con, loadedMetaInf);
			}
		} catch (Exception ex) {
			// A failure inside the try is printed and logged, and main moves on to the next id.
			ex.printStackTrace();
			pw.println(ex.getClass().getSimpleName() + "Message: " + ex.getMessage());
		}
	}

	public static void main(String args[]) {
		String unitHomeValue;
		// Accepts no arguments, which uses the home directory, or --config with a path; a file
		// path is reduced to its directory below.
		if (args.length == 2 && args[0].equals("--config")) {
			unitHomeValue = args[1];
		} else if (args.length == 0) {
			unitHomeValue = System.getProperty("user.home");
		} else {
			throw new IllegalArgumentException("Paramaters must be --config <path to mediatrix.properties>");
		}

		File unitHomeFile = new File(unitHomeValue).getAbsoluteFile();
		if (unitHomeFile.isFile()) {
			unitHomeFile = unitHomeFile.getParentFile();
		}
		Global.changePathToConfig(unitHomeFile.getAbsolutePath());
		int maxId = 0;
		PrintWriter pw = null;
		Connection con = DBConnectionPoolFactory.getPool().getCon();
		try {
			File file = new File("whitekeyproperation.txt");
			FileWriter filewriter = null;
			// An existing log is appended to after two blank lines, so the output of earlier runs
			// is kept.
			if (file.exists()) {
				filewriter = new FileWriter(file, true);
				filewriter.write("\n\n");
			} else {
				filewriter = new FileWriter(file, false);
			}
			pw = new PrintWriter(filewriter);
			pw.println("Start WhiteKeyPreparation: " + new Date(System.currentTimeMillis()));

			maxId = getMaxMetaInformationID(con);

			// The condition i <= maxId makes the last slice start at or below the highest id, so
			// that id is covered.
			for (int i = 0; i <= maxId; i = i + SLICE) {
				System.out.println("Checked " + i + " of " + maxId + " documents. (" + (i * 100.0 / maxId) + "%)");
				pw.println("Checked " + i + " of " + maxId + " documents. (" + (i * 100.0 / maxId) + "%)");
				HashMap<Integer, Integer> metaQuestMap = getMetaQuestMap(i, i + SLICE - 1, con);
				for (Integer meta_Id : metaQuestMap.keySet()) {
					prepareMetainf(pw, con, meta_Id, metaQuestMap);
				}
				// The connection goes back to the pool and a new one is taken after every slice.
				DBConnectionPoolFactory.getPool().releaseCon(con);
				con = DBConnectionPoolFactory.getPool().getCon();
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (pw != null) {
				pw.println(e.getClass().getSimpleName() + "Message: " + e.getMessage());
			}
		} finally {
			DbUtils.closeQuietly(con);
			if (pw != null) {
				pw.println("End WhiteKeyPreparation: " + new Date(System.currentTimeMillis()));
				pw.close();
			}
		}

		// Ends the JVM with status 0 once the log is closed, whether or not the run stopped on a
		// caught exception.
		System.exit(0);
	}

}
