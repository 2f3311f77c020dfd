package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertTrue;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * A project with one subproject and one operator, made through the configuration API as a user
 * would, and questions in it as the mail daemon writes them: the mail through the e-mail API,
 * the question row by SQL (storing a new question through the server is licensed), with the white
 * key the licence gives a stored question (without one, loading it asks the licence again).
 */
public final class Inbox {

    public final Project project = new Project();
    public final Subproject subproject = new Subproject();
    public final Operator operator = new Operator();

    public Inbox(Connection con, String name) throws Exception {
        name = name + System.nanoTime();
        project.setName(name);
        assertTrue(((ServerProject) API.getServerAPI().getProjectAPI()).store(con, project));
        subproject.setProjectId(project.getId());
        subproject.setName(name + "-sub");
        assertTrue(((ServerSubproject) API.getServerAPI().getSubprojectAPI()).store(con, subproject));
        operator.setLogin(name);
        operator.setName(name);
        operator.setActive(true);
        operator.addResponsibility(subproject);
        assertTrue(API.getServerAPI().getOperatorAPI().store(con, operator));
        assertTrue(API.getServerAPI().getOperatorAPI().storeResponsibilities(con, operator));
    }

    /** A new question from the given sender, as the mail daemon leaves it; returns its id. */
    public int question(Connection con, String from, String subject) throws Exception {
        return question(con, from, subject, System.currentTimeMillis());
    }

    /** As above, received at the given time. */
    public int question(Connection con, String from, String subject, long received) throws Exception {
        Question mail = new Question();
        mail.setStatus("neu");
        mail.setGlobalStatus("neu");
        mail.setFrom(from);
        mail.setTo("support@" + project.getName() + ".test");
        mail.setSubject(subject);
        mail.setBody("Body of " + subject);
        mail.setEmailDate(received);
        assertTrue(API.getServerAPI().getEmailAPI().store(con, mail));
        int id = ServerSequencer.GetId("frage");
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO frage (id, globalerstatus, status, emailid,"
                + " teilprojektid, eingangsteilprojekt, email_sender, email_subject, email_date, prioritaet, whitekey)"
                + " VALUES (?, 'neu', 'neu', ?, ?, ?, ?, ?, ?, 0, ?)")) {
            ps.setInt(1, id);
            ps.setInt(2, mail.getEmailId());
            ps.setInt(3, subproject.getId());
            ps.setInt(4, subproject.getId());
            ps.setString(5, from);
            ps.setString(6, subject);
            ps.setLong(7, mail.getEmailDate());
            ps.setString(8, "wk" + id);
            ps.executeUpdate();
        }
        return id;
    }
}
