/*
 * Stores business rules as a main row in brule and a binary data row in bruledata, reads them back
 * as Rule objects, and compiles rule code. Saving picks insert or update by whether the id is 0,
 * then replaces the data row. Every full read joins both tables and builds the Rule through
 * createRule, which decodes the text columns that insert and update encode with UTFCodec. Lookups
 * of activated rules go through a static cache shared by all instances. Its keys begin with the
 * current unit name, so flushCacheInternal can drop one unit's entries at a time.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.api.server.ISRule;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleCompiler;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;

public class ServerRule implements ISRule {

    /**
     * SQL text for the bruledata insert, read from the class's property file by the constructor;
     * storeData binds the rule id as parameter 1 and the data bytes as parameter 2.
     */
    private MXString sinsertData;
    /**
     * Static, so every ServerRule instance shares it; guarded by synchronizing on the map itself.
     * Keys have the form unitName_projectId_interfaceName, and values may be null for interfaces
     * with no activated rule.
     */
    protected static Map<String, Rule> ruleCache = new HashMap<String, Rule>();

    /**
     * If the properties cannot be loaded, the exception is only logged and the object is still
     * built with sinsertData left unset.
     */
    public ServerRule() {
        try {
            MXProperties p = MXProperties.loadForClass(ServerRule.class);
            this.sinsertData = p.get("insertData");
        } catch (Exception ex) {
            Log.exception(ex, true);
        }
    }

    /**
     * Removes every cache entry whose key starts with the current unit name, so the next
     * getActiveRule call for that unit queries the database again. The removal goes through the
     * iterator inside the lock, which avoids a ConcurrentModificationException and keeps readers
     * from seeing a half-cleared map.
     */
    static void flushCacheInternal() {
        String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        synchronized (ruleCache) {
            Iterator<String> it = ruleCache.keySet().iterator();
            while (it.hasNext()) {
                String n = it.next();
                if (n.startsWith(unitName)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Takes a new id from the "brule" sequence and writes it into the passed rule before the
     * insert, so the caller's object carries the id that storeData then uses. Created and changed
     * times are both set to the same current millisecond.
     */
    private Rule insertRule(Connection con, Rule rule) throws SQLException {
        long currentTime = System.currentTimeMillis();

        int newId = ServerSequencer.GetId("brule");
        rule.setId(newId);
        rule.setChangedAt(currentTime);
        rule.setCreatedAt(currentTime);
        String sql = "INSERT INTO brule (id, projektid, name, "
                + "interfacename, zertifizierungstatus, zertifikat, "
                + "zertifiziertam, angelegtam, geaendertam, aktiviertam, anmerkung, code, dataonly, buildtime) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?"
                + ") ";
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(sql);
            ps.setInt(1, rule.getId());
            ps.setInt(2, rule.getProjectId());
            // Text columns are encoded here and decoded in createRule, so both sides must keep
            // using the same codec.
            ps.setString(3, UTFCodec.encode(rule.getName()));
            ps.setString(4, UTFCodec.encode(rule.getInterfaceName()));
            ps.setInt(5, rule.getCertificateState());
            ps.setString(6, UTFCodec.encode(rule.getCertificate()));
            ps.setLong(7, rule.getCertificatedAt());
            ps.setLong(8, rule.getCreatedAt());
            ps.setLong(9, rule.getChangedAt());
            ps.setLong(10, rule.getActivatedAt());
            ps.setString(11, UTFCodec.encode(rule.getComment()));
            ps.setString(12, UTFCodec.encode(rule.getCode()));
            // The boolean is stored as 1 or 0, and createRule reads back only 1 as true.
            ps.setInt(13, rule.isDataOnly() ? 1 : 0);
            ps.setLong(14, rule.getBuildTime());
            ps.executeUpdate();

        } finally {
            DbUtils.closeQuietly(ps);
        }
        return rule;
    }

    /**
     * Only the changed time is refreshed. The created time is written back from whatever the rule
     * object holds, so a rule whose createdAt was never loaded would overwrite the stored value.
     */
    private Rule updateRule(Connection con, Rule rule) throws SQLException {
        long currentTime = System.currentTimeMillis();
        PreparedStatement ps = null;
        try {
            rule.setChangedAt(currentTime);
            String sql = "UPDATE brule SET "
                    + "projektid=?, name=?, interfaceName=?, "
                    + "zertifizierungStatus=?, "
                    + "zertifikat=?, zertifiziertam=?, "
                    + "angelegtam=?, geaendertam=?, aktiviertam=?, anmerkung=?, code=?, dataonly=?, buildtime=? WHERE id=?";
            ps = con.prepareStatement(sql);
            ps.setInt(1, rule.getProjectId());
            ps.setString(2, UTFCodec.encode(rule.getName()));
            ps.setString(3, UTFCodec.encode(rule.getInterfaceName()));
            ps.setInt(4, rule.getCertificateState());
            ps.setString(5, UTFCodec.encode(rule.getCertificate()));
            ps.setLong(6, rule.getCertificatedAt());
            ps.setLong(7, rule.getCreatedAt());
            ps.setLong(8, rule.getChangedAt());
            ps.setLong(9, rule.getActivatedAt());
            ps.setString(10, UTFCodec.encode(rule.getComment()));
            ps.setString(11, UTFCodec.encode(rule.getCode()));
            ps.setInt(12, rule.isDataOnly() ? 1 : 0);
            ps.setLong(13, rule.getBuildTime());
            // The id goes last because it fills the WHERE placeholder after the thirteen SET
            // columns.
            ps.setInt(14, rule.getId());
            ps.executeUpdate();

        } finally {
            DbUtils.closeQuietly(ps);
        }
        return rule;
    }

    /**
     * The id decides the path: 0 means a new rule that gets its id during the insert, and any
     * other value updates the existing row. In both cases the data row is rewritten afterwards
     * with the id now set.
     */
    public Rule store(Connection con, Rule rule) throws SQLException, IOException {
        //Bei Insert müssen wir bereits die ID einsetzen
        if (rule.getId() == 0) {
            rule = insertRule(con, rule);
        } else {
            //Bei Update wird lediglich das update ausgefuehrt
            rule = updateRule(con, rule);
        }
        this.storeData(con, rule);

        return rule;
    }

    /**
     * Replaces the data row rather than updating it: the old bruledata row for the id is deleted
     * first, then one new row is inserted. This works the same for a new rule, where there is
     * nothing to delete.
     */
    private void storeData(Connection con, Rule rule) throws IOException, SQLException {
        PreparedStatement ps = null;
        try {
            // alte daten löschen
            deleteData(con, rule);
            // regel neu speichern
            ps = con.prepareStatement(sinsertData.toString());
            ps.setInt(1, rule.getId());
            byte[] b = rule.getDataAsByteArray();

            ps.setBytes(2, b);
            ps.executeUpdate();
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    /**
     * Expects a row from a query that selects brule.* together with bruledata.data. The comment
     * becomes an empty string when it is null or blank, and a stored build time of 0 leaves the
     * Rule's own default in place.
     */
    private Rule createRule(ResultSet rs)
            throws SQLException, IOException, ClassNotFoundException {
        Rule rule = new Rule();

        rule.setId(rs.getInt("id"));
        rule.setProjectId(rs.getInt("projektid"));
        rule.setName(UTFCodec.decode(rs.getString("name")));
        rule.setInterfaceName(UTFCodec.decode(rs.getString("interfacename")));
        rule.setCertificateState(rs.getInt("zertifizierungstatus"));
        rule.setCertificate(UTFCodec.decode(rs.getString("zertifikat")));
        rule.setCertificatedAt(rs.getLong("zertifiziertam"));
        rule.setCreatedAt(rs.getLong("angelegtam"));
        rule.setChangedAt(rs.getLong("geaendertam"));
        rule.setActivatedAt(rs.getLong("aktiviertam"));
        rule.setComment(StringUtils.trimToEmpty(UTFCodec.decode(rs.getString("anmerkung"))));
        rule.setCode(UTFCodec.decode(rs.getString("code")));
        rule.setDataOnly(rs.getInt("dataOnly") == 1);
        rule.setDataFromByteArray(rs.getBytes("data"));
        long buildTime = rs.getLong("buildtime");
        if (buildTime != 0) {
            rule.setBuildTime(buildTime);
        }

        return rule;

    }

    /**
     * Setzt Wildcards in einem übergebenen String für LIKE in SQL-Statements. Die Methode erzeugt im Zweifelsfall ein '%',
     * zu Beginn bzw. an das Ende des Strings angehängt.
     *
     * @param text String mit Wildcards
     * @return String mit SQL-Wildcards
     */

    public String setWildCards(String text, boolean fullTextSearch) {
        // Only single quotes found after index 0 are turned into spaces.
        if (text != null && text.indexOf("'") > 0) {
            text = text.replace("'".charAt(0), ' ');
        }
        String ergebnis;

        if (text == null || text.trim().equals("") || text.trim().equals("*")) {
            ergebnis = "%";
        } else {
            ergebnis = new String(text);
            ergebnis = ergebnis.replace('*', '%');
            ergebnis = ergebnis.replace('?', '_');

            // Wildcards are added only when the user supplied none and the text does not start
            // with a backslash, which serves as the escape for an exact match.
            if (ergebnis.indexOf("%") == -1 && ergebnis.indexOf("_") == -1 && ergebnis.length() > 0 && ergebnis.charAt(0) != '\\') {
                if (fullTextSearch) {
                    ergebnis = ('%' + ergebnis + '%');
                } else {
                    ergebnis = (ergebnis + '%');
                }
            } else if (ergebnis.length() > 0 && ergebnis.charAt(0) == '\\') {
                ergebnis = ergebnis.substring(1);
            }
        }

        return ergebnis;

    } // end setWildCards

    /**
     * The parameter list holds, in this order, the project id (Integer), the name pattern (String)
     * and the interface name prefix (String). The name goes through setWildCards with full-text
     * matching, while the interface name only gets a trailing "%". Rules without a bruledata row
     * are left out by the join.
     */
    public List<Rule> search(Connection con, List<Object> parameter) throws SQLException, IOException, ClassNotFoundException {
        List<Rule> result = new ArrayList<Rule>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            Integer projektID = (Integer) parameter.get(0);
            String name = (String) parameter.get(1);
            name = setWildCards(name, true);
            String interfaceName = (String) parameter.get(2) + "%";
            String sql = "SELECT brule.*, bruledata.data FROM brule, bruledata"
                    + " WHERE brule.id = bruledata.id AND projektid = ?"
                    + " AND name like ? AND interfacename like ?" + " ORDER BY name";

            ps = con.prepareStatement(sql);
            ps.setInt(1, projektID.intValue());
            ps.setString(2, name);
            ps.setString(3, interfaceName);
            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(createRule(rs));
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return result;
    }

    /**
     * Parameters are the project id and the exact interface name. Only the first matching row is
     * turned into a Rule, and the result is null when there is none. The activation time is not
     * checked here, unlike getActiveRule.
     */
    public Rule getRule(Connection con, List<Object> parameter)
            throws SQLException, IOException, ClassNotFoundException {
        Rule rule = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            Integer projektID = (Integer) parameter.get(0);
            String interfaceName = (String) parameter.get(1);
            String sql = "SELECT brule.*, bruledata.data" + " FROM brule, bruledata"
                    + " WHERE brule.id = bruledata.id AND projektid = ?"
                    + " AND interfacename = ? ";
            ps = con.prepareStatement(sql);
            ps.setInt(1, projektID.intValue());
            ps.setString(2, interfaceName);
            rs = ps.executeQuery();
            if (rs.next()) {
                rule = createRule(rs);
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return rule;
    }

    /**
     * Same as getRule, but the second parameter is matched exactly against the name column.
     */
    public Rule getRuleForName(Connection con, List<Object> parameter)
            throws SQLException, IOException, ClassNotFoundException {
        Rule rule = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            Integer projektID = (Integer) parameter.get(0);
            String interfaceName = (String) parameter.get(1);
            String sql = "SELECT brule.*, bruledata.data" + " FROM brule, bruledata"
                    + " WHERE brule.id = bruledata.id AND projektid = ?"
                    + " AND name = ? ";
            ps = con.prepareStatement(sql);
            ps.setInt(1, projektID.intValue());
            ps.setString(2, interfaceName);
            rs = ps.executeQuery();
            if (rs.next()) {
                rule = createRule(rs);
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return rule;
    }

    @Override
    public Rule getActiveRule(Connection con, List<Object> parameter) throws SQLException, IOException, ClassNotFoundException {
        Integer projektID = (Integer) parameter.get(0);
        String interfaceName = (String) parameter.get(1);
       
        String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        String key = unitName + "_" + projektID + "_" + interfaceName;

        Rule rule = null;
        synchronized (ruleCache) {
            if (ruleCache.containsKey(key)) {
                return ruleCache.get(key);
            }
            PreparedStatement ps = null;
            ResultSet rs = null;

            try {

                String sql = "SELECT brule.*, bruledata.data" + " FROM brule, bruledata"
                        + " WHERE brule.id = bruledata.id AND projektid = ?"
                        + " AND interfacename = ? AND aktiviertam > 0";
                ps = con.prepareStatement(sql);
                ps.setInt(1, projektID.intValue());
                ps.setString(2, interfaceName);
                rs = ps.executeQuery();
                if (rs.next()) {
                    rule = createRule(rs);
                }
            } catch (Exception ex) {
                Log.exception(ex);
                Log.logwarn("Problem beim Laden der Business-Rules");
                return null;
            } finally {
                DbUtils.closeQuietly(rs);
                DbUtils.closeQuietly(ps);
            }
            // A null result is cached too, so later calls return null without querying until the
            // unit's entries are flushed; a logged load failure is not cached.
            ruleCache.put(key, rule);
            return rule;
        }

    }

    /**
     * Deletes the main row first and then the data row by the same id, using the connection as
     * given. A failed first delete throws before the data row is touched.
     */
    public void delete(Connection con, Rule rule)
            throws SQLException, IOException, SQLException {
        PreparedStatement ps = null;
        try {
            String sql = "DELETE FROM brule WHERE id = ? ";
            ps = con.prepareStatement(sql);
            ps.setInt(1, rule.getId());
            ps.executeUpdate();
        } finally {
            DbUtils.closeQuietly(ps);
        }
        deleteData(con, rule);
    }

    public void deleteData(Connection con, Rule rule)
            throws SQLException, IOException, SQLException {

        PreparedStatement ps = null;
        try {
            String sql = "DELETE FROM bruledata WHERE id = ?";
            ps = con.prepareStatement(sql);
            ps.setInt(1, rule.getId());
            ps.executeUpdate();
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    /**
     * Lists the interface names of every rule in the project, activated or not, sorted by the
     * interface name column.
     */
    public List<String> getAllInstalledInterfaceNames(Connection con, List<Integer> parameter) throws SQLException, ClassNotFoundException {
        List<String> result = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Integer projektID = parameter.get(0);
            String sql = "SELECT interfacename" + " FROM brule WHERE projektid = ?"
                    + " ORDER BY interfacename";
            ps = con.prepareStatement(sql);
            ps.setInt(1, projektID.intValue());
            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(rs.getString("interfacename"));
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return result;
    }

    /**
     * Same as getAllInstalledInterfaceNames but for the name column. Only parameter 0, the project
     * id, is read.
     */
    public List<String> getAllInstalledNames(Connection con, List<Object> parameter) throws SQLException, ClassNotFoundException, IOException {
        List<String> result = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Integer projektID = (Integer) parameter.get(0);
            String sql = "SELECT name" + " FROM brule WHERE projektid = ?"
                    + " ORDER BY name";
            ps = con.prepareStatement(sql);
            ps.setInt(1, projektID.intValue());
            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(rs.getString("name"));
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return result;
    }

    /**
     * Returns a separate Rule built by copy with its data first cleared, then filled with the
     * compiled byte arrays and the current build time. Compiler messages written to the
     * PrintWriter end up as the rule's error text, which is empty when nothing was written. The
     * result is not saved; store must be called for that.
     */
    public Rule compile(Rule newobj) throws Exception {
        Log.message("brule classpath:" + Global.getClassPath());
        RuleCompiler compiler = new RuleCompiler(newobj);
        Rule tempRule = new Rule();
        tempRule.copy(newobj);
        tempRule.setData(new LinkedList<>());

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter, true);
        List<byte[]> data = compiler.compile(printWriter);

        tempRule.setData(data);
        tempRule.setBuildTime(System.currentTimeMillis());
        tempRule.setError(stringWriter.getBuffer().toString());
        return tempRule;
    }

    /**
     * Liefert einen Classpath für das Compilieren von Regeln
     *
     * @return Classpath
     */
    private String getClasspath() {
        String classPath = System.getProperty("java.class.path") != null ? System.getProperty("java.class.path").trim() : "";
        if (classPath.length() > 0 && Global.getClassPath().length() > 0) {
            classPath = classPath + System.getProperty("path.separator") + Global.getClassPath();
        }
        if (classPath.length() == 0) {
            classPath = Global.getClassPath();
        }

        return classPath;
    }

    /**
     * Loads every activated rule that has a data row, across all projects. The list argument is
     * not read.
     */
    public Rule[] getClientRules(Connection con, List<Object> obj) throws SQLException, IOException, ClassNotFoundException {
        List<Rule> rules = new ArrayList<Rule>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT brule.*, bruledata.data"
                    + " FROM brule, bruledata "
                    + " WHERE brule.id = bruledata.id AND aktiviertam > 0";
            ps = con.prepareStatement(sql);
            rs = ps.executeQuery();

            while (rs.next()) {
                rules.add(createRule(rs));
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return rules.toArray(new Rule[rules.size()]);
    }

    @Override
    public Rule getActiveRule(Connection con, int projectId, String interfaceName) throws SQLException, IOException, ClassNotFoundException {
        List<Object> list = new ArrayList<Object>();
        list.add(Integer.valueOf(projectId));
        list.add(interfaceName);
        return getActiveRule(con, list);
    }
}
