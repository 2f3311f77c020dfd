/*
 * Reads and writes customer rows of the kunde table over a JDBC Connection that the caller
 * supplies. It stores and loads single customers, runs several kinds of search, sets and clears
 * per-session locks, keeps email validity bits, merges duplicates and hard-deletes customers. Most
 * statement texts are loaded once from the class's properties in the constructor, while searches
 * build SQL at run time and branch on MXProperties between Oracle, MySQL and MSSQL forms. Each
 * method closes the statements and result sets it opens but never commits or rolls back, so the
 * transaction scope belongs to the caller. A customer has four address slots, email to email4, and
 * many lookups probe them one slot at a time.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.essentials.rfc2822.EmailUtils;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.server.ISCustomer;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.CustomerInfo;
import de.zalronix.mediatrix.data.DeleteProcessData;
import de.zalronix.mediatrix.data.DoubleCustomerData;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.search.IdSearchParameters;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.util.ServerObjectsControlRules;
import de.zalronix.mediatrix.server.util.ServerUtil;
import de.zalronix.mediatrix.util.CustomerExportUtil;
import de.zalronix.mediatrix.util.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.jsoup.helper.StringUtil;

/**
 * Implements ISCustomer on top of ServerCommon, whose helpers such as createCustomer, createCase,
 * likeSettings and setWildCards map rows and shape search text. The instance holds only statement
 * texts, and no method here reassigns them after the constructor.
 */
public class ServerCustomer extends ServerCommon implements ISCustomer {
    /**
     * Statement texts are read from the class's property file under German keys and turned into
     * SQL with toString() where they are used. The parameter positions each method binds must
     * match the placeholders in the matching text.
     */
    private MXString sinsertCustomer;
    private MXString supdateCustomer;
    private MXString sselectCustomer;
    private MXString ssqlFindCustomerByEmail1;
    private MXString ssqlFindCustomerByEmail2;
    private MXString ssqlFindCustomerByEmail3;
    private MXString ssqlFindCustomerByEmail4;
    private MXString ssqlFindCustomerIdByEmail1;
    private MXString ssqlFindCustomerIdByEmail2;
    private MXString ssqlFindCustomerIdByEmail3;
    private MXString ssqlFindCustomerIdByEmail4;
    private MXString ssqlSetLock;
    private MXString ssqlReleaseLock;
    private MXString sselectKeywords;
    private MXString sdeleteKeywords;
    private MXString sstoreKeywords;
    private MXString ssearchCustomerByEmail;
    private MXString ssearchCustomerByEmail1;
    /**
     * Each of the four merge statements takes two parameters, the surviving value first and the
     * value being merged away second, which is how customerMerge binds them.
     */
    private MXString smargeCustomerCase;
    private MXString smargeCustomerCampaign;
    private MXString smargeCustomerQuestion;
    private MXString smargeCustomerNotice;
    private MXString sselectDefaultCase;
    private MXString sselectCasesOperatorConstraintTrue;
    private MXString sselectCasesOperatorConstraintFalse;
    private MXString salias;
    private MXString supdateCustomerEmailValid;
    private MXString sextendedCase;
    private MXString sfirstCustomerByProject;
    private MXString sgetCustomerSize;
    private MXString snextCustomerByProject;
    private MXString sopenedCases;
    private MXString ssearchCaseArchive;
    private MXString sgetDoubleCustomers;
    private MXString sselectDoubleCustomers;

    private MXString sselectCustomerExtId;
    /**
     * This text must contain the marker ### where loadCasesBitByBit puts TOP n on MSSQL and
     * Oracle. It must also end where a parenthesised subproject id list can be appended directly.
     */
    private MXString sselectCasesBitByBit;
    private MXString sgetFirstCustomerByEmail;

    /**
     * Loads every statement text once. A failure is logged and swallowed, so the object is still
     * built and any field not reached by then stays null.
     */
    public ServerCustomer() {
        try {
            MXProperties p = MXProperties.loadForClass(ServerCustomer.class);
            this.sinsertCustomer = p.get("insertKunde");
            this.supdateCustomer = p.get("updateKunde");
            this.sselectCustomer = p.get("selectKunde");
            this.sselectCustomerExtId = p.get("selectKundeExtId");
            this.ssqlFindCustomerByEmail1 = p.get("sqlFindKunde1");
            this.ssqlFindCustomerByEmail2 = p.get("sqlFindKunde2");
            this.ssqlFindCustomerByEmail3 = p.get("sqlFindKunde3");
            this.ssqlFindCustomerByEmail4 = p.get("sqlFindKunde4");
            this.ssqlFindCustomerIdByEmail1 = p.get("sqlFindKundeId1");
            this.ssqlFindCustomerIdByEmail2 = p.get("sqlFindKundeId2");
            this.ssqlFindCustomerIdByEmail3 = p.get("sqlFindKundeId3");
            this.ssqlFindCustomerIdByEmail4 = p.get("sqlFindKundeId4");
            this.sopenedCases = p.get("offeneVorgaenge");
            this.smargeCustomerCase = p.get("zusammenfuehrenKundeVorgang");
            this.smargeCustomerQuestion = p.get("zusammenfuehrenKundeFrage");
            this.smargeCustomerCampaign = p.get("zusammenfuehrenKundeKampagne");
            this.smargeCustomerNotice = p.get("zusammenfuehrenKundeNotiz");
            this.ssqlSetLock = p.get("sqlSetSperre");
            this.ssqlReleaseLock = p.get("sqlReleaseSperre");
            this.sselectKeywords = p.get("selectSchlagworte");
            this.sdeleteKeywords = p.get("deleteSchlagworte");
            this.sstoreKeywords = p.get("storeSchlagworte");
            this.ssearchCustomerByEmail = p.get("sucheKundeByEmail");
            this.ssearchCustomerByEmail1 = p.get("sucheKundeNachEmail1");
            this.sselectDefaultCase = p.get("selectStandartVorgang");
            this.sselectCasesOperatorConstraintTrue = p.get("selectVorgaengeMitarbeiterEinschraenkungTrue");
            this.sselectCasesOperatorConstraintFalse = p.get("selectVorgaengeMitarbeiterEinschraenkungFalse");
            this.salias = p.get("alias");
            this.sextendedCase = p.get("extendetVorgang");
            this.supdateCustomerEmailValid = p.get("updateKundeEmailValid");
            this.sfirstCustomerByProject = p.get("firstKundeByProjekt");
            this.sgetCustomerSize = p.get("getCustomerSize");
            this.snextCustomerByProject = p.get("nextKundeByProjekt");
            this.ssearchCaseArchive = p.get("sucheVorgangArchiv");
            this.sgetDoubleCustomers = p.get("getDoubleCustomers");
            this.sselectDoubleCustomers = p.get("selectDoubleCustomers");
            this.sselectCasesBitByBit = p.get("selectVorgaengeBitByBit");
            this.sgetFirstCustomerByEmail = p.get("getFirstCustomerByEmail");

        } catch (Exception ex) {
            // Only logging happens here. A later method whose text field is still null fails when
            // it calls toString() on it.
            Log.exception(ex, true);
        }
    }

    /**
     * Returns the full customer for an address within a project, using the same lookup as
     * findCustomer2. The result can therefore be null.
     */
    @Override
    public Customer getCustomer(Connection con, String emailaddress, int projectId) throws SQLException {
        return this.findCustomer2(con, emailaddress, projectId);
    }

    /**
     * Overload for callers that hold the project ids in a Vector. The raw cast passes the same
     * object on to the List variant.
     */
    public List<CustomerInfo> loadCustomerInfo(Connection con, boolean isInvalidEmail, String emailAddress,
                                               String name, String firstName, String comment, String externalId,
                                               String postcode, String country, String companyname, boolean isTime,
                                               long timeFrom, long timeTo, int prio, String prioType,
                                               boolean isKeywordCheck, List<Keyword> listOfKeywords,
                                               Vector<Integer> projects) throws SQLException {
        return this.loadCustomerInfo(con, isInvalidEmail, emailAddress, name, firstName, comment, externalId, postcode,
                country, companyname, isTime, timeFrom, timeTo, prio, prioType, isKeywordCheck, listOfKeywords,
                (List) projects);
    }

    /**
     * Reduces the Keyword objects to their ids and hands off to loadCustomerInfos. An empty
     * keyword list is fine; a null one throws NullPointerException in the loop.
     */
    public List<CustomerInfo> loadCustomerInfo(Connection con, boolean isInvalidEmail, String emailAddress,
                                               String name, String firstName, String comment, String externalId,
                                               String postcode, String country, String companyname, boolean isTime,
                                               long timeFrom, long timeTo, int prio, String prioType,
                                               boolean isKeywordCheck, List<Keyword> listOfKeywords,
                                               List<Integer> projects) throws SQLException {
        // The ids keep the order of the Keyword list, and loadCustomerInfos uses them only for the
        // optional schlagwortkunde join.
        List<Integer> keywords = new ArrayList<>();

        for (Keyword keyword : listOfKeywords) {
            keywords.add(keyword.getId());
        }
        return this.loadCustomerInfos(con, isInvalidEmail, emailAddress, name, firstName, comment, externalId, postcode,
                country, companyname, isTime, timeFrom, timeTo, prio, prioType, isKeywordCheck, keywords, projects);
    }

    /**
     * Builds one search over the non-deleted customers of the given projects, adding an AND term
     * for each filled criterion. It returns lightweight CustomerInfo rows ordered by name. Text
     * criteria are matched as substrings by wrapping them in %...%, and their values are bound in
     * the order they were added to stmtVector. prio and prioType are written into the SQL text.
     */
    public List<CustomerInfo> loadCustomerInfos(Connection con, boolean isInvalidEmail, String emailAddress,
                                                String name, String firstName, String comment, String externalId,
                                                String postcode, String country, String companyname, boolean isTime,
                                                long timeFrom, long timeTo, int prio, String prioType,
                                                boolean isKeywordCheck, List<Integer> listOfKeywords,
                                                List<Integer> projects) throws SQLException {
        List<Object> stmtVector = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // prioType is concatenated straight into the SQL, so isValidComparison checks it first.
        // Any value it rejects ends the call with SecurityException before a statement is
        // prepared.
        if (!isValidComparison(prioType)) {
            throw new SecurityException("If You cheat, so i will cheat too. Goodbye.");
        }

        // stmtVector collects the bound values in placeholder order. The binding loop below reads
        // it back by index.
        stmtVector = new Vector<>();

        // Project ids become a condition fragment on projekt.id that sits inside the ON clause of
        // the projekt join. The next appended text starts directly with AND.
        String inSql = SqlInBuilder.makeSQLInFromList("projekt.id", TransformList.numbersToStrings(projects), true);
        String sql =
                "SELECT  projekt.id as projektid,kunde.id as kid, kunde.name as kname, kunde.vorname as kvorname, kunde.firmenname as kfirmenname,kunde.anmerkung as kanmerkung,kunde.email as kmail FROM kunde INNER JOIN projekt ON kunde.projektid=projekt.id AND kunde.geloeschtam=0 AND" +
                        inSql;
        // prio is an int, so only the operator text needs the check above. For example, prioType
        // ">=" and prio 2 append AND kunde.prioritaet>=2.
        sql = sql + "AND kunde.prioritaet" + prioType + prio;
        // isInvalidEmail keeps only rows whose emailgueltig value is nonzero, that is, rows where
        // at least one of the slot bits kept by setCustomerEmailFlags is set.
        if (isInvalidEmail) {
            sql = sql + " AND kunde.emailgueltig<>0";
        }

        // An input without '@', where split gives fewer than two parts, is converted as a whole
        // with IDN.toASCII, so a bare domain fragment is converted too. An input with '@' goes
        // through EmailUtils.toPunyCode. A null or empty input takes that second branch, and the
        // check below drops it when the result is null or blank.
        String punnyEmail = !StringUtils.isEmpty(emailAddress) && emailAddress.split("@").length < 2 ?
                IDN.toASCII(emailAddress) : EmailUtils.toPunyCode(emailAddress);

        if (punnyEmail != null && !punnyEmail.trim().equals("")) {
            // The converted form is lowercased and wrapped for a substring match, so "Shop"
            // becomes %shop%. The same encoded value is then bound once for each of the four
            // address columns.
            emailAddress = "%" + punnyEmail.toLowerCase() + "%";
            sql =
                    sql + " AND (kunde.email LIKE ? OR kunde.email2 LIKE ? OR kunde.email3 LIKE ? OR kunde.email4 LIKE ?)";
            // The 200 argument is the same one store passes when it encodes the email columns.
            stmtVector.add(UTFCodec.encode(emailAddress, 200));
            stmtVector.add(UTFCodec.encode(emailAddress, 200));
            stmtVector.add(UTFCodec.encode(emailAddress, 200));
            stmtVector.add(UTFCodec.encode(emailAddress, 200));
        }

        // On Oracle the name, first name, comment, country and company filters are skipped here.
        // They are applied later through likeSettings, so on that database they add no bound
        // values.
        if (name != null && !name.trim().equals("") && !MXProperties.isOracle()) {
            name = "%" + name.trim() + "%";
            sql = sql + " AND kunde.name LIKE ?";
            stmtVector.add(name);
        }

        if (firstName != null && !firstName.trim().equals("") && !MXProperties.isOracle()) {
            firstName = "%" + firstName.trim() + "%";
            sql = sql + " AND kunde.vorname LIKE ?";
            stmtVector.add(firstName);
        }

        if (comment != null && !comment.trim().equals("") && !MXProperties.isOracle()) {
            comment = "%" + comment.trim() + "%";
            sql = sql + " AND kunde.anmerkung LIKE ?";
            stmtVector.add(comment);
        }
        // External id and postcode are bound on every database type, Oracle included.
        if (externalId != null && !externalId.trim().equals("")) {
            externalId = "%" + externalId.trim() + "%";
            sql = sql + " AND kunde.externeid LIKE ?";
            stmtVector.add(externalId);
        }
        if (postcode != null && !postcode.trim().equals("")) {
            postcode = "%" + postcode.trim() + "%";
            sql = sql + " AND kunde.plz LIKE ?";
            stmtVector.add(postcode);
        }
        if (country != null && !country.trim().equals("") && !MXProperties.isOracle()) {
            country = "%" + country.trim() + "%";
            sql = sql + " AND kunde.land LIKE ?";
            stmtVector.add(country);
        }

        if (companyname != null && !companyname.trim().equals("") && !MXProperties.isOracle()) {
            companyname = "%" + companyname.trim() + "%";
            sql = sql + " AND kunde.firmenname LIKE ?";
            stmtVector.add(companyname);
        }

        // The creation-time range includes both ends. timeFrom and timeTo are autoboxed to Long,
        // so the binding loop uses setLong for them.
        if (isTime) {
            sql = sql + " AND (kunde.erstelltam >= ? AND kunde.erstelltam <= ?)";
            stmtVector.add(timeFrom);
            stmtVector.add(timeTo);
        }
        // Keyword ids add an inner join on schlagwortkunde limited to the listed ids. A customer
        // linked to several of them produces one row per matching link.
        if (isKeywordCheck && listOfKeywords.size() > 0) {

            inSql = SqlInBuilder.makeSQLInFromList("schlagwortkunde.schlagwortid",
                    TransformList.numbersToStrings(listOfKeywords), true);
            // All earlier terms sit in the ON clause of the projekt join rather than in a WHERE,
            // which is why this second join can be appended after them.
            sql = sql + " INNER JOIN schlagwortkunde ON kunde.id=schlagwortkunde.kundeid AND" + inSql;
        }
        // On Oracle the query gets WHERE 1=1 before the ordering, and likeSettings then applies
        // the five text filters skipped above. The values it receives are the raw arguments,
        // untrimmed and without % wrapping, because the earlier blocks did not run.
        if (MXProperties.isOracle()) {
            sql = sql + " where 1=1 ORDER BY kunde.name";
            sql = likeSettings(sql, "kunde", "name", name, false, true);
            sql = likeSettings(sql, "kunde", "vorname", firstName, false, true);
            sql = likeSettings(sql, "kunde", "anmerkung", comment, false, true);
            sql = likeSettings(sql, "kunde", "land", country, false, true);
            sql = likeSettings(sql, "kunde", "firmenname", companyname, false, true);
        } else {
            sql = sql + " ORDER BY kunde.name";
        }
        sql = MXProperties.limitSettings(sql);
        try {
        stmt = con.prepareStatement(sql);
        // Values are bound at position i+1 in the order they were collected. The loop handles only
        // String and Long entries, which are the only types added above.
        for (int i = 0; i < stmtVector.size(); ++i) {
            Object o = stmtVector.get(i);
            if (o instanceof String) {
                stmt.setString(i + 1, (String) o);
            } else if (o instanceof Long) {
                stmt.setLong(i + 1, ((Long) o));
            }
        }
        List<CustomerInfo> result = new ArrayList<>();

        rs = stmt.executeQuery();
        // A null or blank company, first name, name or email column is shown as this placeholder
        // rather than as an empty string.
        String emptyString = "-----";
        while (rs.next()) {
            CustomerInfo kinfo = new CustomerInfo();
            kinfo.setId(rs.getInt("kid"));
            kinfo.setProjectId(rs.getInt("projektid"));
            if (rs.getString("kfirmenname") != null && !rs.getString("kfirmenname").trim().equals("")) {
                kinfo.setCompany(rs.getString("kfirmenname"));
            } else {
                kinfo.setCompany(emptyString);
            }
            if (rs.getString("kvorname") != null && !rs.getString("kvorname").trim().equals("")) {
                kinfo.setFirstname(UTFCodec.decode(rs.getString("kvorname")));
            } else {
                kinfo.setFirstname(emptyString);
            }
            if (rs.getString("kname") != null && !rs.getString("kname").trim().equals("")) {
                kinfo.setName(UTFCodec.decode(rs.getString("kname")));
            } else {
                kinfo.setName(emptyString);
            }
            if (rs.getString("kmail") != null && !rs.getString("kmail").trim().equals("")) {
                kinfo.setEmail(UTFCodec.decode(rs.getString("kmail")));
            } else {
                kinfo.setEmail(emptyString);
            }
            // The comment text itself is not returned, only a flag. It is set to true when the
            // column is non-blank and left at its default otherwise.
            if (null != rs.getString("kanmerkung") && !rs.getString("kanmerkung").trim().equals((""))) {
                kinfo.setComment(!rs.getString("kanmerkung").isEmpty());
            }

            result.add(kinfo);
        }
        return result;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(stmt);
        }
    }

    /**
     * Inserts or updates one customer while holding a lock object for the connection and customer,
     * wrapped by the preKundeStore and postKundeStore rules. A zero id or a positive archive id
     * means insert; any other id updates that row. Unless deamon is true, the keyword links are
     * rewritten afterwards. SQLExceptions propagate; any other exception is logged and reported as
     * false.
     */
    @Override
    public boolean store(Connection con, Customer myCustomer, boolean deamon) throws SQLException {
        PreparedStatement insertCustomer = null;
        PreparedStatement updateCustomer = null;
        int newId = 0;
        // SyncFactory hands out the monitor for this key, so stores that map to the same monitor
        // object run one after another.
        synchronized (SyncFactory.getSync().getSyncObject("store", new Object[]{con, myCustomer})) {
            try {
                ServerObjectsControlRules.preKundeStore(con, myCustomer);

                // For example, a new customer with id 0 and archiveId 0 gets a sequence id. A
                // customer with archiveId 17 is inserted under id 17, and its archiveId is reset
                // to 0 so that a later store of the same object takes the update path.
                if (myCustomer.getId() == 0 || myCustomer.getArchiveId() > 0) {
                    // A sequence value is drawn even for an archive restore, where it is replaced
                    // right after.
                    newId = ServerSequencer.GetId("kunde");
                    this.debugCustomer(newId);

                    myCustomer.setId(newId);

                    if (myCustomer.getArchiveId() > 0) {
                        myCustomer.setId(myCustomer.getArchiveId());
                        myCustomer.setArchiveId(0);
                    }
                    // A blank first name or name is replaced with a single space before the
                    // insert. The update path makes no such replacement.
                    if (StringUtils.isBlank(myCustomer.getFirstname())) {
                        myCustomer.setFirstname(" ");
                    }
                    if (StringUtil.isBlank(myCustomer.getName())) {
                        myCustomer.setName(" ");
                    }
                    // Creation time is stamped only on insert. Updates write back whatever
                    // createdAt the object already holds.
                    myCustomer.setCreatedAt(System.currentTimeMillis());
                    // The 44 positions below must follow the placeholders of the insertKunde text
                    // in order. Text goes through UTFCodec.encode or Utils.setLimit with the
                    // limits shown, booleans become 1 or 0, and the four phone numbers are written
                    // a second time in Customer.normalizedPhone form.
                    insertCustomer = con.prepareStatement(sinsertCustomer.toString());
                    insertCustomer.setInt(1, myCustomer.getId());
                    insertCustomer.setInt(2, myCustomer.getProjectId());
                    insertCustomer.setInt(3, myCustomer.getLockedBy());
                    insertCustomer.setLong(4, myCustomer.getLockedAt());
                    insertCustomer.setString(5, UTFCodec.encode(myCustomer.getName(), 255));
                    insertCustomer.setLong(6, myCustomer.getCreatedAt());
                    insertCustomer.setInt(7, myCustomer.isAdvertising() ? 1 : 0);
                    insertCustomer.setString(8, UTFCodec.encode(myCustomer.getEmail(), 200));
                    insertCustomer.setString(9, UTFCodec.encode(myCustomer.getEmail2(), 200));
                    insertCustomer.setString(10, UTFCodec.encode(myCustomer.getEmail3(), 200));
                    insertCustomer.setString(11, UTFCodec.encode(myCustomer.getEmail4(), 200));
                    insertCustomer.setString(12, UTFCodec.encode(myCustomer.getComment()));
                    insertCustomer.setLong(13, myCustomer.getDeletedAt());
                    insertCustomer.setInt(14, myCustomer.getDefaultCaseId());
                    insertCustomer.setString(15, UTFCodec.encode(myCustomer.getFirstname(), 255));
                    insertCustomer.setInt(16, myCustomer.getPriority());
                    insertCustomer.setString(17, UTFCodec.encode(myCustomer.getSalutation(), 255));
                    insertCustomer.setString(18, UTFCodec.encode(myCustomer.getStreet(), 255));
                    insertCustomer.setString(19, UTFCodec.encode(myCustomer.getPostcode(), 255));
                    insertCustomer.setString(20, UTFCodec.encode(myCustomer.getCity(), 255));
                    insertCustomer.setString(21, UTFCodec.encode(myCustomer.getPrivatePhone(), 255));
                    insertCustomer.setString(22, UTFCodec.encode(myCustomer.getPublicPhone(), 255));
                    insertCustomer.setString(23, UTFCodec.encode(myCustomer.getMobile(), 255));
                    insertCustomer.setString(24, UTFCodec.encode(myCustomer.getFax(), 255));
                    insertCustomer.setString(25, UTFCodec.encode(myCustomer.getCountry(), 255));
                    insertCustomer.setString(26, Utils.setLimit(myCustomer.getExternalId(), 255));
                    insertCustomer.setInt(27, myCustomer.getDefaultSubprojectId());
                    insertCustomer.setInt(28, myCustomer.getEmailValid());
                    insertCustomer.setString(29, Utils.setLimit(UTFCodec.encode(myCustomer.getCompanyName()), 255));
                    insertCustomer.setString(30, Customer.normalizedPhone(myCustomer.getPrivatePhone()));
                    insertCustomer.setString(31, Customer.normalizedPhone(myCustomer.getPublicPhone()));
                    insertCustomer.setString(32, Customer.normalizedPhone(myCustomer.getMobile()));
                    insertCustomer.setString(33, Customer.normalizedPhone(myCustomer.getFax()));
                    insertCustomer.setString(34, Utils.setLimit(UTFCodec.encode(myCustomer.getPosition()), 255));
                    insertCustomer.setString(35, Utils.setLimit(UTFCodec.encode(myCustomer.getHomepage()), 255));
                    insertCustomer.setString(36, Utils.setLimit(UTFCodec.encode(myCustomer.getPublicPhone_2()), 255));
                    insertCustomer.setString(37, Utils.setLimit(myCustomer.getMsisdn(), 255));
                    insertCustomer.setString(38, Utils.setLimit(myCustomer.getCustomerType(), 255));
                    insertCustomer.setInt(39, myCustomer.getLanguage());
                    insertCustomer.setInt(40, myCustomer.isServiceCustomer() ? 1 : 0);
                    insertCustomer.setInt(41, myCustomer.isAutoAnswer() ? 1 : 0);
                    insertCustomer.setInt(42, myCustomer.getAutoReplyCount());
                    insertCustomer.setLong(43, myCustomer.getAutoReplyTime());
                    insertCustomer.setInt(44, myCustomer.getAdvisor());
                    insertCustomer.executeUpdate();
                    insertCustomer.close();
                } else {
                    // The update binds the same values as the insert, with two differences. The id
                    // moves to the last position, 43, and no deleted-at value is bound, so
                    // positions sit one lower than the insert up to comment and two lower from the
                    // default case id on.
                    updateCustomer = con.prepareStatement(this.supdateCustomer.toString());
                    updateCustomer.setInt(1, myCustomer.getProjectId());
                    updateCustomer.setInt(2, myCustomer.getLockedBy());
                    updateCustomer.setLong(3, myCustomer.getLockedAt());
                    updateCustomer.setString(4, UTFCodec.encode(myCustomer.getName(), 255));
                    updateCustomer.setLong(5, myCustomer.getCreatedAt());
                    updateCustomer.setInt(6, myCustomer.isAdvertising() ? 1 : 0);
                    updateCustomer.setString(7, UTFCodec.encode(myCustomer.getEmail(), 200));
                    updateCustomer.setString(8, UTFCodec.encode(myCustomer.getEmail2(), 200));
                    updateCustomer.setString(9, UTFCodec.encode(myCustomer.getEmail3(), 200));
                    updateCustomer.setString(10, UTFCodec.encode(myCustomer.getEmail4(), 200));
                    updateCustomer.setString(11, UTFCodec.encode(myCustomer.getComment()));
                    updateCustomer.setInt(12, myCustomer.getDefaultCaseId());
                    updateCustomer.setString(13, UTFCodec.encode(myCustomer.getFirstname(), 255));
                    updateCustomer.setInt(14, myCustomer.getPriority());
                    updateCustomer.setString(15, UTFCodec.encode(myCustomer.getSalutation(), 255));
                    updateCustomer.setString(16, UTFCodec.encode(myCustomer.getStreet(), 255));
                    updateCustomer.setString(17, UTFCodec.encode(myCustomer.getPostcode(), 255));
                    updateCustomer.setString(18, UTFCodec.encode(myCustomer.getCity(), 255));
                    updateCustomer.setString(19, UTFCodec.encode(myCustomer.getPrivatePhone(), 255));
                    updateCustomer.setString(20, UTFCodec.encode(myCustomer.getPublicPhone(), 255));
                    updateCustomer.setString(21, UTFCodec.encode(myCustomer.getMobile(), 255));
                    updateCustomer.setString(22, UTFCodec.encode(myCustomer.getFax(), 255));
                    updateCustomer.setString(23, UTFCodec.encode(myCustomer.getCountry(), 255));
                    updateCustomer.setString(24, Utils.setLimit(myCustomer.getExternalId(), 255));
                    updateCustomer.setInt(25, myCustomer.getDefaultSubprojectId());
                    updateCustomer.setInt(26, myCustomer.getEmailValid());
                    updateCustomer.setString(27, Utils.setLimit(UTFCodec.encode(myCustomer.getCompanyName()), 255));
                    updateCustomer.setString(28, Customer.normalizedPhone(myCustomer.getPrivatePhone()));
                    updateCustomer.setString(29, Customer.normalizedPhone(myCustomer.getPublicPhone()));
                    updateCustomer.setString(30, Customer.normalizedPhone(myCustomer.getMobile()));
                    updateCustomer.setString(31, Customer.normalizedPhone(myCustomer.getFax()));
                    updateCustomer.setString(32, Utils.setLimit(UTFCodec.encode(myCustomer.getPosition()), 255));
                    updateCustomer.setString(33, Utils.setLimit(UTFCodec.encode(myCustomer.getHomepage()), 255));
                    updateCustomer.setString(34, Utils.setLimit(UTFCodec.encode(myCustomer.getPublicPhone_2()), 255));
                    updateCustomer.setString(35, Utils.setLimit(myCustomer.getMsisdn(), 255));
                    updateCustomer.setString(36, Utils.setLimit(myCustomer.getCustomerType(), 255));
                    updateCustomer.setInt(37, myCustomer.getLanguage());
                    updateCustomer.setInt(38, myCustomer.isServiceCustomer() ? 1 : 0);
                    updateCustomer.setInt(39, myCustomer.isAutoAnswer() ? 1 : 0);
                    updateCustomer.setInt(40, myCustomer.getAutoReplyCount());
                    updateCustomer.setLong(41, myCustomer.getAutoReplyTime());
                    updateCustomer.setInt(42, myCustomer.getAdvisor());
                    updateCustomer.setInt(43, myCustomer.getId());
                    updateCustomer.executeUpdate();
                    updateCustomer.close();
                }

                // deamon true skips the keyword rewrite. A null keyword list also leaves the links
                // untouched, as storeKeywords returns early in that case.
                if (!deamon) {
                    this.storeKeywords(con, myCustomer);
                }

                // The post-store rules run only after the row and any keyword links have been
                // written.
                ServerObjectsControlRules.postKundeStore(con, myCustomer);

                return true;
            } catch (SQLException ex) {
                throw ex;
            } catch (Exception ex) {
                Log.exception(ex, true);
                return false;
            } finally {
                // Statements already closed in the try are closed again quietly here; this is what
                // closes them when an exception is thrown.
                DbUtils.closeQuietly(insertCustomer);
                DbUtils.closeQuietly(updateCustomer);
            }
        }
    }

    /**
     * When the global property kundendebug is "1", logs the current call stack together with the
     * new id, which shows the call path that created the customer. The stack is captured by
     * printing a fresh RuntimeException, and any failure while logging is ignored.
     */
    private void debugCustomer(int newId) {
        if (Global.getProperty("kundendebug", "0").equals("1")) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                new RuntimeException().printStackTrace(pw);
                Log.debug("Customer debug (insert): " + sw.toString() + "\n CustomerId: " + newId + "\n Thread: " + this);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Returns the customer with the given id, with its keywords attached. It returns null for id 0
     * without any query, when no row matches, and after a non-SQL exception, which is logged.
     * preKundeLoad runs before the query and postKundeLoad after it, even when no row was found
     * and null is passed to it.
     */
    @Override
    public Customer load(Connection con, int id) throws SQLException {
        if (id == 0) {
            return null;
        }
        PreparedStatement selectKunde = null;
        ResultSet rs = null;
        Customer customer = null;
        try {
            ServerObjectsControlRules.preKundeLoad(con, id);
            selectKunde = con.prepareStatement(this.sselectCustomer.toString());
            selectKunde.setInt(1, id);
            rs = selectKunde.executeQuery();
            if (rs.next()) {
                customer = this.createCustomer(con, rs);
            }
            rs.close();
            selectKunde.close();
            if (customer != null) {

                // Keywords are loaded in a separate query only after the main statement is closed,
                // and only for a customer that was found.
                customer.setKeywords(this.getKeywords(con, customer.getId()));
            }

            ServerObjectsControlRules.postKundeLoad(con, customer);

        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return null;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (selectKunde != null) {
                selectKunde.close();
            }
        }
        return customer;
    }

    /**
     * Loads the customer that the selectKundeExtId text returns first for this external id, with
     * keywords attached. Unlike load, it runs no pre-load or post-load rules. It returns null when
     * nothing matches or after a logged non-SQL exception.
     */
    @Override
    public Customer loadExtID(Connection con, String externalId) throws SQLException {
        Customer myKunde = null;
        PreparedStatement selectKunde = null;
        ResultSet rs = null;
        try {
            selectKunde = con.prepareStatement(this.sselectCustomerExtId.toString());
            selectKunde.setString(1, externalId);
            rs = selectKunde.executeQuery();
            if (rs.next()) {
                myKunde = this.createCustomer(con, rs);
            }
            rs.close();
            selectKunde.close();
            if (myKunde != null) {
                myKunde.setKeywords(this.getKeywords(con, myKunde.getId()));
            }
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return null;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(selectKunde);
        }
        return myKunde;
    }

    /**
     * Entry point of the detailed customer search. It validates prioType and returns an empty list
     * when first name, name, email, projects, comment, subprojects, date and keywords are all
     * blank. Otherwise it passes the call to the Oracle or the default query builder. External id,
     * postcode, country, company name and the notice mask only narrow a search and give an empty
     * list on their own. exportCustomer true reaches only the default builder, which then skips
     * limitSettings.
     */
    public List<Customer> findCustomers(Connection con, String firstname, String name, String externalId,
                                        String email, String comment, String projects, List<Integer> subprojects,
                                        List<Long> date, String prioType, Integer prioValue, String postcode,
                                        String country, String companyname, List<Integer> keywords,
                                        List<Object> noticemask, boolean invalidEmail,
                                        boolean exportCustomer) throws SQLException {
        if (!isValidComparison(prioType)) {
            throw new SecurityException("If You cheat, so i will cheat too. Goodbye.");
        }
        boolean onlyOracle = MXProperties.isOracle();
        if ((firstname == null || firstname.trim().equals("")) && (name == null || name.trim().equals("")) &&
                (email == null || email.trim().equals("")) && (projects == null || projects.trim().equals("")) &&
                (comment == null || comment.trim().equals("")) && (subprojects == null || subprojects.isEmpty()) &&
                (date == null || date.isEmpty()) && (keywords == null || keywords.isEmpty())) {
            return new ArrayList<>();
        }
        if (onlyOracle) {
            // The Oracle builder also accepts position and phone filters, but this entry point
            // passes null for both.
            return this
                    .findCustomersOracle(con, firstname, name, externalId, email, comment, projects, subprojects, date,
                                         prioType, prioValue, postcode, country, companyname, null, null, keywords,
                                         noticemask, invalidEmail, exportCustomer);

        } else {
            return this
                    .findCustomersDefault(con, firstname, name, externalId, email, comment, projects, subprojects, date,
                                          prioType, prioValue, postcode, country, companyname, keywords, noticemask,
                                          invalidEmail, exportCustomer);
        }
    }

    /**
     * Builds the search in three buffers, the select list, the FROM tables and the WHERE terms, so
     * that an optional join can add its table and its join condition separately. The buffers are
     * then merged and likeSettings adds the text filters. Most values are written into the SQL
     * text, and only the external-id terms use placeholders. Rows are deduplicated with a contains
     * check on Customer.
     */
    private List<Customer> findCustomersDefault(Connection con, String firstname, String name, String externalId,
                                                String email, String comment, String projects,
                                                List<Integer> subprojects, List<Long> date, String prioType,
                                                Integer prioValue, String postcode, String country,
                                                String companyname, List<Integer> keywords, List<Object> noticemask,
                                                boolean invalidEmail, boolean exportCustomer) throws SQLException {
        StringBuffer sqlString = new StringBuffer();
        StringBuffer sqlFrom = new StringBuffer();
        StringBuffer sqlWhere = new StringBuffer();
        List<Customer> customers = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            sqlString.append("select kunde.* ");

            sqlWhere.append(" where kunde.geloeschtam=0 ");
            sqlFrom.append(" from kunde ");
            // Filtering by subproject needs vorgang and frage: only frage rows with orgin 0 that
            // belong to one of the customer's vorgang rows count. A customer with several such
            // rows is returned several times by the database.
            if ((subprojects != null && !subprojects.isEmpty())) {

                sqlFrom.append(", vorgang, frage ");
            }

            if (subprojects != null && !subprojects.isEmpty()) {
                sqlWhere.append(" and kunde.id=vorgang.kundenid and frage.orgin=0  and frage.vorgangid=vorgang.id ");
            }
            // The id list always starts with 0, so an empty projects string still gives a
            // one-element list. For example, projects "3,5" becomes "0,3,5".
            String bufferPr = "0";
            if ((projects != null && projects.length() > 0)) {
                bufferPr = bufferPr + "," + projects;
            }
            String sqlIn = SqlInBuilder.makeSQLInFromString("kunde.projektid", bufferPr, true);
            sqlWhere.append(" and" + sqlIn);

            // date must hold at least two values, [from, to]. Both bounds are inclusive and are
            // written into the text as numbers.
            if (date != null && !date.isEmpty()) {
                sqlWhere.append(" and kunde.erstelltam >= ");
                sqlWhere.append(date.get(0).longValue());
                sqlWhere.append(" and kunde.erstelltam <= ");
                sqlWhere.append(date.get(1).longValue());
            }
            // The email filter is lowercased, passed through setWildCards with true, encoded, then
            // passed through tosql before it goes into the text, once for each address column.
            if (email != null && !email.trim().equals("")) {

                sqlWhere.append(" and ((kunde.email like ");
                sqlWhere.append(tosql(UTFCodec.encode(setWildCards(email.toLowerCase(), true))));
                sqlWhere.append(") or (kunde.email2 like ");
                sqlWhere.append(tosql(UTFCodec.encode(setWildCards(email.toLowerCase(), true))));
                sqlWhere.append(") or (kunde.email3 like ");
                sqlWhere.append(tosql(UTFCodec.encode(setWildCards(email.toLowerCase(), true))));
                sqlWhere.append(") or (kunde.email4 like ");
                sqlWhere.append(tosql(UTFCodec.encode(setWildCards(email.toLowerCase(), true))));
                sqlWhere.append(")) ");
            }
            if (subprojects != null && !subprojects.isEmpty()) {
                sqlIn = SqlInBuilder.makeSQLInFromList("frage.teilprojektid", TransformList.numbersToStrings(subprojects),
                                                       true);
                sqlWhere.append(" and");
                sqlWhere.append(sqlIn);
            }
            // Keyword ids join schlagwortkunde, which can repeat a customer once per matching
            // link; the contains check below removes those repeats.
            if (keywords != null && !keywords.isEmpty()) {
                sqlIn =
                        SqlInBuilder.makeSQLInFromList("schlagwortkunde.schlagwortid", TransformList.numbersToStrings(keywords),
                                                       true);
                sqlFrom.append(", schlagwortkunde ");
                sqlWhere.append(" and kunde.id=schlagwortkunde.kundeid and");
                sqlWhere.append(sqlIn);
            }
            if (invalidEmail) {
                sqlWhere.append(" and kunde.emailgueltig <> 0 ");
            }
            // prioType was checked in findCustomers. prioValue must not be null here, since it is
            // unboxed.
            sqlWhere.append(" and kunde.prioritaet ");
            sqlWhere.append(prioType);
            sqlWhere.append(' ');
            sqlWhere.append(prioValue.intValue());
            String notizTitel = "";
            String notizBody = "";
            String externalIdLike = null;
            // An external id is matched with two placeholders, against externeid and against the
            // main email column. If it contains * or ?, setWildCards gets it as is; otherwise a
            // leading backslash is added first. The email comparison always binds the plain
            // setWildCards form.
            if (externalId != null && externalId.length() > 0) {
                try {
                    sqlWhere.append(" and ( kunde.externeid like ?");
                    String withWildCards = "";
                    if (externalId.contains("*") || externalId.contains("?")) {
                        withWildCards = setWildCards(externalId, false);
                    } else {
                        withWildCards = setWildCards("\\" + externalId, false);
                    }
                    externalIdLike = withWildCards;

                    sqlWhere.append(" or kunde.email like ?");
                    sqlWhere.append(")");

                    // On MySQL the first occurrence of kunde in the FROM buffer is rewritten with
                    // an index hint naming cm_kunde_04 and cm_kunde_14. That occurrence is always
                    // the table name, because the buffer starts with " from kunde ".
                    if (MXProperties.isMySql()) {
                        int index = sqlFrom.indexOf("kunde");
                        sqlFrom.replace(index, index + "kunde".length(),
                                        "kunde force index (cm_kunde_04, cm_kunde_14)");
                    }
                } catch (NumberFormatException ex) {
                    // A NumberFormatException while building this term appends the false condition
                    // 1 = 0.
                    sqlWhere.append(" and 1 = 0 ");
                }
            }

            // Layout of the notice mask: index 0 is the Integer status, 1 the title text, 2 the
            // body text, and 3 a list [from, to, column] for a date range, which may be null or
            // empty. Joining notiz and teilprojekt keeps only customers that have a non-deleted
            // notice with this status in a non-deleted subproject.
            if (noticemask != null && !noticemask.isEmpty()) {
                sqlFrom.append(", notiz, teilprojekt ");
                sqlWhere.append(" and notiz.geloeschtam=0 ");
                sqlWhere.append(" and notiz.kundenid=kunde.id ");
                if (subprojects != null && !subprojects.isEmpty()) {
                    sqlIn = SqlInBuilder.makeSQLInFromList("notiz.teilprojektid",
                                                           TransformList.numbersToStrings(subprojects), true);
                    sqlWhere.append(" and");
                    sqlWhere.append(sqlIn);
                }
                int status = ((Integer) noticemask.get(0));
                sqlWhere.append(" and notiz.status=" + status +
                                        " and notiz.teilprojektid=teilprojekt.id and teilprojekt.geloeschtam=0 ");
                notizTitel = (String) noticemask.get(1);
                notizBody = (String) noticemask.get(2);
                ArrayList<Object> datumNotiz = (ArrayList) noticemask.get(3);
                if (datumNotiz != null && !datumNotiz.isEmpty()) {
                    long von = ((Long) datumNotiz.get(0)).longValue();
                    long bis = ((Long) datumNotiz.get(1)).longValue();
                    // The column name is placed into the SQL text, so checkNoticeColumn first lets
                    // through only a plain identifier.
                    String colName = checkNoticeColumn((String) datumNotiz.get(2));
                    sqlWhere.append(" and notiz." + colName + " >= ");
                    sqlWhere.append(von);
                    sqlWhere.append(" and notiz." + colName + " <= ");
                    sqlWhere.append(bis);
                }
            }
            sqlString.append(sqlFrom);
            sqlString.append(sqlWhere);

            sqlString.append(" order by kunde.name ");

            String sql = sqlString.toString();

            // likeSettings now adds the text filters. The notice title and body are empty strings
            // when no notice mask was given.
            sql = likeSettings(sql, "kunde", "plz", postcode, false, false);
            sql = likeSettings(sql, "kunde", "land", country, false, false);
            sql = likeSettings(sql, "kunde", "firmenname", companyname, false, false);
            sql = likeSettings(sql, "kunde", "vorname", firstname, false, false);
            sql = likeSettings(sql, "kunde", "name", name, false, false);
            sql = likeSettings(sql, "kunde", "anmerkung", comment, true, true);
            sql = likeSettings(sql, "notiz", "titel", notizTitel, false, true);
            sql = likeSettings(sql, "notiz", "body", notizBody, true, true);

            // Exports skip limitSettings; every other search passes through it.
            if (!exportCustomer) {
                sql = MXProperties.limitSettings(sql);
            }
            ps = con.prepareStatement(sql);
            // Only the external-id pair is bound, at position 1 for the externeid pattern and
            // position 2 for the email pattern.
            if (externalIdLike != null) {
                ps.setString(1, externalIdLike);
                ps.setString(2, setWildCards(externalId, false));
            }
            rs = ps.executeQuery();
            Customer tempKunde = null;
            while (rs.next()) {
                tempKunde = this.createCustomer(con, rs);
                // The contains check relies on Customer equality and removes the repeats that the
                // vorgang, frage, keyword and notice joins can produce.
                if (!customers.contains(tempKunde)) {
                    customers.add(tempKunde);
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return customers;
    }

    /**
     * Oracle form of the search. It uses bound parameters for every value except prioType and the
     * notice date column. qry and parms are built in step: each placeholder appended to qry is
     * followed by a parms.add in the same order, and the loop at the end binds them by Java type.
     * With Oracle full text enabled, text criteria use CONTAINS instead of LIKE, and string values
     * pass through modifyString when they are bound. limitSettings is applied with 500, and rows
     * are added without a contains check.
     */
    private List<Customer> findCustomersOracle(Connection con, String firstname, String name, String externalId,
                                               String email, String comment, String projects,
                                               List<Integer> subprojects, List<Long> date, String prioType,
                                               Integer prioValue, String postcode, String country,
                                               String companyname, String position, String phone,
                                               List<Integer> keywords, List<Object> noticemask, boolean invalidEmail,
                                               boolean exportCustomer) throws SQLException {

        String inSQL = "";

        List<Customer> customers = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Vector parms = new Vector();

            // qry is executed with bound parameters, qrys is a readable copy for the debug log
            StringBuffer qry = new StringBuffer("SELECT k.* FROM kunde k ");
            StringBuffer qrys = new StringBuffer("SELECT k.* FROM kunde k ");

            if ((noticemask != null && !noticemask.isEmpty())) {
            }

            // pids always starts with 0. Each comma-separated token of projects is parsed as an
            // Integer, so a non-numeric token throws NumberFormatException.
            Vector<Integer> pids = new Vector<>();
            pids.add(0);

            if (projects != null && projects.trim().length() > 0) {
                StringTokenizer st = new StringTokenizer(projects, ",");
                while (st.hasMoreTokens()) {
                    Integer pid = new Integer(st.nextToken());
                    pids.add(pid);
                }
            }
            // When no projects are given, pids holds only 0 and the subprojects of project 0 are
            // loaded. If the caller's subproject list has the same size, allTP is set and both
            // subproject filters below are left out. For example, if project 0 has 4 subprojects
            // and 4 ids are passed, no subproject terms are added.
            boolean allTP = false;
            if (pids.size() == 1) {
                List<Subproject> all =
                        API.getServerAPI().getProjectAPI().loadSubprojects(con, pids.get(0), true);
                if (subprojects != null && all.size() == subprojects.size()) {
                    allTP = true;
                }
            }

            // Keywords and notices are inner joins, so one customer can come back once per
            // matching keyword link or notice row.
            if (keywords != null && !keywords.isEmpty()) {
                qry.append(" INNER JOIN schlagwortkunde s ON k.id = s.kundeid ");
                qrys.append("\n  INNER JOIN schlagwortkunde s ON k.id = s.kundeid ");
            }

            if (noticemask != null && !noticemask.isEmpty()) {
                qry.append(" INNER JOIN notiz n ON n.kundenid = k.id ");
                qrys.append("\n  INNER JOIN notiz n ON n.kundenid = k.id ");

                qry.append(
                        "\n  INNER JOIN teilprojekt t ON t.id=n.teilprojektid and t.geloeschtam=0 ");
                qrys.append(
                        "\n  INNER JOIN teilprojekt t ON t.id=n.teilprojektid and t.geloeschtam=0 ");

            }

            qry.append("\n WHERE 1 = 1 ");
            qrys.append("\n WHERE 1 = 1 ");

            // The first two bound values are k.geloeschtam, as the Long 0, and prioValue as an
            // Integer.
            qry.append("\n AND k.geloeschtam = ?");
            qrys.append("\n  AND k.geloeschtam = 0");
            parms.add(0L);

            // prioType is written into the text; findCustomers has already validated it.
            qry.append(" AND k.prioritaet ");
            qry.append(prioType);
            qry.append(" ?");

            qrys.append("\n   AND k.prioritaet ");
            qrys.append(prioType);
            qrys.append(prioValue);
            parms.add(prioValue);

            if (invalidEmail) {
                qry.append(" AND k.emailgueltig <> 0 ");
                qrys.append("\n   AND k.emailgueltig <> 0 ");
            }
            // setWildCards runs before encoding. The same encoded value is then bound four times,
            // once per address slot, in either the CONTAINS or the LIKE form.
            if (email != null && email.trim().length() > 0) {
                email = setWildCards(email, false);
                if (Global.isOracleFullText()) {
                    qry.append(
                            " AND ( CONTAINS(k.email, ?) > 0 OR CONTAINS(k.email2, ?) > 0 OR CONTAINS(k.email3, ?) > 0 OR " +
                                    "CONTAINS(k.email4, ?) > 0" +
                                    ")");
                    qrys.append("\n   AND ( CONTAINS(k.email, '" + modifyString(email) +
                                        "') >0 OR CONTAINS(k.email2, '" + modifyString(email) +
                                        "') >0 OR CONTAINS(k.email3, '" + modifyString(email) +
                                        "') >0 OR CONTAINS(k.email4, '" + modifyString(email) + "' ) ");
                } else {
                    qry.append(
                            " AND (k.email LIKE ? OR k.email2 LIKE ? OR k.email3 LIKE ? OR k.email4 LIKE ? ) ");
                    qrys.append("\n   AND (k.email LIKE '" + email + "' OR k.email2 LIKE LIKE '" + email +
                                        "' OR k.email3 LIKE LIKE '" + email + "' OR k.email4 LIKE LIKE '" + email +
                                        "' ) ");
                }
                parms.add(UTFCodec.encode(email, 200));
                parms.add(UTFCodec.encode(email, 200));
                parms.add(UTFCodec.encode(email, 200));
                parms.add(UTFCodec.encode(email, 200));
            }

            if (name != null && name.trim().length() > 0) {
                name = setWildCards(name, false);
                if (Global.isOracleFullText()) {
                    qry.append(" AND CONTAINS(k.name, ?) > 0 ");
                    qrys.append("\n   AND CONTAINS(k.name, '" + name + "')>0 ");
                } else {
                    // Without full text, name and first name are compared ignoring case, through
                    // UPPER on both sides. Postcode, country and company name use plain LIKE.
                    qry.append(" AND UPPER(k.name) LIKE UPPER(?)");
                    qrys.append("\n   AND UPPER(k.name) LIKE UPPER('" + name + "')");
                }
                parms.add(name + "");
            }

            if (firstname != null && firstname.trim().length() > 0) {
                firstname = setWildCards(firstname, false);
                if (Global.isOracleFullText()) {
                    qry.append(" AND CONTAINS(k.vorname, ?) >0 ");
                    qrys.append("\n   AND CONTAINS(k.vorname, '" + firstname + "') > 0 ");
                } else {
                    qry.append(" AND UPPER(k.vorname) LIKE UPPER(?)");
                    qrys.append("\n   AND UPPER(k.vorname) LIKE UPPER('" + firstname + "')");
                }
                parms.add(firstname + "");
            }

            // The external id is compared with = and bound as given; setWildCards is used only in
            // the readable copy.
            if (externalId != null && externalId.trim().length() > 0) {
                qry.append("\n AND k.externeid = ?");
                qrys.append("\n AND k.externeid = '" + setWildCards(externalId, false) + "'");

                parms.add(externalId);
            }

            if (postcode != null && postcode.trim().length() > 0) {
                postcode = setWildCards(postcode, false);
                if (Global.isOracleFullText()) {
                    qry.append(" AND CONTAINS(k.plz, ?) >0 ");
                    qrys.append("\n   AND CONTAINS(k.plz, '" + postcode + "' >0 ");
                } else {
                    qry.append(" AND k.plz LIKE ?");
                    qrys.append("\n   AND k.plz LIKE '" + postcode + "'");
                }
                parms.add(postcode + "");
            }

            if (country != null && country.trim().length() > 0) {
                country = setWildCards(country, false);
                if (Global.isOracleFullText()) {
                    qry.append(" AND CONTAINS(k.land, ?) >0 ");
                    qrys.append("\n   AND CONTAINS(k.land, '" + country + "') >0 ");
                } else {
                    qry.append(" AND k.land LIKE ?");
                    qrys.append("\n   AND k.land LIKE '" + country + "'");
                }
                parms.add(country + "");
            }

            if (companyname != null && companyname.trim().length() > 0) {
                companyname = setWildCards(companyname, false);
                if (Global.isOracleFullText()) {
                    qry.append(" AND CONTAINS(k.firmenname, ?) >0 ");
                    qrys.append("\n   AND CONTAINS(k.firmenname, '" + companyname + "') >0 ");
                } else {
                    qry.append(" AND k.firmenname LIKE ?");
                    qrys.append("\n   AND k.firmenname LIKE '" + companyname + "'");
                }
                parms.add(companyname + "");
            }

            // date holds [from, to]. Both are bound as Long values and both bounds are inclusive.
            if (date != null && !date.isEmpty()) {

                qry.append("\n AND k.erstelltam >= ?");
                qrys.append("\n   AND k.erstelltam >= " + date.get(0));
                parms.add(date.get(0));

                qry.append("\n AND k.erstelltam <= ?");
                qrys.append("\n   AND k.erstelltam <= " + date.get(1));
                parms.add(date.get(1));
            }

            // Keyword ids become an OR group with one s.schlagwortid = ? term per id. For example,
            // ids [3, 8] give (s.schlagwortid = ? OR s.schlagwortid = ?), with 3 and 8 bound in
            // that order.
            if (keywords != null && !keywords.isEmpty()) {
                Iterator<Integer> it = keywords.iterator();
                qry.append("\n AND (");
                while (it.hasNext()) {
                    Integer next = it.next();

                    qry.append("\n s.schlagwortid = ? ");

                    if (it.hasNext()) {
                        qry.append("\n OR ");
                    }
                    parms.add(next);
                }
                qry.append("\n)");
            }

            // pids always holds at least the leading 0, so the project condition is added every
            // time. qry gets placeholders from toSqlPlaceholder, qrys gets the literal ids, and
            // the ids are then added to parms in list order.
            if (pids.size() > 0) {
                inSQL = SqlInBuilder.makeSQLInFromList("k.projektid", TransformList.toSqlPlaceholder(pids), true);
                qry.append(" AND");
                qry.append(inSQL);

                inSQL = SqlInBuilder.makeSQLInFromList("k.projektid", TransformList.numbersToStrings(pids), true);
                qrys.append("\n   AND");
                qrys.append(inSQL);

                Iterator pi = pids.iterator();

                while (pi.hasNext()) {

                    Integer pid = (Integer) pi.next();

                    parms.add(pid);
                }
            }

            // The notice terms keep non-deleted notices, limited to the listed subprojects unless
            // allTP is set, with the given status and an optional inclusive date range on a column
            // checked by checkNoticeColumn.
            if (noticemask != null && !noticemask.isEmpty()) {

                qry.append("\n  AND n.geloeschtam=0 ");

                if (!allTP) {
                    if (subprojects != null && !subprojects.isEmpty()) {
                        qry.append("\n AND (");

                        Iterator it = subprojects.iterator();

                        while (it.hasNext()) {

                            Integer next = (Integer) it.next();
                            qry.append("\n   n.teilprojektid = ? ");

                            if (it.hasNext()) {
                                qry.append("\n OR ");
                            }
                            parms.add(next);
                        }

                        qry.append("\n)");
                    }
                }
                qry.append(" AND n.status= ?");
                parms.add(noticemask.get(0));

                ArrayList<Object> datumNotiz = (ArrayList) noticemask.get(3);
                if (datumNotiz != null && !datumNotiz.isEmpty()) {
                    Long von = (Long) datumNotiz.get(0);
                    Long bis = (Long) datumNotiz.get(1);
                    String colName = checkNoticeColumn((String) datumNotiz.get(2));
                    qry.append("\n AND n." + colName + " >= ? ");
                    parms.add(von);
                    qry.append("\n AND n." + colName + " <= ? ");
                    parms.add(bis);
                }
            }

            // The subproject filter is an EXISTS over vorgang and frage with orgin 0 and
            // non-deleted frage rows. Being a subquery, it does not multiply the result rows the
            // way a join would.
            if (!allTP) {
                if (subprojects != null && !subprojects.isEmpty()) {

                    qry.append("\n AND EXISTS (SELECT NULL FROM");
                    qry.append("\n vorgang v  ");
                    qry.append("\n INNER JOIN frage f ON f.vorgangid = v.id ");
                    qry.append("\n WHERE 1 = 1 ");
                    qry.append("\n AND v.kundenid = k.id ");
                    qry.append("\n AND f.orgin = 0 ");
                    qry.append("\n AND f.geloeschtam = 0");
                    qry.append("\n AND");
                    qry.append(SqlInBuilder
                                       .makeSQLInFromList("f.teilprojektid", TransformList.toSqlPlaceholder(subprojects),
                                                          true));

                    qrys.append("\n   AND EXISTS (SELECT NULL FROM");
                    qrys.append(" vorgang v  ");
                    qrys.append(" INNER JOIN frage f ON f.vorgangid = v.id ");
                    qrys.append("\n      WHERE 1 = 1 ");
                    qrys.append("\n      AND v.kundenid = k.id ");
                    qrys.append("\n      AND f.orgin = 0 ");
                    qrys.append("\n      AND f.geloeschtam = 0");
                    qrys.append("\n      AND");
                    qrys.append(SqlInBuilder.makeSQLInFromList("f.teilprojektid",
                                                               TransformList.numbersToStrings(subprojects), true));

                    Iterator<Integer> it = subprojects.iterator();
                    while (it.hasNext()) {
                        Integer next = it.next();
                        parms.add(next);
                    }
                    qry.append(" )");
                    qrys.append(" )");
                }
            }
            // Only the readable copy is logged; the statement that runs is qry.
            Log.debug("Kundensuche: " + qrys.toString());
            ps = con.prepareStatement(MXProperties.limitSettings(qry.toString(), 500));
            Iterator it = parms.iterator();

            // pos advances only when an Integer, Long or String value is bound, which keeps it in
            // step with the placeholders filled so far.
            int pos = 0;
            Object parm = null;
            while (it.hasNext()) {
                parm = it.next();
                if (parm instanceof Integer) {
                    ps.setInt(++pos, ((Integer) parm).intValue());
                }
                if (parm instanceof Long) {
                    ps.setLong(++pos, ((Long) parm).longValue());
                }
                if (parm instanceof String) {
                    // Under full text every String value, including the encoded email and the
                    // external id, passes through modifyString before it is bound.
                    if (Global.isOracleFullText()) {
                        ps.setString(++pos, modifyString((String) parm));
                    } else {
                        ps.setString(++pos, (String) parm);
                    }
                }
            }

            rs = ps.executeQuery();

            while (rs.next()) {
                customers.add(this.createCustomer(con, rs));
            }
            rs.close();
            ps.close();
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }

        return customers;
    }

    /**
     * Finds non-deleted customers that match any one of the given text fields. The search covers
     * one project, or, when projectId is null or not positive, the projects where the operator is
     * assigned to a subproject. The text terms form an OR group that is ANDed with the project
     * term, and the builder binds its parameters from position 1. For email searches the rows are
     * then passed through ServerUtil.filterCustomerEmail.
     */
    public List<Customer> findCustomersOR(Connection con, String firstname, String name, String email, String plz,
                                          String ort, String land, String firmenname, Integer projectId,
                                          int operatorId) throws SQLException {
        // The base text already has the deletion filter, WHERE and ORDER BY. insertAfterWhere
        // merges the built conditions into it.
        StringBuffer sql = new StringBuffer("select kunde.*  from kunde where kunde.geloeschtam=0 order by kunde" +
                                                    ".name");

        List<Customer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            ComplexConditionBuilder conditionsWithOr = ComplexConditionBuilder.withOr();

            if (firstname != null && !firstname.trim().isEmpty()) {
                this.likeSettingsPst("kunde", "vorname", firstname, false, true, conditionsWithOr);
            }

            if (name != null && !name.trim().isEmpty()) {
                this.likeSettingsPst("kunde", "name", name, false, true, conditionsWithOr);
            }

            // The email is lowercased and encoded once per address column, and each column is its
            // own OR alternative.
            if (email != null && !email.trim().isEmpty()) {
                this.likeSettingsPst("kunde", "email", UTFCodec.encode(email.toLowerCase(), 200), false, true,
                                     conditionsWithOr);
                this.likeSettingsPst("kunde", "email2", UTFCodec.encode(email.toLowerCase(), 200), false, true,
                                     conditionsWithOr);
                this.likeSettingsPst("kunde", "email3", UTFCodec.encode(email.toLowerCase(), 200), false, true,
                                     conditionsWithOr);
                this.likeSettingsPst("kunde", "email4", UTFCodec.encode(email.toLowerCase(), 200), false, true,
                                     conditionsWithOr);
            }

            if (ort != null && !ort.trim().isEmpty()) {
                this.likeSettingsPst("kunde", "ort", ort, false, true, conditionsWithOr);
            }

            if (plz != null && !plz.trim().isEmpty()) {
                this.likeSettingsPst("kunde", "plz", plz, false, true, conditionsWithOr);
            }

            if (land != null && !land.trim().isEmpty()) {
                this.likeSettingsPst("kunde", "land", land, false, true, conditionsWithOr);
            }

            if (firmenname != null && !firmenname.trim().isEmpty()) {
                this.likeSettingsPst("kunde", "firmenname", firmenname, false, true, conditionsWithOr);
            }

            ComplexConditionBuilder builder = ComplexConditionBuilder.withAnd();
            builder.add(conditionsWithOr);
            if (projectId != null && projectId > 0) {

                // An explicit project id becomes a bound term; the operator's responsibilities are
                // not consulted in that case.
                builder.add("kunde.projektid=?", ParameterSetterFactory.create(projectId.intValue()));
            } else {

                // If the operator is assigned to nothing, the list is empty and no project term is
                // added at all.
                List<Integer> pids = this.getProjectsForOperator(con, operatorId);
                if (!pids.isEmpty()) {

                    builder.add(SqlInBuilder
                                        .makeSQLInFromList("kunde.projektid", TransformList.numbersToStrings(pids),
                                                           true));
                }
            }

            String sqlStr = builder.insertAfterWhere(sql.toString());
            stmt = con.prepareStatement(MXProperties.limitSettings(sqlStr));
            builder.setParameters(stmt, 1);
            rs = stmt.executeQuery();

            // Repeated rows are skipped by the Customer contains check.
            while (rs.next()) {
                Customer tempKunde = this.createCustomer(con, rs);
                if (!result.contains(tempKunde)) {
                    result.add(tempKunde);
                }
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(stmt);
        }

        if (email != null && !email.trim().isEmpty()) {
            result = ServerUtil.filterCustomerEmail(email, result);
        }
        return result;
    }

    /**
     * Collects the distinct ids of projects that contain a subproject the operator is assigned to
     * through zustaendigkeit. The list is empty when there is none.
     */
    private List<Integer> getProjectsForOperator(Connection con, int operatorId) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<Integer> projectIds = new ArrayList<>();
        try {
            ps = con.prepareStatement(
                    "SELECT DISTINCT t.projektid FROM teilprojekt t, mitarbeiter m, zustaendigkeit z " +
                            "WHERE m.id = ? AND z.mitarbeiterid = m.id AND z.teilprojektid = t.id");
            ps.setInt(1, operatorId);
            rs = ps.executeQuery();
            while (rs.next()) {
                int projectId = rs.getInt("projektid");
                projectIds.add(projectId);
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return projectIds;
    }

    /**
     * Returns the id of a customer in the project that has the address. It tries the four
     * sqlFindKundeId statements in order and stops at the first nonzero id, so earlier statements
     * win when several customers match. 0 means no match or an empty address.
     */
    @Override
    public int findCustomer(@Nonnull Connection con, String emailaddress, int projectId) throws SQLException {
        int result = 0;

        if (StringUtils.isEmpty(emailaddress)) {
            return 0;
        }

        String sqlString1 = MXProperties.limitSettings(this.ssqlFindCustomerIdByEmail1.toString());
        result = findCustomerIdByEmailAddress(con, sqlString1, emailaddress, projectId);
        if (result != 0) {
            return result;
        }

        String sqlString2 = MXProperties.limitSettings(this.ssqlFindCustomerIdByEmail2.toString());
        result = findCustomerIdByEmailAddress(con, sqlString2, emailaddress, projectId);
        if (result != 0) {
            return result;
        }

        String sqlString3 = MXProperties.limitSettings(this.ssqlFindCustomerIdByEmail3.toString());
        result = findCustomerIdByEmailAddress(con, sqlString3, emailaddress, projectId);
        if (result != 0) {
            return result;
        }

        String sqlString4 = MXProperties.limitSettings(this.ssqlFindCustomerIdByEmail4.toString());

        result = findCustomerIdByEmailAddress(con, sqlString4, emailaddress, projectId);
        if (result != 0) {
            return result;
        }

        return result;
    }

    /**
     * Runs one lookup with the project id at position 1 and the encoded address at position 2. It
     * returns the id column of the first row, or 0.
     */
    private int findCustomerIdByEmailAddress(@Nonnull Connection con, String sqlText, String emailaddress,
                                             int projectId) throws SQLException {
        int result = 0;
        PreparedStatement sqlFindKunde = null;
        ResultSet rs = null;
        try {
            sqlFindKunde = con.prepareStatement(MXProperties.limitSettings(sqlText));
            sqlFindKunde.setInt(1, projectId);
            sqlFindKunde.setString(2, UTFCodec.encode(emailaddress, 200));
            rs = sqlFindKunde.executeQuery();

            if (rs.next()) {
                result = rs.getInt("id");
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(sqlFindKunde);
        }
        return result;
    }

    /**
     * Full-object counterpart of findCustomer. It tries the four sqlFindKunde statements in the
     * same order and returns the first customer built from a row, or null for an empty address or
     * no match.
     */
    @Override
    @Nullable
    public Customer findCustomer2(@Nonnull Connection con, String emailaddress, int projectId) throws SQLException {
        this.findCustomer(con, emailaddress, projectId);

        if (StringUtils.isEmpty(emailaddress)) {
            return null;
        }

        Customer customer = null;

        String sqlString1 = MXProperties.limitSettings(this.ssqlFindCustomerByEmail1.toString());
        customer = findCustomerByEmailAddress(con, sqlString1, emailaddress, projectId);
        if (customer != null) {
            return customer;
        }

        String sqlString2 = MXProperties.limitSettings(this.ssqlFindCustomerByEmail2.toString());
        customer = findCustomerByEmailAddress(con, sqlString2, emailaddress, projectId);
        if (customer != null) {
            return customer;
        }

        String sqlString3 = MXProperties.limitSettings(this.ssqlFindCustomerByEmail3.toString());
        customer = findCustomerByEmailAddress(con, sqlString3, emailaddress, projectId);
        if (customer != null) {
            return customer;
        }

        String sqlString4 = MXProperties.limitSettings(this.ssqlFindCustomerByEmail4.toString());
        customer = findCustomerByEmailAddress(con, sqlString4, emailaddress, projectId);
        if (customer != null) {
            return customer;
        }

        return null;
    }

    /**
     * Binds the same way as findCustomerIdByEmailAddress but maps the first row to a Customer. It
     * returns null when there is no row.
     */
    private Customer findCustomerByEmailAddress(Connection con, String sqlText, String emailaddress, int projectId)
            throws SQLException {
        Customer newKunde = null;
        PreparedStatement sqlFindKunde = null;
        ResultSet rs = null;
        try {
            sqlFindKunde = con.prepareStatement(MXProperties.limitSettings(sqlText));
            sqlFindKunde.setInt(1, projectId);
            sqlFindKunde.setString(2, UTFCodec.encode(emailaddress));
            rs = sqlFindKunde.executeQuery();

            if (rs.next()) {
                newKunde = this.createCustomer(con, rs);
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(sqlFindKunde);
        }
        return newKunde;
    }

    /**
     * Deprecated alias of findFromQuestion.
     */
    @Deprecated
    public Customer findFromAnswer(Connection con, int questionId, int projectId) throws SQLException {
        return this.findFromQuestion(con, questionId, projectId);
    }

    /**
     * Returns the non-deleted customer of the given project whose vorgang, with an id above 0,
     * holds the question, or null. Both ids are ints written into the statement text.
     */
    @Override
    public Customer findFromQuestion(Connection con, int questionId, int projectId) throws SQLException {
        Customer customer = null;
        ResultSet rs = null;
        Statement st = null;
        try {
            String sqlString = new StringBuilder()
                    .append("select kunde.* from frage, vorgang, kunde where kunde.projektid = ").append(projectId)
                    .append(" and kunde.geloeschtam =0 ")
                    .append(" and frage.id = ").append(questionId)
                    .append(" and frage.vorgangid = vorgang.id ")
                    .append(" and vorgang.id > 0 and vorgang.kundenid = kunde.id ").toString();
            st = con.createStatement();
            rs = st.executeQuery(sqlString);
            if (rs.next()) {
                customer = this.createCustomer(con, rs);
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
        return customer;
    }

    /**
     * Deprecated Vector form. It copies the ids into an ArrayList and wraps the result in a new
     * Vector.
     */
    @Deprecated
    public Vector<Case> loadCasesBitByBit(Connection con, int customerId, Vector<Integer> subprojectId,
                                          int lastCaseId, int limit) throws SQLException {
        return new Vector<>(this.loadCasesBitByBit(con, customerId, new ArrayList(subprojectId), lastCaseId, limit));
    }

    /**
     * Loads the next page of a customer's cases after lastCaseId, limited to the given subprojects
     * and to at most limit rows. It appends the subproject id list and the database-specific
     * grouping, ordering and limit to the selectVorgaengeBitByBit text. It binds customerId, then
     * lastCaseId, plus limit on Oracle.
     */
    public List<Case> loadCasesBitByBit(Connection con, int customerId, List<Integer> subprojectIds, int lastCaseId,
                                        int limit) throws SQLException {
        Vector<Case> cases = new Vector<Case>();
        String sql = this.sselectCasesBitByBit.toString();
        PreparedStatement st = null;
        ResultSet rs = null;

        // Builds a plain id list; for example, [4, 7] gives "(4,7) ", and an empty list gives "()
        // ".
        String tpInSQL = "(";
        try {
            int countTp = 0;
            for (Integer tp : subprojectIds) {
                tpInSQL += tp;
                countTp++;
                if (countTp != subprojectIds.size()) {
                    tpInSQL += ",";
                }
            }
            tpInSQL += ") ";

            // MySQL takes LIMIT at the end, while MSSQL and Oracle get TOP n in place of the ###
            // marker. On any other database type the text stays as loaded, with no id list
            // appended.
            if (MXProperties.isMySql()) {
                sql += tpInSQL + " group by vorgang.id ORDER BY id LIMIT " + limit;
            } else if (MXProperties.isMssql() || MXProperties.isOracle()) {
                sql = sql.replaceAll("###", "TOP " + limit);
                sql += tpInSQL + " group by vorgang.id ORDER BY id";
            }

            Log.debug(sql);
            st = con.prepareStatement(sql);
            int count = 0;
            st.setInt(++count, customerId);
            st.setInt(++count, lastCaseId);
            // On Oracle, limit is bound as a third parameter in addition to the TOP text.
            if (MXProperties.isOracle()) {
                st.setInt(++count, limit);
            }
            rs = st.executeQuery();
            while (rs.next()) {

                // On MSSQL and Oracle only the id of each row is used: the case is reloaded
                // through the case API, and ids that load as null are skipped. On MySQL the row
                // itself is mapped by createCase.
                if (MXProperties.isMssql() || MXProperties.isOracle()) {
                    int vorgangId = rs.getInt("id");

                    Case vorgang = API.getServerAPI().getCaseAPI().load(con, vorgangId);
                    if (vorgang != null) {
                        cases.add(vorgang);
                    }
                } else {
                    cases.add(this.createCase(con, rs));
                }
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
        return cases;
    }

    /**
     * Collects a customer's cases from up to five queries. With openedCases only the open-cases
     * query runs, and its result is sorted with orderList(cases, false). Otherwise the default
     * case comes first, then the constraint-true query, then the constraint-false query when
     * withConstraint is false, then the archive. A HashSet keeps the first equal case, and the
     * result is sorted with orderList(cases, true). export skips limitSettings on the two
     * constraint queries.
     */
    public List<Case> loadCases(Connection con, int customerId, String subprojectId, boolean withConstraint,
                                boolean openedCases, boolean export) throws SQLException {
        List<Case> cases = new ArrayList<>();
        PreparedStatement st = null;
        ResultSet rs = null;
        Case tempvorgang = null;
        Set<Case> hs = new HashSet<>();

        // subprojectId is an id string for frage.teilprojektid. The constraint-false query renders
        // the same string again, with the third SqlInBuilder argument set to false.
        String sqlIn = SqlInBuilder.makeSQLInFromString("frage.teilprojektid", subprojectId, true);

        try {

            if (openedCases) {
                st = con.prepareStatement(
                        MXProperties.limitSettings(this.sopenedCases.toString() + sqlIn));

                st.setInt(1, customerId);
                rs = st.executeQuery();
                while (rs.next()) {
                    cases.add(this.createCase(con, rs));
                }
                rs.close();
                st.close();
                cases = this.orderList(cases, false);
                return cases;
            }

            // Only the first row of the default-case query is used.
            String sql = this.sselectDefaultCase.toString();
            st = con.prepareStatement(sql);
            st.setInt(1, customerId);
            rs = st.executeQuery();
            if (rs.next()) {
                tempvorgang = this.createCase(con, rs);
                if (hs.add(tempvorgang)) {
                    cases.add(tempvorgang);
                }
            }
            rs.close();
            st.close();

            String casesSql = this.sselectCasesOperatorConstraintTrue.toString() + sqlIn;
            if (!export) {
                casesSql = MXProperties.limitSettings(casesSql);
            }
            st = con.prepareStatement(casesSql);
            st.setInt(1, customerId);
            rs = st.executeQuery();
            while (rs.next()) {
                tempvorgang = this.createCase(con, rs);
                if (hs.add(tempvorgang)) {
                    cases.add(tempvorgang);
                }
            }
            rs.close();
            st.close();

            if (!withConstraint) {

                sqlIn = SqlInBuilder.makeSQLInFromString("frage.teilprojektid", subprojectId, false);
                casesSql = this.sselectCasesOperatorConstraintFalse.toString() + sqlIn;
                if (!export) {
                    casesSql = MXProperties.limitSettings(casesSql);
                }

                st = con.prepareStatement(casesSql);
                st.setInt(1, customerId);
                rs = st.executeQuery();
                while (rs.next()) {
                    tempvorgang = this.createCase(con, rs);
                    if (hs.add(tempvorgang)) {
                        cases.add(tempvorgang);
                    }
                }
                rs.close();
                st.close();
            }

            // Archive cases come last, so a case equal to one already found keeps its earlier
            // entry.
            st = con.prepareStatement(this.ssearchCaseArchive.toString());
            st.setInt(1, customerId);
            rs = st.executeQuery();

            while (rs.next()) {
                tempvorgang = this.createCase(con, rs);
                if (hs.add(tempvorgang)) {
                    cases.add(tempvorgang);
                }
            }

            rs.close();
            st.close();

        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
        return this.orderList(cases, true);
    }

    /**
     * Maps each keyword row for the customer id with createKeyword. It returns an empty list when
     * there are none, and null when a non-SQL exception was logged.
     */
    @Override
    public List<Keyword> getKeywords(Connection con, int id) throws SQLException {
        Keyword tempschlagwort = null;
        List<Keyword> templiste = new ArrayList<>();
        PreparedStatement selectSchlagworte = null;
        ResultSet rs = null;
        try {
            selectSchlagworte = con.prepareStatement(this.sselectKeywords.toString());
            selectSchlagworte.setInt(1, id);
            rs = selectSchlagworte.executeQuery();
            while (rs.next()) {
                tempschlagwort = this.createKeyword(con, rs);
                templiste.add(tempschlagwort);
            }
            rs.close();
            selectSchlagworte.close();
            return templiste;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return null;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(selectSchlagworte);
        }
    }

    /**
     * Fills a customer's project name and default-subproject name. The two Hashtables act as
     * caches shared across one export run, so a name once found is not queried again. An id of 0
     * gets a null name without a query. An id with no row is not cached, so it is queried again
     * for the next customer that has it.
     */
    private void setProjectAndSubprojectName(Connection con, Customer customer, Hashtable<Integer, String> proH,
                                             Hashtable<Integer, String> subpro) throws SQLException {
        String sql = "SELECT name FROM projekt WHERE id = ?";

        String name = proH.get(customer.getProjectId());
        if (name == null && customer.getProjectId() != 0) {

            PreparedStatement selectName = con.prepareStatement(sql);
            selectName.setInt(1, customer.getProjectId());
            ResultSet rs = selectName.executeQuery();
            if (rs.next()) {
                name = UTFCodec.decode(rs.getString("name"));
                if (name != null) {
                    proH.put(new Integer(customer.getProjectId()), name);
                }
            }
            rs.close();
            selectName.close();
        }

        customer.setProjectName(name);

        sql = "SELECT name FROM teilprojekt WHERE id = ?";

        name = subpro.get(customer.getDefaultSubprojectId());
        if (name == null && customer.getDefaultSubprojectId() != 0) {

            PreparedStatement selectName = con.prepareStatement(sql);
            selectName.setInt(1, customer.getDefaultSubprojectId());
            ResultSet rs = selectName.executeQuery();
            if (rs.next()) {
                name = UTFCodec.decode(rs.getString("name"));
                if (name != null) {
                    subpro.put(new Integer(customer.getDefaultSubprojectId()), name);
                }
            }
            rs.close();
            selectName.close();
        }

        customer.setSubprojectName(name);
    }

    /**
     * Replaces the customer's keyword links: all existing rows are deleted, then one insert runs
     * per keyword id. A zero id or a null keyword list leaves the links untouched, while an empty
     * list just deletes them all. It returns false only when a non-SQL exception was logged.
     */
    private boolean storeKeywords(Connection con, Customer customer) throws SQLException {
        try {
            if (customer.getId() == 0 || customer.getKeywords() == null) {
                return true;
            }
            PreparedStatement deleteSchlagworte = con.prepareStatement(this.sdeleteKeywords.toString());
            deleteSchlagworte.setInt(1, customer.getId());
            deleteSchlagworte.executeUpdate();
            deleteSchlagworte.close();
            List<Keyword> neueliste = customer.getKeywords();
            if (neueliste.size() == 0) {
                return true;
            }
            PreparedStatement storeSchlagworte = con.prepareStatement(this.sstoreKeywords.toString());
            for (int i = 0; i < neueliste.size(); ++i) {
                storeSchlagworte.setInt(1, customer.getId());
                storeSchlagworte.setInt(2, (neueliste.get(i)).getId());
                storeSchlagworte.executeUpdate();
            }
            storeSchlagworte.close();
            return true;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return false;
        }
    }

    /**
     * Tries to lock a customer for the operator behind sessionid. It reloads the customer and
     * returns that copy unchanged when the passed object is marked deleted or the stored row is
     * already locked. Otherwise it takes the operator id from the setSperre query, stamps lockedBy
     * and lockedAt, and stores the row. It returns the reloaded customer, or null after a logged
     * non-SQL exception, including the NullPointerException for an id that no longer loads.
     */
    @Override
    public Customer setLock(Connection con, Customer customer, String sessionid) throws SQLException {
        // The monitor comes from SyncFactory for the customer and session pair, so calls for the
        // same pair do not overlap.
        synchronized (SyncFactory.getSync().getSyncObject("setSPerre", new Object[]{customer, sessionid})) {
            Customer tempKunde = null;
            try {
                tempKunde = this.load(con, customer.getId());
                // The deleted check reads the object passed in, while the lock check reads the
                // freshly loaded row.
                if (customer.getDeletedAt() != 0L || tempKunde.getLockedBy() != 0) {
                    return tempKunde;
                }
                PreparedStatement sqlSetSperre = con.prepareStatement(this.ssqlSetLock.toString());
                sqlSetSperre.setString(1, UTFCodec.encode(sessionid));
                ResultSet mid = sqlSetSperre.executeQuery();
                if (mid.next()) {
                    tempKunde.setLockedBy(mid.getInt("mitarbeiterid"));
                    tempKunde.setLockedAt(System.currentTimeMillis());

                    // Keywords are set to null for the store so that storeKeywords leaves the link
                    // rows alone. They are then put back on the returned object.
                    List<Keyword> tempschlagworte = tempKunde.getKeywords();
                    tempKunde.setKeywords(null);
                    mid.close();
                    sqlSetSperre.close();

                    this.store(con, tempKunde, false);
                    tempKunde.setKeywords(tempschlagworte);

                }
                // On the store path these were already closed, and closing a closed JDBC object
                // again has no effect.
                mid.close();
                sqlSetSperre.close();

                return tempKunde;
            } catch (SQLException ex) {
                throw ex;
            } catch (Exception ex) {
                Log.exception(ex, true);
                return null;
            }
        }
    }

    /**
     * Clears the lock only when the operator id returned for sessionid equals the stored lockedBy;
     * otherwise the loaded customer is returned unchanged. lockedAt keeps its value. Unlike
     * setLock, the keywords stay on the object during store, so the keyword links are rewritten
     * from the loaded list.
     */
    @Override
    public Customer releaseLock(Connection con, Customer customer, String sessionid) throws SQLException {
        Customer tempKunde = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            tempKunde = this.load(con, customer.getId());
            if (tempKunde.getLockedBy() == 0) {
                return tempKunde;
            }
            ps = con.prepareStatement(this.ssqlReleaseLock.toString());
            ps.setString(1, UTFCodec.encode(sessionid));
            rs = ps.executeQuery();
            // For example, with stored lockedBy 12 and a session that resolves to operator 12,
            // lockedBy becomes 0 and the row is stored. Operator 15 would leave the lock in place.
            if (rs.next() && rs.getInt("mitarbeiterid") == tempKunde.getLockedBy()) {
                tempKunde.setLockedBy(0);

                List<Keyword> tempschlagworte = tempKunde.getKeywords();
                rs.close();
                ps.close();
                this.store(con, tempKunde, false);
                tempKunde.setKeywords(tempschlagworte);
            }
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return null;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return tempKunde;
    }

    /**
     * Reports whether some customer holding exactly this address has the validity bit set for the
     * slot the address is in. Each slot maps to bit 2^index of emailValid: email is 1, email2 is
     * 2, email3 is 4 and email4 is 8. Blank input returns false without a query.
     */
    public boolean isInvalidEmail(Connection con, String email) throws SQLException {
        if (email == null || email.trim().equals("")) {
            return false;
        }
        boolean invalid = false;
        try {
            List<Customer> customers = this.findCustomerInEmails(con, email);
            if (customers != null && !customers.isEmpty()) {
                for (Customer customer : customers) {
                    Vector<String> emails = new Vector<String>();
                    emails.add(customer.getEmail());
                    emails.add(customer.getEmail2());
                    emails.add(customer.getEmail3());
                    emails.add(customer.getEmail4());
                    // indexOf uses String.equals, so the match is exact and case-sensitive, and
                    // only the first slot holding the address is checked for each customer.
                    int index = emails.indexOf(email);
                    if (index >= 0) {
                        // each address slot has its own bit in the email flag
                        int mainFlag = customer.getEmailValid();
                        // For example, if the address is in email3, the index is 2 and the flag 4.
                        // With emailValid 5, binary 101, 5 & 4 equals 4, so the result is true and
                        // the loop stops.
                        int flag = (int) Math.pow(2, index);
                        invalid = ((mainFlag & flag) == flag);
                        if (invalid) {
                            break;
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return false;
        }
        return invalid;
    }

    /**
     * Returns the customers that have the address in any of the four slots and are visible to the
     * operator. Each slot term is inserted after the WHERE of the sucheKundeByEmail text and bound
     * with the encoded address and the operator id. The results of all four passes go into one
     * list, without repeats and with at most 2500 entries.
     */
    public List<Customer> findCustomerByEmail(Connection con, String email, int operatorId) throws SQLException {
        List<Customer> customers = new ArrayList<>();
        if (email == null || email.trim().equals("")) {
            return customers;
        }

        List<String> tempSqls = new ArrayList<String>();
        tempSqls.add(" kunde.email=? and ");
        tempSqls.add(" kunde.email2=? and ");
        tempSqls.add(" kunde.email3=? and ");
        tempSqls.add(" kunde.email4=? and ");
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            for (String tempSql : tempSqls) {
                String sql = this.insertStringFromWhere(this.ssearchCustomerByEmail.toString(), tempSql);

                ps = con.prepareStatement(MXProperties.limitSettings(sql));
                ps.setString(1, UTFCodec.encode(email));
                ps.setInt(2, operatorId);
                rs = ps.executeQuery();

                Customer kunde = null;
                // Once 2500 customers are collected, this pass and the later ones stop adding
                // rows.
                while (rs.next() && customers.size() < 2500) {
                    kunde = this.createCustomer(con, rs);
                    if (!customers.contains(kunde)) {
                        customers.add(kunde);
                    }
                }

                rs.close();
                ps.close();
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return customers;
    }

    /**
     * Runs the sucheKundeNachEmail1 query with the lowercased, encoded address and returns
     * distinct customers. For blank input or more than 255 characters it returns
     * Collections.emptyList(), which is immutable, unlike the ArrayList returned otherwise.
     */
    public List<Customer> findCustomerByEmail1(Connection con, String email) throws SQLException {
        List<Customer> customers = new ArrayList<>();
        if (email == null || email.trim().equals("") || email.length() > 255) {
            return Collections.emptyList();
        }

        PreparedStatement searchps = null;
        ResultSet rs = null;
        try {
            String sql = MXProperties.limitSettings(this.ssearchCustomerByEmail1.toString());

            searchps = con.prepareStatement(sql);
            searchps.setString(1, UTFCodec.encode(email.toLowerCase()));
            rs = searchps.executeQuery();
            Customer customer = null;

            while (rs.next()) {
                customer = this.createCustomer(con, rs);
                if (!customers.contains(customer)) {
                    customers.add(customer);
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (searchps != null) {
                searchps.close();
            }
        }
        return customers;
    }

    /**
     * Works like findCustomerByEmail but takes no operator: each slot term is inserted into a
     * plain query over non-deleted customers. Blank input or more than 255 characters returns an
     * empty, mutable list. Results are capped at 2500 and deduplicated.
     */
    @Override
    public List<Customer> findCustomerInEmails(Connection con, String email) throws SQLException {
        List<Customer> customers = new ArrayList<>();
        if (email == null || email.trim().equals("") || email.length() > 255) {
            return customers;
        }
        List<String> tempSqls = new ArrayList<String>();
        tempSqls.add(" kunde.email =? and ");
        tempSqls.add(" kunde.email2 =? and ");
        tempSqls.add(" kunde.email3 =? and ");
        tempSqls.add(" kunde.email4 =? and ");

        String orginalSql = "select * from kunde where kunde.geloeschtam =0 ";
        Customer kunde = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            for (String tempSql : tempSqls) {
                String sql = this.insertStringFromWhere("select * from kunde where kunde.geloeschtam =0 ", tempSql);
                ps = con.prepareStatement(MXProperties.limitSettings(sql));
                ps.setString(1, UTFCodec.encode(email));
                rs = ps.executeQuery();
                while (rs.next() && customers.size() < 2500) {
                    kunde = this.createCustomer(con, rs);
                    if (!customers.contains(kunde)) {
                        customers.add(kunde);
                    }
                }

                rs.close();
                ps.close();
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return customers;
    }

    /**
     * Moves the data of one customer onto another. ids must hold exactly four values, in the order
     * resolveDoubleCustomers builds them: the surviving customer id, its standardvorgangid, the id
     * of the customer merged away, and its standardvorgangid. The case, campaign and notice
     * statements take the two customer ids, the question statement takes the two standardvorgangid
     * values, and both ansprechpartner columns are repointed. Nothing is committed or rolled back
     * here.
     */
    public boolean customerMerge(Connection con, List<Integer> ids) throws SQLException {
        Statement st = null;
        try {
            // The RuntimeException is caught by the generic handler below, so a wrong count is
            // logged and reported as false instead of being thrown to the caller.
            if (ids == null || ids.size() != 4) {
                throw new RuntimeException(
                        "Die notwendigen Parameter f\u00fcr das Zusammenf\u00fchren von zwei Kunden sind nicht vorhanden!");
            }

            int primaryKundeID = ids.get(0);
            int primaryKundeSVorID = ids.get(1);
            int secondaryKundeID = ids.get(2);
            int secondaryKundeSVorID = ids.get(3);

            PreparedStatement zusammenfuehrenKundeVorgang = con.prepareStatement(this.smargeCustomerCase.toString());
            zusammenfuehrenKundeVorgang.setInt(1, primaryKundeID);
            zusammenfuehrenKundeVorgang.setInt(2, secondaryKundeID);
            zusammenfuehrenKundeVorgang.executeUpdate();
            zusammenfuehrenKundeVorgang.close();

            PreparedStatement zusammenfuehrenKundeFrage = con.prepareStatement(this.smargeCustomerQuestion.toString());
            zusammenfuehrenKundeFrage.setInt(1, primaryKundeSVorID);
            zusammenfuehrenKundeFrage.setInt(2, secondaryKundeSVorID);
            zusammenfuehrenKundeFrage.executeUpdate();
            zusammenfuehrenKundeFrage.close();

            PreparedStatement zusammenfuehrenKundeKampagne =
                    con.prepareStatement(this.smargeCustomerCampaign.toString());
            zusammenfuehrenKundeKampagne.setInt(1, primaryKundeID);
            zusammenfuehrenKundeKampagne.setInt(2, secondaryKundeID);
            zusammenfuehrenKundeKampagne.executeUpdate();
            zusammenfuehrenKundeKampagne.close();

            PreparedStatement zusammenfuehrenKundeNotiz = con.prepareStatement(this.smargeCustomerNotice.toString());
            zusammenfuehrenKundeNotiz.setInt(1, primaryKundeID);
            zusammenfuehrenKundeNotiz.setInt(2, secondaryKundeID);
            zusammenfuehrenKundeNotiz.executeUpdate();
            zusammenfuehrenKundeNotiz.close();

            // Both values are ints from the list, written into the text. kundeid and
            // ansprechpartnerid are each repointed from the secondary id to the primary id.
            String statementk = "update ansprechpartner set kundeid = " + primaryKundeID + " where kundeid= " +
                    secondaryKundeID + " ";
            String statementa = "update ansprechpartner set ansprechpartnerid = " + primaryKundeID +
                    " where ansprechpartnerid= " + secondaryKundeID + " ";
            st = con.createStatement();
            st.executeUpdate(statementk);
            st.executeUpdate(statementa);
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception e) {
            Log.exception(e, true);
            return false;
        } finally {
            if (st != null) {
                st.close();
            }
        }
        return true;
    }

    /**
     * Finds cases for a customer through the project alias. param holds [projectId, customerId,
     * email1, email2, email3, email4], and the result is empty when the project has no non-blank
     * alias. For each non-blank address, extendetVorgang runs with the encoded alias, the customer
     * id and the encoded address four times. Distinct cases are collected up to 2500. A null
     * address in param throws NullPointerException at the trim.
     */
    public List<Case> loadCaseExtended(Connection con, List<Object> param) throws SQLException {
        List<Case> cases = new ArrayList<>();
        int projectId = (Integer) param.get(0);
        int customerId = (Integer) param.get(1);
        String email1 = (String) param.get(2);
        String email2 = (String) param.get(3);
        String email3 = (String) param.get(4);
        String email4 = (String) param.get(5);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement(this.salias.toString());
            ps.setInt(1, projectId);
            rs = ps.executeQuery();
            String str_alias = "";
            if (rs.next()) {
                str_alias = UTFCodec.decode(rs.getString("alias"));
            }
            rs.close();
            ps.close();

            if (str_alias == null || str_alias.trim().length() <= 0) {
                return cases;
            }
            List<String> emails = new ArrayList<>();
            emails.add(email1);
            emails.add(email2);
            emails.add(email3);
            emails.add(email4);

            Case ccase = null;
            for (String email : emails) {
                if (email.trim().length() > 0) {
                    ps = con.prepareStatement(MXProperties.limitSettings(this.sextendedCase.toString()));
                    ps.setString(1, UTFCodec.encode(str_alias));
                    ps.setInt(2, customerId);
                    ps.setString(3, UTFCodec.encode(email));
                    ps.setString(4, UTFCodec.encode(email));
                    ps.setString(5, UTFCodec.encode(email));
                    ps.setString(6, UTFCodec.encode(email));

                    rs = ps.executeQuery();
                    while (rs.next() && cases.size() < 2500) {
                        ccase = this.createCase(con, rs);
                        if (!cases.contains(ccase)) {
                            cases.add(ccase);
                        }
                    }
                    rs.close();
                    ps.close();
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return cases;
    }

    /**
     * Deprecated form that packs its arguments into IdSearchParameters.
     */
    @Deprecated
    public List<Customer> getCustomerById(Connection con, int minId, int maxId, int userId) throws SQLException {
        IdSearchParameters parameters = new IdSearchParameters();
        parameters.setMinId(minId);
        parameters.setMaxId(maxId);
        parameters.setOperatorId(userId);
        return getCustomersByIdRange(con, parameters);
    }

    /**
     * Returns the non-deleted customers whose ids fall in the inclusive range and that the
     * operator can see. The operator must have rechteprofilid 0 and be assigned to a subproject of
     * the customer's project. A customer can match through several subprojects, so the contains
     * check removes repeats. For example, minId 100 and maxId 200 cover ids 100 through 200.
     */
    public List<Customer> getCustomersByIdRange(Connection con, IdSearchParameters parameters) throws SQLException {
        List<Customer> customers = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            String sql = "SELECT kunde.* " +
                    "FROM kunde, mitarbeiter, zustaendigkeit, teilprojekt " +
                    "where kunde.id >= ? AND kunde.id <= ? " +
                    "AND kunde.geloeschtam =0 " +
                    "AND mitarbeiter.id=? AND mitarbeiter.rechteprofilid=0 " +
                    "AND mitarbeiter.id=zustaendigkeit.mitarbeiterid " +
                    "AND zustaendigkeit.teilprojektid=teilprojekt.id " +
                    "AND teilprojekt.projektid = kunde.projektid ";

            ps = con.prepareStatement(
                    MXProperties.limitSettings(sql));
            ps.setInt(1, parameters.getMinId());
            ps.setInt(2, parameters.getMaxId());
            ps.setInt(3, parameters.getOperatorId());

            rs = ps.executeQuery();
            Customer customer = null;
            while (rs.next()) {
                customer = this.createCustomer(con, rs);
                if (!customers.contains(customer)) {
                    customers.add(customer);
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return customers;
    }

    /**
     * Returns column 1 of the first kunde row whose normalized private, public, mobile or fax
     * number equals phone, or 0 when none does. There is no project filter and no deletion filter.
     * store fills these columns with Customer.normalizedPhone, so phone has to be in that form to
     * match.
     */
    public int getCustomerIdFromPhone(Connection con, String phone) throws SQLException {
        int id = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement("SELECT * FROM kunde where normal_privattel=? or normal_publictel=? or " +
                                              "normal_handy=? or normal_fax=?  ");
            ps.setString(1, phone);
            ps.setString(2, phone);
            ps.setString(3, phone);
            ps.setString(4, phone);

            rs = ps.executeQuery();
            if (rs.next()) {
                id = rs.getInt(1);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return id;
    }

    /**
     * Looks up the first kunde row of the project with this normalized fax number and loads it by
     * the value in column 1. When there is no row the id stays 0 and load returns null.
     */
    public Customer getCustomerFromFax(Connection con, String fax, int projectId) throws SQLException {
        int id = 0;
        String sql = "SELECT * FROM kunde where normal_fax=? and projektid = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement("SELECT * FROM kunde where normal_fax=? and projektid = ?");
            ps.setString(1, fax);
            ps.setInt(2, projectId);

            rs = ps.executeQuery();
            if (rs.next()) {
                id = rs.getInt(1);
            }
            rs.close();
            ps.close();
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return this.load(con, id);
    }

    /**
     * Tells whether another non-deleted customer of the same project already uses the address in
     * any slot. param holds [email, customerId, projectId]. Rows with customerId itself are
     * ignored, so a customer never counts as its own duplicate. A blank email returns false, and a
     * non-SQL exception is logged and returns false.
     */
    public boolean checkDuplicateEmail(Connection con, List<Object> param) throws SQLException {
        boolean isDuplicate = false;
        String email = ((String) param.get(0));
        if (email == null || email.trim().equals("")) {
            return isDuplicate;
        }
        int customerId = ((Integer) param.get(1));
        int projectId = ((Integer) param.get(2));

        // projectId is an int written into the base text, and each slot term is inserted after its
        // WHERE.
        String orginalSql = "select id from kunde where kunde.geloeschtam =0 and kunde.projektid=" + projectId;

        List<String> tempSqls = new ArrayList<String>();
        tempSqls.add(" kunde.email=? and ");
        tempSqls.add(" kunde.email2=? and ");
        tempSqls.add(" kunde.email3=? and ");
        tempSqls.add(" kunde.email4=? and ");

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            for (String tempSql : tempSqls) {
                String sql = this.insertStringFromWhere(orginalSql, tempSql);
                ps = con.prepareStatement(sql);
                ps.setString(1, UTFCodec.encode(email));
                rs = ps.executeQuery();
                // The first row with a different id ends the call; the finally block then closes
                // the open statement.
                while (rs.next()) {
                    int id = rs.getInt("id");
                    if (customerId != id) {
                        isDuplicate = true;
                        return isDuplicate;
                    }
                }
                rs.close();
                ps.close();
            }
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return false;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return isDuplicate;
    }

    /**
     * Sets or clears the emailValid bit of the slot holding this address, and writes only when the
     * bit actually changes. For example, an address in email2 has index 1 and flag 2: emailValid 1
     * with onOff true becomes 3, and emailValid 3 with onOff false becomes 1. A null customer, or
     * an address found in no slot, changes nothing.
     */
    @Override
    public void setCustomerEmailFlags(Connection con, Customer customer, String email, boolean onOff)
            throws SQLException {
        if (customer == null) {
            return;
        }
        Vector<String> emails = new Vector<String>();
        emails.add(customer.getEmail());
        emails.add(customer.getEmail2());
        emails.add(customer.getEmail3());
        emails.add(customer.getEmail4());
        int index = emails.indexOf(email);
        if (index < 0) {
            return;
        }
        // each address slot has its own bit in the email flag
        int mainFlag = customer.getEmailValid();
        int flag = (int) Math.pow(2, index);
        if (onOff) {
            if ((mainFlag & flag) != flag) {
                customer.setEmailValid(mainFlag | flag);

                // updateCustomerEmailFlags returns false only for an id of 0 or below. The full
                // store then runs, and it inserts a customer whose id is 0.
                if (!this.updateCustomerEmailFlags(con, customer)) {
                    this.store(con, customer, false);
                }
            }
        } else if ((mainFlag & flag) == flag) {
            customer.setEmailValid(mainFlag & ~flag);

            if (!this.updateCustomerEmailFlags(con, customer)) {
                this.store(con, customer, false);
            }
        }
    }

    /**
     * Writes only the emailValid column for the customer id. It returns false without a query for
     * null or an id of 0 or below, and true otherwise, even when no row was updated.
     */
    public boolean updateCustomerEmailFlags(Connection con, Customer customer) throws SQLException {
        if (customer == null || customer.getId() <= 0) {
            return false;
        }

        PreparedStatement updateCustomer = null;
        try {

            updateCustomer = con.prepareStatement(this.supdateCustomerEmailValid.toString());
            updateCustomer.setInt(1, customer.getEmailValid());
            updateCustomer.setInt(2, customer.getId());
            updateCustomer.executeUpdate();
        } finally {
            if (updateCustomer != null) {
                updateCustomer.close();
            }
        }
        return true;
    }

    /**
     * Deprecated name for getCustomersForExport.
     */
    @Deprecated
    public String exportCustomer(Connection con, String firstname, String name, String externalId, String email,
                                 String comment, String project, List<Integer> subprojects, List<Long> date,
                                 String prioType, Integer prioValue, String postcode, String country,
                                 String companyName, List<Integer> keyword, List<Object> noticeMask,
                                 boolean invalidEmail) throws SQLException {
        return this
                .getCustomersForExport(con, firstname, name, externalId, email, comment, project, subprojects, date,
                                       prioType, prioValue, postcode, country, companyName, keyword, noticeMask,
                                       invalidEmail);
    }

    /**
     * Runs findCustomers in export mode. For each hit it reloads the keywords, fills the project
     * and subproject names through the shared caches, and appends one line from
     * CustomerExportUtil.create. Each line is prefixed with a newline and the very first one is
     * deleted, so lines are newline-separated and no hits give an empty string. An
     * UnsupportedEncodingException is logged and rethrown as SQLException.
     */
    public String getCustomersForExport(Connection con, String firstname, String name, String externalId,
                                        String email, String comment, String project, List<Integer> subprojects,
                                        List<Long> date, String prioType, Integer prioValue, String postcode,
                                        String country, String companyName, List<Integer> keyword,
                                        List<Object> noticeMask, boolean invalidEmail) throws SQLException {
        StringBuffer customersAsString = new StringBuffer();
        try {
            List<Customer> customers = this.findCustomers(con, firstname, name, externalId, email, comment, project,
                                                          subprojects, date, prioType, prioValue, postcode, country,
                                                          companyName, keyword, noticeMask, invalidEmail, true);
            if (customers != null) {
                Customer customer = null;
                Hashtable<Integer, String> projectsH = new Hashtable<Integer, String>();
                Hashtable<Integer, String> subprojectsH = new Hashtable<Integer, String>();

                for (int i = 0; i < customers.size(); ++i) {
                    customer = customers.get(i);
                    customer.setKeywords(this.getKeywords(con, customer.getId()));
                    this.setProjectAndSubprojectName(con, customer, projectsH, subprojectsH);
                    customersAsString.append("\n");
                    customersAsString.append(CustomerExportUtil.create(customer));
                }
                if (customersAsString.length() > 0) {
                    customersAsString.deleteCharAt(0);
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.exception(e);
            throw new SQLException(e);
        }
        return customersAsString.toString();
    }

    /**
     * Returns column 1 of the first row that firstKundeByProjekt gives for the project, or 0 when
     * there is none.
     */
    public int getFirstCustomerByProject(Connection con, int projectId) throws SQLException {
        int result = 0;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = con.prepareStatement(this.sfirstCustomerByProject.toString());
            st.setInt(1, projectId);
            rs = st.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
        return result;
    }

    /**
     * Returns column 1 of the getCustomerSize row for the project, or 0 when the query gives no
     * row.
     */
    public int getCustomerSize(Connection con, int projectId) throws SQLException {
        int result = 0;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = con.prepareStatement(this.sgetCustomerSize.toString());
            st.setInt(1, projectId);
            rs = st.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
        return result;
    }

    /**
     * Binds the project id and then the current customer id, and returns column 1 of the first
     * row, or 0 when there is none.
     */
    public int getNextCustomerByProject(Connection con, int projectId, int customerId) throws SQLException {
        int result = 0;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = con.prepareStatement(this.snextCustomerByProject.toString());
            st.setInt(1, projectId);
            st.setInt(2, customerId);
            rs = st.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
        return result;
    }

    /**
     * Maps each row of getDoubleCustomers to an email, a project id and cnt. The query takes no
     * parameters.
     */
    public List<DoubleCustomerData> getDoubleCustomers(Connection con) throws SQLException {
        List<DoubleCustomerData> customers = new ArrayList<DoubleCustomerData>();
        Statement st = null;
        ResultSet rs = null;

        try {
            st = con.createStatement();

            rs = st.executeQuery(MXProperties.limitSettings(this.sgetDoubleCustomers.toString()));
            while (rs.next()) {
                DoubleCustomerData dk = new DoubleCustomerData();
                dk.setEmail(rs.getString("email"));
                dk.setProjectId(rs.getInt("projektid"));
                dk.setCount(rs.getInt("cnt"));
                customers.add(dk);
            }

        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
        return customers;
    }

    /**
     * Merges each group of customers that share an address within a project into the group's first
     * row. For each group with a non-blank email, selectDoubleCustomers gives the ids and
     * standardvorgangid values; the first pair survives and every other pair is merged into it.
     * Both customers are locked, the survivor takes over missing fields and keywords, the other is
     * unlocked and deleted, and the survivor is stored and unlocked. Other exceptions are logged
     * and return false; groups already processed stay as they are.
     */
    public boolean resolveDoubleCustomers(Connection con, List<DoubleCustomerData> data, String sessionid)
            throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Log.debug("double customers: " + data.size());
        try {
            for (DoubleCustomerData customer : data) {
                Vector<Integer> dkids = new Vector<Integer>();
                Vector<Integer> dkstids = new Vector<Integer>();

                if (customer.getEmail().trim().length() == 0) {
                    continue;
                }
                Log.debug("customers: " + customer.getEmail());

                ps = con.prepareStatement(this.sselectDoubleCustomers.toString());
                ps.setString(1, customer.getEmail());
                ps.setInt(2, customer.getProjectId());
                rs = ps.executeQuery();

                while (rs.next()) {
                    dkids.add(new Integer(rs.getInt("id")));
                    dkstids.add(new Integer(rs.getInt("standardvorgangid")));
                    Log.debug("Em: " + customer.getEmail() + " proId: " + customer.getProjectId() + " id: " +
                                      rs.getInt("id") + " stid: " + rs.getInt("standardvorgangid"));

                }

                rs.close();
                ps.close();
                Log.debug("customers data: " + dkids.size() + " _ " + dkstids.size());
                // The first row becomes the survivor. A group whose query returns no rows makes
                // remove(0) throw ArrayIndexOutOfBoundsException, which ends the whole run with
                // false.
                Integer knprid = dkids.remove(0);
                Integer knprstid = dkstids.remove(0);

                int n = 0;

                // dkids and dkstids stay aligned by position, so n picks the standardvorgangid
                // that belongs to knid.
                for (Integer knid : dkids) {
                    Vector<Integer> zus = new Vector<Integer>();

                    zus.add(knprid);
                    zus.add(knprstid);
                    zus.add(knid);
                    zus.add(dkstids.get(n++));

                    Log.debug(
                            "Add: (prid " + knprid + " and prstid " + knprstid + " ) <- ( secid " + knid + " and secstid " +
                                    dkstids.get(n - 1) + " )");

                    // The merge statements run first, so the two customers are loaded afterwards
                    // with the rows already moved.
                    this.customerMerge(con, zus);

                    Customer primaryKunde = API.getServerAPI().getCustomerAPI().load(con, knprid);
                    Customer secondaryKunde = API.getServerAPI().getCustomerAPI().load(con, knid);

                    API.getServerAPI().getCustomerAPI().setLock(con, primaryKunde, sessionid);
                    API.getServerAPI().getCustomerAPI().setLock(con, secondaryKunde, sessionid);

                    // Keywords of the other customer that the survivor lacks are appended;
                    // removeAll depends on Keyword equality.
                    List<Keyword> ersteSchlagworte = primaryKunde.getKeywords();
                    List<Keyword> zweiteSchlagworte = secondaryKunde.getKeywords();

                    zweiteSchlagworte.removeAll(ersteSchlagworte);

                    ersteSchlagworte.addAll(zweiteSchlagworte);

                    primaryKunde.setKeywords(ersteSchlagworte);

                    // The higher priority wins; for example, 2 and 5 give 5.
                    int priF = primaryKunde.getPriority();
                    int priS = secondaryKunde.getPriority();
                    primaryKunde.setPriority((priF < priS) ? priS : priF);

                    // Each of the following contact fields is copied from the other customer only
                    // when the survivor's value is null or blank, so a filled field on the
                    // survivor is kept.
                    String anrede = primaryKunde.getSalutation();

                    if (anrede == null || anrede.trim().equals("")) {
                        primaryKunde.setSalutation(secondaryKunde.getSalutation());
                    }

                    String fax = primaryKunde.getFax();

                    if (fax == null || fax.trim().equals("")) {
                        primaryKunde.setFax(secondaryKunde.getFax());
                    }

                    String handy = primaryKunde.getMobile();

                    if (handy == null || handy.trim().equals("")) {
                        primaryKunde.setMobile(secondaryKunde.getMobile());
                    }

                    String land = primaryKunde.getCountry();

                    if (land == null || land.trim().equals("")) {
                        primaryKunde.setCountry(secondaryKunde.getCountry());
                    }

                    String ort = primaryKunde.getCity();

                    if (ort == null || ort.trim().equals("")) {
                        primaryKunde.setCity(secondaryKunde.getCity());
                    }

                    String plz = primaryKunde.getPostcode();

                    if (plz == null || plz.trim().equals("")) {
                        primaryKunde.setPostcode(secondaryKunde.getPostcode());
                    }

                    String privattel = primaryKunde.getPrivatePhone();

                    if (privattel == null || privattel.trim().equals("")) {
                        primaryKunde.setPrivatePhone(secondaryKunde.getPrivatePhone());
                    }

                    String publicTel = primaryKunde.getPublicPhone();

                    if (publicTel == null || publicTel.trim().equals("")) {
                        primaryKunde.setPublicPhone(secondaryKunde.getPublicPhone());
                    }

                    String strasse = primaryKunde.getStreet();

                    if (strasse == null || strasse.trim().equals("")) {
                        primaryKunde.setStreet(secondaryKunde.getStreet());
                    }

                    String firmenname = primaryKunde.getCompanyName();

                    if (firmenname == null || firmenname.trim().equals("")) {
                        primaryKunde.setCompanyName(secondaryKunde.getCompanyName());
                    }

                    String homepage = primaryKunde.getHomepage();

                    if (homepage == null || homepage.trim().equals("")) {
                        primaryKunde.setHomepage(secondaryKunde.getHomepage());
                    }

                    String position = primaryKunde.getPosition();

                    if (position == null || position.trim().equals("")) {
                        primaryKunde.setPosition(secondaryKunde.getPosition());
                    }

                    String publictel_2 = primaryKunde.getPublicPhone_2();

                    if (publictel_2 == null || publictel_2.trim().equals("")) {
                        primaryKunde.setPublicPhone_2(secondaryKunde.getPublicPhone_2());
                    }

                    // Advertising ends up true if either customer had it true.
                    boolean werbung = primaryKunde.isAdvertising();

                    if (!werbung) {
                        primaryKunde.setAdvertising(secondaryKunde.isAdvertising());
                    }

                    // The other customer is unlocked before it is deleted through the customer
                    // API.
                    API.getServerAPI().getCustomerAPI().releaseLock(con, secondaryKunde, sessionid);

                    API.getServerAPI().getCustomerAPI().delete(con, secondaryKunde);

                    // A survivor without a default case, id -1 or 0, gets a new default case
                    // titled Service Center. The id is set to -2 before the case is stored and
                    // replaced with the new case id afterwards. Non-SQL failures in this block are
                    // only logged, and the merge continues.
                    if (primaryKunde.getDefaultCaseId() == -1 || primaryKunde.getDefaultCaseId() == 0) {
                        try {

                            primaryKunde.setDefaultCaseId(-2);
                            Case stdVorgang = new Case();
                            stdVorgang.setDefaultCase(true);
                            stdVorgang.setTitle("Service Center");
                            stdVorgang.setCustomerId(primaryKunde.getId());
                            API.getServerAPI().getCaseAPI().store(con, stdVorgang);

                            primaryKunde.setDefaultCaseId(stdVorgang.getId());
                            API.getServerAPI().getCustomerAPI().store(con, primaryKunde, false);

                        } catch (SQLException ex) {
                            throw ex;
                        } catch (Exception e) {
                            Log.exception(e, true);
                        }
                    }
                    // The survivor is stored again on every path and then unlocked.
                    API.getServerAPI().getCustomerAPI().store(con, primaryKunde, false);

                    API.getServerAPI().getCustomerAPI().releaseLock(con, primaryKunde, sessionid);
                }
                Log.debug("--------");
            }
        } catch (SQLException se) {
            Log.exception(se);
            throw se;
        } catch (Exception e) {
            Log.exception(e);
            return false;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return true;
    }

    /**
     * Sets one column of one customer. The column must match a kunde column, compared ignoring
     * case against the result set metadata, and the spelling the metadata reports is what goes
     * into the SQL. The value is bound with setObject, or written as NULL when value is null. It
     * returns true after the update whether or not a row matched.
     */
    @Override
    public boolean updateCustomer(Connection con, int customerid, String column, Object value) throws SQLException {
        PreparedStatement st = null;
        try {
            String columnName = this.getCustomerColumnName(con, column);
            if (value == null) {
                st = con.prepareStatement("UPDATE kunde SET " + columnName + "=NULL WHERE id=?");
                st.setInt(1, customerid);
            } else {
                st = con.prepareStatement("UPDATE kunde SET " + columnName + "=? WHERE id=?");
                st.setObject(1, value);
                st.setInt(2, customerid);
            }
            st.executeUpdate();
        } finally {
            if (st != null) {
                st.close();
            }
        }
        return true;
    }

    /**
     * Reads the kunde columns from the metadata of a query that returns no rows, and returns the
     * first name equal to column, ignoring case and surrounding spaces. For example, " NAME "
     * resolves to the metadata's spelling of the name column. A null or unknown name raises
     * SQLException.
     */
    private String getCustomerColumnName(Connection con, String column) throws SQLException {
        if (column != null) {
            Statement st = null;
            ResultSet rs = null;
            try {
                st = con.createStatement();
                rs = st.executeQuery("SELECT * FROM kunde WHERE 1=0");
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); ++i) {
                    String name = md.getColumnName(i);
                    if (name != null && name.equalsIgnoreCase(column.trim())) {
                        return name;
                    }
                }
            } finally {
                DbUtils.closeQuietly(rs);
                DbUtils.closeQuietly(st);
            }
        }
        throw new SQLException("Unknown column in kunde: " + column);
    }

    /**
     * Accepts only a plain identifier, a letter or underscore followed by letters, digits or
     * underscores, because the value is placed into SQL text. For example, "erstelltam" passes,
     * while "erstellt am" or null raises SQLException.
     */
    private static String checkNoticeColumn(String colName) throws SQLException {
        if (colName == null || !colName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new SQLException("Unknown column in notiz: " + colName);
        }
        return colName;
    }

    /**
     * Returns column 1 of the first getFirstCustomerByEmail row for the address exactly as given,
     * without encoding, or 0. On SQLException the stack trace is printed before the exception is
     * rethrown.
     */
    @Override
    public int getFirstCustomerByEmail(Connection con, String emailAddress) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        int customerId = 0;
        try {

            ps = con.prepareStatement(this.sgetFirstCustomerByEmail.toString());
            ps.setString(1, emailAddress);
            rs = ps.executeQuery();
            if (rs.next()) {
                customerId = rs.getInt(1);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (ps != null) {
                ps.close();
            }
            if (rs != null) {
                rs.close();
            }
        }
        return customerId;
    }

    /**
     * Physically removes one customer and its dependent rows, step by step, and signals success by
     * setting the customer id in delData to 0. The order is default vorgang rows, notice
     * attachments and notices, eingehendeanrufe rows, the kunde row, then keyword links and
     * kampagnenereignis rows. Every step before the last two only touches rows with gesperrtam 0.
     * When a checked step returns false, delData comes back with its id unchanged, and nothing is
     * rolled back here.
     */
    public DeleteProcessData hardDeleteCustomer(Connection con, DeleteProcessData delData) throws SQLException {
        List<Integer> customerId = new ArrayList<Integer>();
        customerId.add(delData.getCustomerId());
        boolean val = false;

        // Only rows flagged standardvorgang = 1 are deleted here. The SqlInBuilder fragment is
        // concatenated directly between WHERE and AND, as in every statement of this method.
        String statementText =
                "DELETE FROM vorgang WHERE" + SqlInBuilder.makeSQLInFromList("kundenid", customerId, true) +
                        "AND standardvorgang = 1 AND gesperrtam=0";
        val = this.deleteAnythingWithIds(con, statementText, null);

        if (!val) {
            return delData;
        }
        val = false;

        List<Integer> notizIDs = new ArrayList<Integer>();

        // Notice ids are selected first so that their attachments can be deleted by notizid before
        // the notices themselves.
        statementText = "SELECT DISTINCT id FROM notiz WHERE" +
                SqlInBuilder.makeSQLInFromList("kundenid", customerId, true) + "AND gesperrtam=0";
        notizIDs.addAll(this.selectIDsAnythingWithIds(con, statementText, null));

        if (!notizIDs.isEmpty()) {
            statementText =
                    "DELETE FROM notiz_attachment WHERE" + SqlInBuilder.makeSQLInFromList("notizid", notizIDs, true) +
                            "AND gesperrtam=0";
            // The attachment delete's result is not checked; only the notice delete decides
            // whether to stop.
            this.deleteAnythingWithIds(con, statementText, null);

            statementText =
                    "DELETE FROM notiz WHERE" + SqlInBuilder.makeSQLInFromList("id", notizIDs, true) + "AND gesperrtam=0";
            val = this.deleteAnythingWithIds(con, statementText, null);

            if (!val) {
                return delData;
            }
            val = false;
        }

        // Calls are handled like notices: ids first, then one delete, which is skipped when there
        // are none.
        List<Integer> anrufenIDs = new ArrayList<Integer>();
        statementText = "SELECT DISTINCT id FROM eingehendeanrufe WHERE" +
                SqlInBuilder.makeSQLInFromList("kundeid", customerId, true) + "AND gesperrtam=0";
        anrufenIDs.addAll(this.selectIDsAnythingWithIds(con, statementText, null));

        if (!anrufenIDs.isEmpty()) {
            statementText =
                    "DELETE FROM eingehendeanrufe WHERE" + SqlInBuilder.makeSQLInFromList("id", anrufenIDs, true) +
                            "AND gesperrtam=0";
            val = this.deleteAnythingWithIds(con, statementText, null);
            if (!val) {
                return delData;
            }
            val = false;
        }

        statementText =
                "DELETE FROM kunde WHERE" + SqlInBuilder.makeSQLInFromList("id", customerId, true) + "AND gesperrtam=0";
        val = this.deleteAnythingWithIds(con, statementText, null);
        if (!val) {
            return delData;
        }

        // The id is cleared as soon as the kunde row is gone. The two remaining deletes are not
        // checked and do not change the outcome reported to the caller.
        delData.setCustomerId(0);
        val = false;
        statementText = "DELETE FROM schlagwortkunde WHERE" + SqlInBuilder.makeSQLInFromList("kundeid", customerId, true);
        this.deleteAnythingWithIds(con, statementText, null);

        statementText =
                "DELETE FROM kampagnenereignis WHERE" + SqlInBuilder.makeSQLInFromList("kunde_id", customerId, true);
        this.deleteAnythingWithIds(con, statementText, null);

        return delData;
    }
}
