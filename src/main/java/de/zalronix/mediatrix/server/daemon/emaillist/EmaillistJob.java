/*
 * Sends a scheduled mailing list through the connection passed to work: one case and one copy of
 * the list mail per recipient. work reloads the list. A deleted or already sent list is skipped. A
 * list whose send time is still ahead, or that is locked, is unscheduled instead. Each remaining
 * recipient gets a stored case, a stored mail copy, a link row in emaillistefrage, a send attempt
 * and a commit. sentCustomers reads those links back through frage and vorgang, so a rerun after
 * an interruption skips customers already handled, and the list is stamped sent only after the
 * loop.
 */
package de.zalronix.mediatrix.server.daemon.emaillist;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.CustomerPreview;
import de.zalronix.mediatrix.data.Emaillist;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.AbstractTransactionJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.dbutils.DbUtils;

/**
 * Versendet eine Emailliste zu ihrem Sendezeitpunkt: je Empfaenger ein Vorgang mit einer Kopie der
 * Listen-Mail (in emaillistefrage der Liste zugeordnet), die an ihn gesendet wird; danach ist die
 * Liste gesendet. Empfaenger, die schon eine Mail der Liste haben, bekommen keine zweite.
 */
public class EmaillistJob extends AbstractTransactionJob {

    private final Emaillist emaillist;

    public EmaillistJob(String unit, Emaillist emaillist) {
        super(unit);
        this.emaillist = emaillist;
    }

    public Emaillist getEmaillist() {
        return emaillist;
    }

    @Override
    protected String failure() {
        return "EmaillistJob: emailliste " + emaillist.getListId() + " of unit " + unit + " not sent";
    }

    @Override
    protected void work(Connection con) throws SQLException {
        // Die Liste kann seit der Planung geaendert, geloescht oder gesendet worden sein
        Emaillist list = (Emaillist) API.getServerAPI().getEmaillistAPI().load(con, emaillist.getListId(), true);
        if (list == null || list.getDeletedAt() != 0 || list.getSentAt() != 0) {
            return;
        }
        long now = System.currentTimeMillis();
        if (list.getToSentAt() > now || list.getLockedBy() != 0) {
            // spaeter gelegt oder gerade in Bearbeitung: der UpdateChecker plant sie neu
            list.setScheduled(false);
            API.getServerAPI().getEmaillistAPI().store(con, list, true);
            con.commit();
            return;
        }

        // Read once before the loop, it holds the customer id of every case whose mail is linked
        // to this list by an earlier run.
        Set<Integer> sent = sentCustomers(con, list.getListId());
        int count = 0;
        for (CustomerPreview recipient : API.getServerAPI().getEmaillistAPI().getCustomers(con, list)) {
            if (sent.contains(recipient.getId())) {
                continue;
            }
            Customer customer = API.getServerAPI().getCustomerAPI().load(con, recipient.getId());
            // A recipient whose customer cannot be loaded gets no case and no mail, and is not
            // counted.
            if (customer == null) {
                continue;
            }

            Case ccase = new Case();
            ccase.setCustomerId(customer.getId());
            ccase.setTitle(list.getSubject());
            API.getServerAPI().getCaseAPI().store(con, ccase);

            Question mail = new Question();
            mail.copy(list);
            // copy takes over the list mail's fields, and resetting the id and the email id to 0
            // makes store create a new record instead of overwriting the list mail.
            mail.setId(0);
            mail.setEmailId(0);
            mail.setCaseId(ccase.getId());
            mail.setTo(recipient.getEmail());
            // The copy is stored as already done, with the send time set to the run's start time.
            mail.setStatus("erledigt");
            mail.setEmailDate(now);
            mail.setSendTime(now);
            for (Attachment attachment : mail.getAttachments()) {
                // Attachment ids are reset for the same reason, so storeAttachments writes new
                // rows for this copy.
                attachment.setId(0);
                attachment.setEmailId(0);
            }
            API.getServerAPI().getQuestionAPI().store(con, mail, true);
            API.getServerAPI().getQuestionAPI().storeAttachments(con, mail);
            // The link must be written before the commit below, or a rerun would not see this
            // recipient in sentCustomers.
            addToList(con, list.getListId(), mail.getId());

            // A failed send is only logged; the case, mail and link are still committed, so this
            // recipient is not tried again.
            if (!API.getServerAPI().getSendAPI().send(con, mail, list.getSubprojectId(), false, true, false, false, false, customer)) {
                Log.message("EmaillistJob: emailliste " + list.getListId() + ": not sent to " + recipient.getEmail());
            }
            // je Empfaenger festschreiben, damit ein Abbruch keine doppelten Mails erzeugt
            con.commit();
            // The count also includes recipients whose send failed.
            count++;
        }

        // Reached only when the loop completes; if it throws, the list stays unsent and the next
        // run resumes with the recipients not yet linked.
        list.setSentAt(System.currentTimeMillis());
        API.getServerAPI().getEmaillistAPI().store(con, list, true);
        con.commit();
        Log.message("EmaillistJob: emailliste " + list.getListId() + " sent to " + count + " recipients");
    }

    /** Die Kunden, die schon eine Mail der Liste haben */
    private static Set<Integer> sentCustomers(Connection con, int listId) throws SQLException {
        // A set, so several linked mails of one customer collapse to one id.
        Set<Integer> customers = new HashSet<Integer>();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = con.prepareStatement("SELECT vorgang.kundenid FROM emaillistefrage JOIN frage ON emaillistefrage.fid = frage.id "
                    + "JOIN vorgang ON frage.vorgangid = vorgang.id WHERE emaillistefrage.eid = ?");
            st.setInt(1, listId);
            rs = st.executeQuery();
            while (rs.next()) {
                customers.add(rs.getInt(1));
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
        return customers;
    }

    private static void addToList(Connection con, int listId, int questionId) throws SQLException {
        PreparedStatement st = null;
        try {
            // Inserts one link row and does not commit; the caller commits it together with the
            // case and mail.
            st = con.prepareStatement("INSERT INTO emaillistefrage (eid, fid) VALUES (?, ?)");
            st.setInt(1, listId);
            st.setInt(2, questionId);
            st.executeUpdate();
        } finally {
            DbUtils.closeQuietly(st);
        }
    }
}
