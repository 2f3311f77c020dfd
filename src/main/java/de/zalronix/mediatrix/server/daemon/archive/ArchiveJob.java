/*
 * Archives finished cases of one project and deletes their content; ArchiveDaemonModel schedules
 * it once a day for each active project. execute selects the project's cases that have no open
 * question and whose latest editing end lies before now minus the configured minimum age. Each
 * case is copied into the ICaseArchive, then flagged archived and committed. Its questions are
 * then deleted in committed chunks, together with their answers, emails, attachments and linked
 * rows. Each case and each chunk uses its own pooled connection, and the project's lastrun is
 * stamped at the end.
 */
package de.zalronix.mediatrix.server.daemon.archive;

import de.zalronix.base.MXProperties;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.CaseArchiveFactory;
import de.zalronix.mediatrix.api.interfaces.ICaseArchive;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectArchiveSetting;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.email.AbstractEmailJob;
import de.zalronix.utils.MemoryDebugger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;

public class ArchiveJob extends AbstractEmailJob {

    /**
     * Maximum number of questions deleted per transaction in removeQuestions; 250 questions commit
     * as 100, 100 and 50.
     */
    private static final int COMMIT_INTERVAL = 100;
    public ArchiveJob(String unit, Project project) {
        super(unit, project);
    }

    /**
     * Exceptions are caught here because the job runs under scheduleWithFixedDelay, where a task
     * that throws gets no further runs.
     */
    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    private void execute() {
        Log.message("ArchiveJob runs with unit: " + getUnit());
        // The unit name is set on the shared UnitDirectory before any connection is taken from the
        // pool or any API is called.
        UnitDirectory.getInstance().getUnitInfo().setUnitName(getUnit());
        Connection con = DBConnectionPoolFactory.getPool().getCon();
        try {
            ProjectArchiveSetting archiveSettings = getProject().getArchiveSettings();
            archiveForEachCaseInProject(archiveSettings.getMinAge());
            // The cases are handled on their own connections; this one is committed only when
            // auto-commit is off, and it always goes back to the pool in finally.
            if (!con.getAutoCommit()) {
                con.commit();
            }
        } catch (SQLException e) {
            Log.exception(e);
        } finally {
            DBConnectionPoolFactory.getPool().releaseCon(con);
        }
    }

    /**
     * archivAlter counts days: with 30 the threshold is this moment minus 30 days, and only cases
     * whose latest editing end is older than that are archived.
     */
    private void archiveForEachCaseInProject(int archivAlter) throws SQLException {
        try (Connection localCon = DBConnectionPoolFactory.getPool().getCon()) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -1 * archivAlter);
            ICaseArchive va = CaseArchiveFactory.getCaseArchive(localCon, getProject());
            long threshold = c.getTimeInMillis();
            // selectCasesToArchive
            Map<Integer, Long> casesIdToYoungestAge = selectCasesToArchive(localCon, threshold);

            // Iterates in HashMap key order, so cases are archived in no particular order; a
            // SQLException escaping archive ends the loop and skips the lastrun update.
            for (Integer vid : casesIdToYoungestAge.keySet()) {
                archive(vid, va);
            }
            // Insert LastRun
            updateProjectArchivLastRun(localCon, getProject().getId(), System.currentTimeMillis());
        }

    }
    /**
     * selectCasesToArchive from Project
     * @param con
     * @param threshold
     * @return the not archived Cases
     * @throws SQLException
     */
    private Map<Integer, Long> selectCasesToArchive(Connection con, long threshold) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        HashMap<Integer, Long> vidYounges = new HashMap<Integer, Long>();
        try {
            // Keeps cases of this project with standardvorgang, archiv and geloeschtam all 0 and
            // with no question whose status is not 'erledigt' and whose orgin is 0. For each such
            // case it reports the greatest bearbeitungsende among its questions.
            ps = con
                    .prepareStatement(
                            "SELECT v.id AS vid, MAX(f.bearbeitungsende) AS editingend "
                                    + "FROM vorgang v INNER JOIN frage f ON v.id = f.vorgangid  INNER JOIN teilprojekt t ON t.id = f.teilprojektid "
                                    + "WHERE v.standardvorgang = 0  AND v.archiv = 0 AND v.geloeschtam = 0 "
                                    + "AND t.projektid = ? "
                                    + "GROUP BY v.id "
                                    + "HAVING 0 = (SELECT COUNT(*) FROM frage fr   WHERE fr.status <> 'erledigt' AND fr.orgin=0 AND fr.vorgangid = v.id)",
                            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // With MySQL Connector/J, a fetch size of Integer.MIN_VALUE on a forward-only,
            // read-only statement streams rows one by one instead of buffering the whole result.
            if (MXProperties.isMySql()) {
                ps.setFetchSize(Integer.MIN_VALUE);
            }

            ps.setInt(1, getProject().getId());
            rs = ps.executeQuery();
            while (rs.next()) {
                MemoryDebugger.out();
                int vid = rs.getInt("vid");
                // A NULL maximum reads as 0 through getLong, which is below any positive
                // threshold, so such a case is selected.
                long youngest = rs.getLong("editingend");
                // Strict comparison: a case whose editing end equals the threshold waits for a
                // later run.
                if (youngest < threshold) {
                    vidYounges.put(vid, youngest);
                }
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return vidYounges;
    }

    /**
     * updateProjectArchivLastRun
     * @param con
     * @param projectId 
     * @param lastRun
     * @throws SQLException
     */
    private void updateProjectArchivLastRun(Connection con, int projectId, long lastRun) throws SQLException {
        PreparedStatement psu = null;
        try {
            // Only updates an existing projektarchiv row; if the project has no row, the update
            // matches 0 rows and nothing is inserted.
            psu = con.prepareStatement("UPDATE projektarchiv SET lastrun = ? WHERE projektid = ?");
            psu.setLong(1, lastRun);
            psu.setInt(2, projectId);
            psu.executeUpdate();
        } finally {
            DbUtils.closeQuietly(psu);
        }

    }

    /**
     * This method copies the case specified with the given vid into the case archive.
     * On success archived flag of Case and it's associated entries will be set and 
     * the case content will be removed from relevant tables.
     * 
     * @param vid
     * @param va
     * @throws SQLException
     */
    private void archive(int vid, ICaseArchive va) throws SQLException{
        try (Connection localCon = DBConnectionPoolFactory.getPool().getCon()) {
            // Auto-commit is switched off so that the load, the flag update and the commits below
            // are explicit transactions on this connection.
            if (localCon.getAutoCommit()) {
                localCon.setAutoCommit(false);
            }
            Case v = API.getServerAPI().getCaseAPI().load(localCon, vid);
            // A case that cannot be loaded, or that is already flagged archived, is skipped
            // without touching the archive.
            if (v == null) {
                return;
            }
            
            if (v.isArchived()) {
                return;
            }

            try {
                // Ends the transaction opened by the load before the archive copy is made.
                localCon.commit();
                // The case is flagged and its questions removed only when the archive reports
                // success; a false result leaves the case unchanged.
                if (va.putIntoArchive(getProject(), v)) {
                    try {
                        v.setArchived(true);
                        API.getServerAPI().getCaseAPI().store(localCon, v);
                        // The archived flag is committed before any question is deleted, so if
                        // deletion fails the case stays flagged and the rollback below reaches
                        // only uncommitted work.
                        localCon.commit();

                        List<Question> loadQuestion = API.getServerAPI().getCaseAPI().loadQuestion(localCon, v.getId());
                        if (loadQuestion != null) {
                            // Deletion runs on separate connections in chunks, so each committed
                            // chunk stays deleted even if a later chunk fails.
                            removeQuestions(loadQuestion);
                        }
                    } catch (Exception e) {
                        Log.exception(e);
                        localCon.rollback();
                    }
                }
                // Commits whatever is still pending; after a false putIntoArchive there is nothing
                // left to commit.
                localCon.commit();
            } catch (Exception e) {
                localCon.rollback();
                Log.exception(e);
            }
        }
    }
        
        /**
         * removeQuestions
         * removes the questions in chunks of COMMIT_INTERVAL, each chunk
         * committed on its own, then recurses on the rest
         * @param loadQuestion
         */
        private void removeQuestions(List<Question> loadQuestion) throws SQLException {
            // The passed list is consumed: each call removes up to one chunk from its front and
            // then recurses on the rest, stopping at an empty list. For 250 questions the calls
            // handle 100, 100 and 50, followed by one call with an empty list.
            if (loadQuestion!=null && !loadQuestion.isEmpty()) {
                List<Question> tempQuestions = loadQuestion;
            
                try (Connection localCon = DBConnectionPoolFactory.getPool().getCon()) {
                    // A chunk is committed as a whole; if remove throws, the connection is closed
                    // without a commit, the exception propagates and earlier chunks stay deleted.
                    localCon.setAutoCommit(false);
                    int maxSize = tempQuestions.size() > COMMIT_INTERVAL ? COMMIT_INTERVAL : tempQuestions.size();
                    for (int i = 0; i < maxSize; i++) {
                        // Always index 0, since each processed question is removed from the front
                        // of the list right after.
                        Question question = tempQuestions.get(0);
                        remove(localCon, question);
                        tempQuestions.remove(0);
                    }
                    localCon.commit();
                }
    
                removeQuestions(tempQuestions);
            }
        }

    
    
    /**
     * @param con 
     * @param frage
     * @throws SQLException
     */
    protected void remove(Connection con, Question frage) throws SQLException {
        // Answers go first because removeAnnotation finds the case through the frage row, which
        // must still exist at that point.
        for ( Answer antwort : API.getServerAPI().getQuestionAPI().loadAnswers(con, frage.getId(), true)) {
            remove(con, antwort);
        }
        // Rows that reference the question by its id or its email id are deleted before the frage
        // row itself.
        removeSchlagworte(con, frage);
        removeLog(con, frage);
        removeAttachments(con, frage);
        removeTextbausteine(con, frage);
        removeMetainformation(con, frage);
        removeChecklistlog(con, frage);

        PreparedStatement ps = null;

        try {
            ps = con.prepareStatement("DELETE FROM frage WHERE id = ?");
            ps.setInt(1, frage.getId());
            
            int result = ps.executeUpdate();
    
            Log.message("frage " + frage.getId() + " deleted with result-code: " + result);
            
            // The email row is deleted after the frage row; removeEmail repeats the attachment
            // delete for the same email id, which by then matches no rows.
            removeEmail(con, frage);

        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    /**
     * checklist_frage_log rows are matched by question id.
     */
    private void removeChecklistlog(Connection con, Question frage) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement("DELETE FROM checklist_frage_log WHERE frageid = ?");
            int questionId = frage.getId();
            ps.setInt(1, questionId);
            int result = ps.executeUpdate();
            Log.message("checklistlog: " + result + " entries deleted for question " + questionId);
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    /**
     * Serves both questions and answers, since both are emails; rows match on the email id, and
     * instanceof only picks the word used in the log.
     */
    private void removeMetainformation(Connection con, Email email) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement("DELETE FROM metainformation WHERE emailid = ?");
            ps.setInt(1, email.getEmailId());
            int result = ps.executeUpdate();
            String type = (email instanceof Answer)?"answer":"question";
            Log.message("metainformation: " + result + " entries deleted for "+type+' ' + email.getEmailId());
        } finally {
            DbUtils.closeQuietly(ps);
        }
        
    }   
    
    /**
     * Attachments, metainformation and annotations are cleared before the antwort row is deleted,
     * and its email row after it.
     */
    protected void remove(Connection con, Answer antwort) throws SQLException {
        removeAttachments(con, antwort);
        removeMetainformation(con, antwort);
        removeAnnotation(con, antwort);

        PreparedStatement ps = null;

        try {
            ps = con.prepareStatement("DELETE FROM antwort WHERE id = ?");
            ps.setInt(1, antwort.getId());
            
            int result = ps.executeUpdate();

            Log.message("antwort " + antwort.getId() + " deleted with result-code: " + result);
            
            removeEmail(con, antwort);
    
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }
    
    private void removeAnnotation(Connection con, Answer answer) throws SQLException {
        PreparedStatement ps = null;
        try {
            // Annotations belong to the answer's case, found through its question.
            ps = con.prepareStatement("DELETE FROM annotation WHERE caseid = (SELECT vorgangid FROM frage WHERE id = ?)");
            int answerId = answer.getId();
            // Binds the answer's question id, which the subquery maps to that question's case. All
            // annotations of the case are deleted, so later answers of the same case delete 0
            // rows.
            ps.setInt(1, answer.getQuestionId());
            int result = ps.executeUpdate();
            Log.message("annotation: " + result + " entries deleted for answer " + answerId);
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    /**
     * Both callers run this after deleting their own frage or antwort row; the attachment pass
     * repeats theirs and deletes 0 rows.
     */
    protected void removeEmail(Connection con, Email antwort) throws SQLException {
        removeAttachments(con, antwort);

        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement("DELETE FROM email WHERE id = ?");
            ps.setInt(1, antwort.getEmailId());
            
            final int result = ps.executeUpdate();

            Log.message("email " + antwort.getEmailId() + " deleted with result-code: " + result);
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    /**
     * Löscht alle Logbucheinträge, die das Team in Zusammenhang mit der
     * zu löschenden Frage gemacht hat.
     * 
     * @param con
     * @param frage
     * @throws SQLException 
     */
    protected void removeLog(Connection con, Question frage) throws SQLException {
    	
    	PreparedStatement ps = null;
    			
    	try {
            // Log rows are matched by question id rather than email id.
            ps = con.prepareStatement("DELETE FROM mitarbeiterlog WHERE frageid = ?");
            ps.setInt(1, frage.getId());
            
            int result = ps.executeUpdate();
            Log.message("Mitarbeiterlog: " + result + " entries deleted for frage " + frage.getId());
            
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }
    
    protected void removeSchlagworte(Connection con, Question frage) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement("DELETE FROM schlagwortfrage WHERE frageid = ?");
            ps.setInt(1, frage.getId());
            
            int result = ps.executeUpdate();
            Log.message("Schlagwortfrage: " + result + " entries deleted for frage " + frage.getId());
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }
    
    /**
     * Rows in txtsems, txtlink and txtindex are matched on the question's email id. Each statement
     * is closed in its own finally, so a failure closes it, propagates and skips the later
     * deletes.
     */
    protected void removeTextbausteine(Connection con, Question frage) throws SQLException {
        PreparedStatement ps = null;
        
        // Textmodule löschen
        try {
            ps = con.prepareStatement("DELETE FROM txtsems WHERE emailid = ?");
            ps.setInt(1, frage.getEmailId());
            
            int result = ps.executeUpdate();
            Log.message("txtsems: " + result + " entries deleted for frage " + frage.getId());
        } finally {
            DbUtils.closeQuietly(ps);
        }
        
        // Textbausteine löschen
        PreparedStatement ps2 = null;
        try {
            ps2 = con.prepareStatement("DELETE FROM txtlink WHERE emailid = ?");
            ps2.setInt(1, frage.getEmailId());
            
            int result = ps2.executeUpdate();
            Log.message("txtlink: " + result + " entries deleted for frage " + frage.getId());
        } finally {
            DbUtils.closeQuietly(ps2);
        }        
        
        // Textmodul-Index-Einträge löschen
        PreparedStatement ps3 = null;
        try {
	    	ps3 = con.prepareStatement("DELETE FROM txtindex WHERE emailid = ?");
	        ps3.setInt(1, frage.getEmailId());
	        
	        int result = ps3.executeUpdate();
	        Log.message("txtindex: " + result + " entries deleted for frage " + frage.getId());
        } finally {
			DbUtils.closeQuietly(ps3);
        }
    }

    protected void removeAttachments(Connection con, Email email) throws SQLException {
        PreparedStatement ps = null;
        try {
            // Keyed by email id, so the same method serves questions, answers and the email pass.
            ps = con.prepareStatement("DELETE FROM attachment WHERE emailid = ?");
            ps.setInt(1, email.getEmailId());
            
            int result = ps.executeUpdate();
            Log.message("attachment: " + result + " entries deleted for frage " + email.getEmailId());
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

}
