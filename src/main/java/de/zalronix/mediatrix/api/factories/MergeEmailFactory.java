package de.zalronix.mediatrix.api.factories;

import de.zalronix.mediatrix.api.interfaces.IMerge;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.HTMLTemplate;
import de.zalronix.mediatrix.data.MXTagTable;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.utils.HTMLDetection;

import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Prepares an e-mail for sending: replaces the MX tags (e.g. {@code <MX:kunde_name>}) in subject, body and copy
 * receivers and puts an HTML body into the subproject's HTML template, at the tag {@value #TEMPLATE_TEXT_TAG}
 * (or at the end of the template's body if it has no such tag).
 */
public final class MergeEmailFactory {

    /** Where the text goes in an HTML template (and in its plain-text template). */
    static final String TEMPLATE_TEXT_TAG = "<MX:text>";

    private MergeEmailFactory() {
    }

    /** @return the subproject whose HTML template applies to the e-mail, 0 if it is sent without template */
    public static int getHTMLTemplateId(Email email, Project project, Subproject subproject) {
        if (project == null || subproject == null || !project.isHTMLeMailSend()) {
            return 0;
        }
        return subproject.getId();
    }

    /**
     * @param session objects of the sending run (e.g. "db.connection")
     * @param template the subproject's HTML template, or null
     * @param tagTable the replacements of the MX tags for this e-mail
     * @param customer the receiving customer, or null
     * @param transferEncoding the content transfer encoding the e-mail is sent with
     */
    public static IMerge getMergeEmail(Map<String, Object> session, Email email, Project project, Subproject subproject,
            HTMLTemplate template, MXTagTable tagTable, Customer customer, String transferEncoding) {
        email.setContentTransferEncoding(transferEncoding);
        return new MergeEmail(email, project, template, tagTable.getReplacementsTable(), customer);
    }

    private static final class MergeEmail implements IMerge {

        private final Email email;
        private final Project project;
        private final HTMLTemplate template;
        private final Map<String, String> replacements;
        private final Customer customer;
        private final String originalBody;
        private String body;

        MergeEmail(Email email, Project project, HTMLTemplate template, Map<String, String> replacements,
                Customer customer) {
            this.email = email;
            this.project = project;
            this.template = template;
            this.replacements = replacements;
            this.customer = customer;
            this.originalBody = email.getBody() == null ? "" : email.getBody();
            this.body = originalBody;
        }

        private String replaceTags(String text) {
            if (text == null) {
                return "";
            }
            String result = text;
            for (Map.Entry<String, String> e : replacements.entrySet()) {
                result = result.replace(e.getKey(), e.getValue());
            }
            return result;
        }

        /** @return true if the e-mail is a question whose text was changed by the tags */
        public boolean checkQuestion() {
            return email instanceof Question && !replaceTags(originalBody).equals(originalBody);
        }

        public Email getEmail() {
            return email;
        }

        public Project getProject() {
            return project;
        }

        public String getSubject() {
            return replaceTags(email.getSubject());
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        /** Replaces the tags in the body; unless plainOnly, an HTML body is put into the HTML template. */
        public void mergeBody(boolean plainOnly) {
            body = replaceTags(originalBody);
            if (!plainOnly && template != null && template.getHTMLCode() != null
                    && template.getHTMLCode().trim().length() > 0 && HTMLDetection.isHTML(body)) {
                body = insertInto(template.getReplacedHTMLCode(), bodyContent(body));
            }
        }

        private static String bodyContent(String html) {
            Document doc = Jsoup.parse(html);
            return doc.body().html();
        }

        private String insertInto(String templateCode, String text) {
            String code = replaceTags(templateCode.replace(TEMPLATE_TEXT_TAG, "\u0000"));
            if (code.indexOf('\u0000') >= 0) {
                return code.replace("\u0000", text);
            }
            int end = code.toLowerCase().lastIndexOf("</body>");
            return end < 0 ? code + text : code.substring(0, end) + text + code.substring(end);
        }

        /** @return the HTML body as plain text */
        public String getAlternative() {
            return HTMLDetection.clearHTML(body);
        }

        /** @return the body as plain text, put into the template's plain-text template if it has one */
        public String getPlain() {
            String merged = replaceTags(originalBody);
            String text = HTMLDetection.isHTML(merged) ? HTMLDetection.clearHTML(merged) : merged;
            if (template != null && template.getPlainTextTemplate() != null
                    && template.getPlainTextTemplate().contains(TEMPLATE_TEXT_TAG)) {
                text = replaceTags(template.getPlainTextTemplate().replace(TEMPLATE_TEXT_TAG, "\u0000"))
                        .replace("\u0000", text);
            }
            return text;
        }

        /** @return the text as it is stored with the e-mail: plain text */
        public String getTempBodyForAnswerInDataBase() {
            return getPlain();
        }

        public String getCC(Map<String, Integer> customerIds, boolean cc) {
            return cc ? receivers(email.getCC(), customerIds) : "";
        }

        public String getBCC(Map<String, Integer> customerIds, boolean bcc) {
            return bcc ? receivers(email.getBCC(), customerIds) : "";
        }

        /** Replaces the tags in a receiver list; each address of the customer is noted with the customer's id. */
        private String receivers(String list, Map<String, Integer> customerIds) {
            String merged = replaceTags(list).trim();
            if (customer != null && merged.length() > 0) {
                for (String address : merged.split("[,;]")) {
                    String a = address.trim();
                    int lt = a.indexOf('<');
                    int gt = a.indexOf('>', lt + 1);
                    if (lt >= 0 && gt > lt) {
                        a = a.substring(lt + 1, gt).trim();
                    }
                    if (isCustomerAddress(a)) {
                        customerIds.put(a, Integer.valueOf(customer.getId()));
                    }
                }
            }
            return merged;
        }

        private boolean isCustomerAddress(String address) {
            return address.length() > 0 && (address.equalsIgnoreCase(customer.getEmail())
                    || address.equalsIgnoreCase(customer.getEmail2()) || address.equalsIgnoreCase(customer.getEmail3())
                    || address.equalsIgnoreCase(customer.getEmail4()));
        }
    }
}
