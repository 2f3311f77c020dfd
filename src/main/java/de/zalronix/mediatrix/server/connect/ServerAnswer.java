/*
 * Reads, writes, searches and physically deletes answers in the antwort table, on top of the email
 * handling inherited from ServerEmail. The inherited load, store and deletePhysically calls handle
 * the email part of the same Answer object. The answer-specific SQL comes from the class's
 * property file and is read once in the constructor; the search methods instead build SQL at run
 * time from joins of frage, antwort, email and vorgang. Most methods rethrow SQLException
 * unchanged, while other exceptions are logged and turned into null or false. Storing a finished
 * answer also refreshes the last send time kept on its question.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.server.ISAnswer;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.HTMLTemplate;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.search.IdSearchParameters;
import de.zalronix.mediatrix.data.serverresults.SearchExternalAnswerResult;
import de.zalronix.mediatrix.modules.htmltmpl.TemplateMaker;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.util.ServerObjectsControlRules;
import de.zalronix.utils.HTMLDetection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.dbutils.DbUtils;

/**
 * Each public method takes the Connection from its caller and closes only the statements and
 * result sets it opens itself.
 */
public class ServerAnswer extends ServerEmail implements ISAnswer {
    /**
     * SQL texts taken from the class's property file by the constructor; each call prepares a new
     * statement from them, so a field left null by a failed constructor makes its method fail when
     * it calls toString.
     */
    private MXString sloadAnswer;
    private MXString sinsertAnswer;
    private MXString supdateAnswer;

    private MXString sdeletePhys;
    private MXString sfindAnswer;
    private MXString sfindAnswerForId;
    /**
     * Must contain the _INPLACE_ marker, which searchAnswers replaces with the subproject IN
     * clause.
     */
    private MXString sfindAnswerPatternAll;
    private MXString sgetSubprojectIDForAnswer;


    public ServerAnswer() {
        try {
            // If loading the properties fails, the exception is only logged and the constructor
            // still completes, leaving the remaining fields null.
            MXProperties p = MXProperties.loadForClass(ServerAnswer.class);
            this.sloadAnswer = p.get("loadAntwort");
            this.sinsertAnswer = p.get("insertAntwort");
            this.supdateAnswer = p.get("updateAntwort");


            this.sdeletePhys = p.get("deletePhys");
            this.sfindAnswer = p.get("findAntwort");
            this.sfindAnswerForId = p.get("findAntwortZurId");
            this.sfindAnswerPatternAll = p.get("findAntwortMusterAlle");
            this.sgetSubprojectIDForAnswer = p.get("getTeilprojektIDForAntwort");
        } catch (Exception ex) {
            Log.exception(ex, true);
        }

    }

    /**
     * Loads one answer by its id: the pre-load rule runs first, then the answer row is read and
     * turned into an Answer by createAnswer, then the inherited load fills in the email part, and
     * finally the post-load rule runs. Returns null when no row matches or when a non-SQL
     * exception is logged.
     */
    @Override
    public Answer load(Connection con, int id, boolean full) throws SQLException {
        Answer myAntwort = null;
        try {
            ServerObjectsControlRules.preAntwortLoad(con, id);

            PreparedStatement loadAntwort = null;
            ResultSet rs = null;
            try {
                loadAntwort = con.prepareStatement(this.sloadAnswer.toString());
                loadAntwort.setInt(1, id);

                rs = loadAntwort.executeQuery();
                if (rs.next()) {
                    myAntwort = createAnswer(con, rs);
                }
            } finally {
                DbUtils.closeQuietly(rs);
                DbUtils.closeQuietly(loadAntwort);
            }

            // The email part is loaded only when a row was found; the post-load rule below is
            // called even when the result is null.
            if (myAntwort != null) {
                super.load(con, myAntwort, full);

            }

            ServerObjectsControlRules.postAntwortLoad(con, myAntwort);
            return myAntwort;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return null;
        }
    }

    /**
     * Same flow as load, but it finds the answer through the id of its email and uses the matching
     * pre and post rules. Only the first row of the result is used.
     */
    public Answer loadByEmailId(Connection con, int emailid, boolean full) throws SQLException {
        Answer myAntwort = null;
        PreparedStatement findAntwort = null;
        ResultSet rs = null;
        try {
            ServerObjectsControlRules.preAntwortLoadByEmailid(con, emailid);

            findAntwort = con.prepareStatement(this.sfindAnswer.toString());
            findAntwort.setInt(1, emailid);

            rs = findAntwort.executeQuery();
            if (rs.next()) {
                myAntwort = createAnswer(con, rs);
                super.load(con, myAntwort, full);

            }


            ServerObjectsControlRules.postAntwortLoadByEmailid(con, myAntwort);
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex);
            return null;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(findAntwort);
        }
        return myAntwort;
    }


    /**
     * Finds an answer by message id, limited to the given subprojects. A null or blank msgid
     * returns null before any query runs; subprojectIds must not be null once rows are found.
     * Unlike load, no pre or post control rules are called here.
     */
    @Override
    public Answer searchMsgId(Connection con, String msgid, boolean full, int[] subprojectIds) throws SQLException {

        if ((msgid == null) || (msgid.trim().equals(""))) {
            return null;
        }
        Answer myAntwort = null;
        PreparedStatement findAntwortZurId = null;
        ResultSet rs = null;
        try {
            findAntwortZurId = con.prepareStatement(this.sfindAnswerForId.toString());
            // The message id is encoded with UTFCodec before binding, the same encoding that store
            // applies to the text it writes.
            findAntwortZurId.setString(1, UTFCodec.encode(msgid));
            rs = findAntwortZurId.executeQuery();
            // Every row is turned into an Answer, but only rows whose teilprojektid is in
            // subprojectIds are kept, and a later match replaces an earlier one. Example: rows
            // from subprojects 3 and 8, in that order, with subprojectIds {3, 8} give the answer
            // from subproject 8.
            while (rs.next()) {
                boolean foundInProjekt = false;
                Answer temp = createAnswer(con, rs);
                int teilprojektid = rs.getInt("teilprojektid");
                for (int i = 0; i < subprojectIds.length; i++) {
                    if (subprojectIds[i] == teilprojektid) {
                        foundInProjekt = true;
                        break;
                    }
                }
                if (foundInProjekt) {
                    myAntwort = temp;
                }

            }


            // The email part is loaded just once, for the row that won.
            if (myAntwort != null) {
                super.load(con, myAntwort, full);

            }
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex);
            return null;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(findAntwortZurId);
        }
        return myAntwort;
    }


    /**
     * Saves an answer and its email part under a lock object that SyncFactory returns for the
     * connection and answer. The control rules wrap the write, and the inherited store runs first.
     * An answer with id 0, or one with an archive id above 0, is inserted; any other answer is
     * updated by its id.
     */
    @Override
    public boolean store(Connection con, Answer answer) throws SQLException {
        Object sync = SyncFactory.getSync().getSyncObject("store", new Object[]{con, answer});
        synchronized (sync) {
            if (answer != null) {

                try {
                    ServerObjectsControlRules.preAntwortStore(con, answer);
                    super.store(con, answer);

                    // Example: id 0 with archive id 0 gets a new id from the sequencer; archive id
                    // 42 makes the row be inserted with id 42 and clears the archive id, whatever
                    // the current id is.
                    if ((answer.getId() == 0) || (answer.getArchiveId() > 0)) {
                        // a new answer gets a sequencer id, a restored one gets its archive id back
                        if (answer.getArchiveId() == 0) {
                            int newId = ServerSequencer.GetId("antwort");
                            answer.setId(newId);
                        } else {
                            answer.setId(answer.getArchiveId());
                            answer.setArchiveId(0);
                        }
                        // Ten values are bound in the order the insert SQL expects them, including
                        // the deletion time, and the header check flag is written as 1 or 0.
                        PreparedStatement insertAntwort = null;
                        try {
                            insertAntwort = con.prepareStatement(this.sinsertAnswer.toString());
                            insertAntwort.setInt(1, answer.getId());
                            insertAntwort.setString(2, UTFCodec.encode(answer.getComment()));
                            insertAntwort.setString(3, UTFCodec.encode(answer.getStatus()));
                            insertAntwort.setInt(4, answer.getEmailId());
                            insertAntwort.setInt(5, answer.getQuestionId());
                            insertAntwort.setInt(6, answer.getLockedBy());
                            insertAntwort.setLong(7, answer.getLockedAt());
                            insertAntwort.setLong(8, answer.getDeletedAt());
                            insertAntwort.setLong(9, answer.getSendTime());
                            insertAntwort.setInt(10, answer.isHeaderCheck() ? 1 : 0);
                            insertAntwort.executeUpdate();
                        } finally {
                            DbUtils.closeQuietly(insertAntwort);
                        }
                    } else {
                        // The update binds nine values with the id last, for its WHERE clause, and
                        // unlike the insert it binds no deletion time.
                        PreparedStatement updateAntwort = null;
                        try {
                            updateAntwort = con.prepareStatement(this.supdateAnswer.toString());
                            updateAntwort.setString(1, UTFCodec.encode(answer.getComment()));
                            updateAntwort.setString(2, UTFCodec.encode(answer.getStatus()));
                            updateAntwort.setInt(3, answer.getEmailId());
                            updateAntwort.setInt(4, answer.getQuestionId());
                            updateAntwort.setInt(5, answer.getLockedBy());
                            updateAntwort.setLong(6, answer.getLockedAt());
                            updateAntwort.setLong(7, answer.getSendTime());
                            updateAntwort.setInt(8, answer.isHeaderCheck() ? 1 : 0);
                            updateAntwort.setInt(9, answer.getId());


                            updateAntwort.executeUpdate();
                        } finally {
                            DbUtils.closeQuietly(updateAntwort);
                        }


                    }

                    ServerObjectsControlRules.postAntwortStore(con, answer);
                } catch (SQLException ex) {
                    throw ex;
                } catch (Exception ex) {
                    Log.exception(ex, true);
                    return false;
                }
            } else {
                // A null answer is only logged; the method still goes on to return true.
                Log.message("ServerAntwort store: Die Antwort ist null");
            }
            // This runs outside the try above, so its exceptions propagate. For an answer that is
            // not deleted and has the status erledigt or zwischenbescheid, the question's last
            // send time is recomputed from all such answers and written back through
            // updateQuestionColumns.
            if (answer != null && (answer.getDeletedAt() == 0)
                    &&
                    ((answer.getStatus().equals("erledigt")) || (answer.getStatus().equals("zwischenbescheid")))) {
                updateQuestionColumns(con, answer.getQuestionId(), calculateLastSendTime(con, answer.getQuestionId()));
            }
            return true;
        }
    }


    /**
     * Builds and runs a search over answers that belong to a case, from the filled-in criteria.
     * Values for the placeholders are collected in whereCond in the same order the matching text
     * is appended, then bound by position. email, subject, content, comment and statustext must
     * not be null, because equals or isEmpty is called on them; an empty string leaves that filter
     * out.
     */
    public List<SearchExternalAnswerResult> externalSearchAnswer(Connection con, String email, String subject, String content, String comment, int emailType, int mid, String statustext, List<Integer> subprojectVec, List<Long> dateVec, boolean useSendDate)
            throws SQLException {
        List<SearchExternalAnswerResult> result = new ArrayList<SearchExternalAnswerResult>();

        boolean subprojectExists = subprojectVec != null && !subprojectVec.isEmpty();
        String teilprojekt = "";
        String teilprojektCond = "";

        StringBuffer sqlString = new StringBuffer();
        Vector<Comparable> whereCond = new Vector<Comparable>();

        // With subprojects given, the teilprojekt table joins the FROM list and
        // frage.teilprojektid must be in the list.
        if (subprojectExists) {
            teilprojekt = ",teilprojekt ";
            teilprojektCond = "AND frage.teilprojektid=teilprojekt.id AND"
                    + SqlInBuilder.makeSQLInFromList("frage.teilprojektid", TransformList.numbersToStrings(subprojectVec), true);
        }

        sqlString.append("SELECT antwort.id AS antwortid, frage.id AS frageid, vorgang.id AS vorgangid, email.subject AS subject, email.emaildate AS emaildate FROM frage,antwort,email,vorgang ");
        sqlString.append(teilprojekt);
        sqlString.append("WHERE antwort.emailid=email.id AND antwort.frageid=frage.id AND frage.vorgangid=vorgang.id AND antwort.geloeschtam=0 AND frage.vorgangid>0 AND frage.orgin=0 AND frage.servicecenter=0 ");
        sqlString.append(teilprojektCond);

        // The address is lowercased, wrapped in % wildcards and bound twice, once for the sender
        // and once for the receiver. Example: "Info" becomes "%info%".
        if (!email.equals("")) {
            sqlString.append("AND (email.sender like ? OR email.receiver like ?) ");
            email = "%" + email.toLowerCase() + "%";
            whereCond.add(email);
            whereCond.add(email);
        }

        // On Oracle the three text filters are skipped here and added later through likeSettings,
        // so whereCond receives no value for them.
        if (!subject.equals("") && !MXProperties.isOracle()) {
            sqlString.append("AND email.subject like ? ");
            subject = "%" + subject + "%";
            whereCond.add(subject);
        }

        if (!content.equals("") && !MXProperties.isOracle()) {
            sqlString.append("AND email.body like ? ");
            content = "%" + content + "%";
            whereCond.add(content);
        }

        if (!comment.equals("") && !MXProperties.isOracle()) {
            sqlString.append("AND antwort.anmerkung like ? ");
            content = "%" + comment + "%";
            whereCond.add(content);
        }

        // An emailType of -1 means no type filter.
        if (emailType != -1) {
            sqlString.append("AND email.typ=? ");
            whereCond.add(emailType);
        }

        // Matches mid and its negative. Example: mid 5 binds 5 and -5.
        if (mid != 0) {
            sqlString.append("AND (email.mid=? OR email.mid=?) ");
            whereCond.add(mid);
            whereCond.add(-mid);
        }

        if (!statustext.isEmpty()) {
            sqlString.append("AND antwort.status=? ");
            whereCond.add(statustext);
        }

        // Only the first two entries of dateVec are used, as an inclusive range over either the
        // answer send time or the email date.
        if (dateVec != null && !dateVec.isEmpty()) {
            if (useSendDate) {
                sqlString.append("AND antwort.sendtime between ? AND ? ");
            } else {
                sqlString.append("AND email.emaildate between ? AND ? ");
            }
            whereCond.add(dateVec.get(0));
            whereCond.add(dateVec.get(1));

        }

        sqlString.append("AND frage.vorgangid=vorgang.id AND vorgang.geloeschtam=0 ");

        // limitSettings is applied before the Oracle LIKE conditions are added.
        String sqlText = MXProperties.limitSettings(sqlString.toString());

        if (MXProperties.isOracle()) {
            sqlText = likeSettings(sqlText, "email", "body", content, false, true);
            sqlText = likeSettings(sqlText, "email", "subject", subject, false, true);
            sqlText = likeSettings(sqlText, "antwort", "anmerkung", comment, false, true);
        }

        PreparedStatement stmt = con.prepareStatement(sqlText);
        ResultSet rs = null;
        try {

            // Parameter indexes start at 1, so entry i of whereCond fills placeholder i + 1.
            for (int i = 0; i < whereCond.size(); i++)
                stmt.setObject(i + 1, whereCond.get(i));

            rs = stmt.executeQuery();

            while (rs.next()) {
                SearchExternalAnswerResult answerResult = new SearchExternalAnswerResult();
                answerResult.setId(rs.getInt("antwortid"));
                answerResult.setQuestionId(rs.getInt("frageid"));
                answerResult.setCaseId(rs.getInt("vorgangid"));
                answerResult.setSubject(UTFCodec.decode(rs.getString("subject")));
                answerResult.setDate(rs.getLong("emaildate"));
                result.add(answerResult);
            }

            rs.close();
            stmt.close();
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(stmt);
        }

        // The collected rows are handed to orderList before being returned.
        result = orderList(result, false);

        return result;

    }


    /**
     * Returns the ids found by the stored pattern query, with the condition builder adding LIKE,
     * date, status, mid, address and type conditions. Returns null when a non-SQL exception is
     * logged. monitored must not be null whenever mid is set or statustext is "alle".
     */
    public List<Integer> searchAnswers(Connection con, String subject, String body, List<Integer> subprojects, List<Long> date, boolean useSendDate, String statustext, String comment, Integer type, Integer mid, String email, Boolean monitored)
            throws SQLException {
        List<Integer> ergebnis = new ArrayList<Integer>();
        ComplexConditionBuilder conditionBuilder = new ComplexConditionBuilder();

        try {
            String sqlstatement = sfindAnswerPatternAll.toString();
            // Subject, body and comment are turned into parameterised LIKE conditions by
            // likeSettingsPst and collected in the builder.
            likeSettingsPst("email", "subject", subject, false, true, conditionBuilder);
            likeSettingsPst("email", "body", body, true, true, conditionBuilder);
            likeSettingsPst("antwort", "anmerkung", comment, true, true, conditionBuilder);

            String temp = "";
            // Datum
            if ((date != null) && (!date.isEmpty())) {
                // Both bounds are inclusive and use the first two entries of date, against
                // sendtime or emaildate depending on useSendDate.
                if (useSendDate) {
                    temp = "  sendtime >= ? and sendtime <= ?";
                } else {
                    temp = "  emaildate >= ? and emaildate <= ?";
                }
                conditionBuilder.add(temp,
                        new IParameterSetter[]{ParameterSetterFactory.create(date.get(0).longValue()),
                        ParameterSetterFactory.create(date.get(1).longValue())});
            }
            //String Status:
            if ((statustext != null) && (!statustext.equals("alle"))) {
                // The status "alle" means no status filter; any other non-null status must match
                // exactly.
                temp = "  antwort.status=" + tosql(statustext);
                conditionBuilder.add(temp);
            }
            // mit Bedingung für Status "ueberwacht" und Statustext "alle"
            if ((statustext != null) && (statustext.equals("alle")) && (monitored.booleanValue())) {
                // With status "alle" and monitored set, answers with the status ueberwacht are
                // excluded.
                temp = "  antwort.status <> 'ueberwacht'";
                conditionBuilder.add(temp);
            }

            // MID ?
            if (mid != null) {
                // The sign of mid is chosen by status: positive for ueberwacht, otherwise
                // negative, unless monitored forces the positive value. Example: mid 7 with status
                // "offen" and monitored false gives email.mid = -7; with monitored true it gives
                // 7.
                int id = (statustext != null) && (statustext.equals("ueberwacht")) ? mid : -mid;
                if (monitored.booleanValue()) {
                    id = mid;
                }
                temp = " email.mid = " + id;
                conditionBuilder.add(temp);
            }

            // ist Mail adresse angegeben ?
            if ((email != null) && (!email.trim().equals(""))) {
                // The same wildcard-wrapped and encoded address is checked against both the sender
                // and the receiver.
                temp = new StringBuilder().append(" (email.sender like ")
                        .append(tosql(UTFCodec.encode(setWildCards(email, true)))).append(" OR ").append(" email.receiver like ")
                        .append(tosql(UTFCodec.encode(setWildCards(email, true)))).append(")").toString();
                conditionBuilder.add(temp);
            }

            // Typ ?
            if (Email.typeExists(type)) {
                // The type condition is added only for a value that Email.typeExists accepts.
                temp = "  typ = " + type;
                conditionBuilder.add(temp);
            }


            if(subprojects == null) {
                subprojects = new ArrayList<Integer>();
            }
            // use a placeholder id if the list is empty
            if(subprojects.isEmpty()) {
                // -1 is added to the passed list itself, so a caller's non-null list holds it
                // afterwards.
                subprojects.add(-1);
            }

            // Only the first _INPLACE_ in the pattern is replaced, by text before it plus the IN
            // clause plus text after it. If the marker is missing, indexOf gives -1, substring
            // throws, and the method logs the exception and returns null.
            String replacement = "_INPLACE_";
            String sqlIn = SqlInBuilder.makeSQLInFromList("frage.teilprojektid", TransformList.numbersToStrings(subprojects), true);
            String s = sqlstatement.substring(0, sqlstatement.indexOf(replacement)) + sqlIn;
            sqlstatement = s + sqlstatement.substring(sqlstatement.indexOf(replacement) + replacement.length());

            // The collected conditions are put into the statement after its WHERE keyword.
            sqlstatement = conditionBuilder.insertAfterWhere(sqlstatement);

            /*************** Suche durchführen **************************** */
            PreparedStatement st = null;
            ResultSet rs = null;
            try {
                st = con.prepareStatement(MXProperties.limitSettings(sqlstatement));
                // Builder parameters are bound from index 1, so the pattern itself must hold no
                // other placeholders.
                conditionBuilder.setParameters(st, 1);
                rs = st.executeQuery();
                while (rs.next())
                    ergebnis.add(new Integer(rs.getInt(1)));
            } finally {
                DbUtils.closeQuietly(rs);
                DbUtils.closeQuietly(st);
            }

        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return null;
        }
        return ergebnis;
    }

    /**
     * Deletes the answer row with the stored SQL, then removes the email part through the
     * inherited deletePhysically. Returns true once both have run, and false if a non-SQL
     * exception is logged.
     */
    public boolean delete_phys(Connection con, Answer answer) throws SQLException {
        try {
            PreparedStatement st = null;
            try {
                st = con.prepareStatement(this.sdeletePhys.toString());
                st.setInt(1, answer.getId());
                st.executeUpdate();
            } finally {
                DbUtils.closeQuietly(st);
            }
            super.deletePhysically(con, answer);
            return true;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex);
        }
        return false;
    }

    /**
     * Returns the subproject id from the first column of the first row, or null when the answer is
     * not found or a non-SQL exception is logged.
     */
    public Integer getSubprojectIdForAnswer(Connection con, int id) throws SQLException {
        Integer result = null;
        try {
            PreparedStatement st = null;
            ResultSet rs = null;
            try {
                st = con.prepareStatement(this.sgetSubprojectIDForAnswer.toString());
                st.setInt(1, id);
                rs = st.executeQuery();
                if (rs.next()) {
                    result = new Integer(rs.getInt(1));
                }
            } finally {
                DbUtils.closeQuietly(rs);
                DbUtils.closeQuietly(st);
            }
            return result;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        }

        return null;
    }

    /**
     * @param minID         minimial antwort id to find Cases for
     * @param maxID         maximal antwort id to find Cases for
     * @param userID        user id
     * @param zustaendigkeiten List with Responsibilities..
     * @return List<Case>
     * @throws SQLException
     * @deprecated use {@link #getAnswersByIdRange(Connection, IdSearchParameters)} instead
     */
    @Deprecated
    public List<Case> getAnswerById(Connection con, int minID, int maxID, int userID, List<Integer> zustaendigkeiten) throws SQLException {
        // Repacks the old arguments into IdSearchParameters for the range search.
        IdSearchParameters parameters = new IdSearchParameters();
        parameters.setMinId(minID);
        parameters.setMaxId(maxID);
        parameters.setOperatorId(userID);
        parameters.setResponsibilities(zustaendigkeiten);
        return getAnswersByIdRange(con, parameters);
    }

    /**
     * Returns the distinct cases whose answers have ids in the inclusive range from min to max and
     * are not deleted. It leaves out escalations, questions with a non-zero orgin and case id 0 or
     * below, and is limited to the given responsibilities.
     */
    public List<Case> getAnswersByIdRange(Connection con, IdSearchParameters parameters) throws SQLException {
        List<Case> cases = new ArrayList<Case>();
        List<Integer> responsibilities = parameters.getResponsibilities();

        if (responsibilities == null) {
            responsibilities = new ArrayList<Integer>();
        }

        // With no responsibilities, -1 is used so the IN clause is never empty; a non-null list
        // from the parameters gets the -1 added to it.
        if (responsibilities.isEmpty()) {
            responsibilities.add(new Integer(-1));
        }
        // no duplicate caseIds need to be found.
        String sqlIn = SqlInBuilder.makeSQLInFromList("frage.teilprojektid", TransformList.numbersToStrings(responsibilities), true);
        // Ordering by standardvorgang descending and then id keeps standard cases first, and that
        // order survives the removal of duplicates below.
        String sql = new StringBuilder()
                .append("SELECT vorgang.* FROM vorgang, frage, antwort  where antwort.id >= ? AND antwort.id <= ? AND antwort.geloeschtam =0 AND antwort.frageid = frage.id AND")
                .append(sqlIn).append("AND ").append("vorgang.id > 0 AND frage.orgin=0 AND frage.iseskalation=0 AND ")
                .append("frage.vorgangid = vorgang.id order by vorgang.standardvorgang desc,vorgang.id asc ")
                .toString();

        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = con.prepareStatement(MXProperties.limitSettings(sql));
            st.setInt(1, parameters.getMinId());
            st.setInt(2, parameters.getMaxId());

            rs = st.executeQuery();
            // A case reached through several answers is added only once, at its first position;
            // this relies on the equals and hashCode of Case.
            Set<Case> ids = new HashSet<Case>();
            while (rs.next()) {
                Case v = createCase(con, rs);
                if (ids.add(v)) {
                    cases.add(v);
                }
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
        return cases;
    }

    /**
     * Renders the answer body as plain text with the subproject's template. The template is used
     * only when its plain-text part is non-empty and contains the <MBODY> marker in any letter
     * case; the body then has its HTML removed and is built into the template. Otherwise the raw
     * body is returned.
     */
    public String getAnswerWithPlaintextTemplate(Connection con, Question question, Answer answer) throws SQLException {
        String result = null;
        TemplateMaker templateMaker = new TemplateMaker();
        HTMLTemplate htmlTemplate = API.getServerAPI().getHTMLTemplateAPI().loadFromSubproject(con, question.getSubprojectId());

        if (htmlTemplate.getPlainTextTemplate() != null &&
                htmlTemplate.getPlainTextTemplate().length() > 0 &&
                htmlTemplate.getPlainTextTemplate().toUpperCase().indexOf("<MBODY>") >= 0) {
            String body = HTMLDetection.clearHTML(answer.getBody());
            templateMaker.buildMail(htmlTemplate, htmlTemplate.getPlainTextTemplate(), answer.getSubject(), body);
            // buildMail leaves its result in the template object, so it is read back from there.
            result = htmlTemplate.getReplacedHTMLCode();
        } else {
            result = answer.getBody();
        }
        return result;
    }

    /**
     * Lists answers in the inclusive id range, restricted to the responsibilities and to answers
     * with a case, ordered by answer id. Unlike externalSearchAnswer, the SQL is not passed
     * through limitSettings and the result is not reordered by orderList.
     */
    public List<SearchExternalAnswerResult> getExternalSearchAnswersByIdRange(Connection con, IdSearchParameters parameters) throws SQLException {
        new SimpleDateFormat("EEE d. MMM  yyyy, HH:mm");
        List<SearchExternalAnswerResult> result = new ArrayList<SearchExternalAnswerResult>();

        int minId = parameters.getMinId();
        int maxId = parameters.getMaxId();
        List<Integer> responsibilities = parameters.getResponsibilities();

        if (responsibilities == null) {
            responsibilities = new ArrayList<Integer>();
        }

        // Same empty-list rule as getAnswersByIdRange: -1 keeps the IN clause valid and is added
        // to the list from the parameters.
        if (responsibilities.isEmpty()) {
            responsibilities.add(new Integer(-1));
        }

        String sqlIn = SqlInBuilder.makeSQLInFromList("frage.teilprojektid", TransformList.numbersToStrings(responsibilities), true);
        String sql = "SELECT antwort.id AS antwortid, frage.id AS " + " frageid, frage.vorgangid AS vorgangid, email.subject as subject, email.emaildate as emaildate "
                + "FROM antwort INNER JOIN frage ON antwort.frageid=frage.id "
                + "INNER JOIN email ON antwort.emailid=email.id "
                + "WHERE antwort.id >= ? AND antwort.id <= ? AND antwort.geloeschtam =0 AND" + sqlIn
                + "AND frage.vorgangid > 0 AND frage.orgin=0 ORDER BY antwort.id asc ";

        PreparedStatement stmt = con.prepareStatement(sql);
        ResultSet rs = null;
        try {
            stmt.setInt(1, minId);
            stmt.setInt(2, maxId);

            rs = stmt.executeQuery();

            SearchExternalAnswerResult resultEntry = null;

            while (rs.next()) {
                resultEntry = new SearchExternalAnswerResult();

                resultEntry.setId(rs.getInt("antwortid"));
                resultEntry.setQuestionId(rs.getInt("frageid"));
                resultEntry.setCaseId(rs.getInt("vorgangid"));
                // Subjects are decoded with UTFCodec because they are stored encoded.
                resultEntry.setSubject(UTFCodec.decode(rs.getString("subject")));
                resultEntry.setDate(rs.getLong("emaildate"));

                result.add(resultEntry);
            }

            rs.close();
            stmt.close();
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(stmt);
        }

        return result;
    }


    /**
     * Returns the latest send time among the question's answers that are not deleted and have the
     * status erledigt or zwischenbescheid. With no such answer, MAX yields SQL NULL and getLong
     * reads it as 0, so the result is 0. Example: send times 100 and 250 give 250.
     */
    public long calculateLastSendTime(Connection con, int questionId) throws SQLException {
        long maxSendTime = 0L;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement(
                    "SELECT max(sendtime) AS maxsendtime from antwort where frageid=? AND (status='erledigt' OR status='zwischenbescheid') AND geloeschtam=0");
            ps.setInt(1, questionId);
            rs = ps.executeQuery();
            if (rs.next()) {
                maxSendTime = rs.getLong("maxsendtime");
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return maxSendTime;
    }
}
