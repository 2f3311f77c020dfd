/*
 * Runs a smoke test against a server through the client API by calling a long series of load
 * methods and discarding their results. main points the client at a servlet URL, optionally taking
 * a mandant out of it, then builds a tester and runs doTest. doTest logs in, loads the project
 * list into a shared field and, unless the short test is chosen, walks projects, subprojects,
 * cases, questions, customers and further data. Checks are chained so that a false result skips
 * the rest. Exceptions from any call travel up to main, which logs them and exits with status 2.
 */
package de.zalronix.mediatrix.modules.autotester;

import de.zalronix.contex.dbo.adminstration.Contex_subcat;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.client.connect.MediatrixClientAPI;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.SubprojectInfo;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediatrixAutoTester {

    /**
     * Default credentials read by checkLogin; main overwrites both, taking the password from the
     * autotester.password system property with the same default as fallback.
     */
    String loginname = "admin";
    String password = "changeme";
    /**
     * When true, doTest stops after login and the project load and skips every per-project walk.
     */
    boolean shortTest = false;

    public boolean isShortTest() {
        return shortTest;
    }

    public void setShortTest(boolean shortTest) {
        this.shortTest = shortTest;
    }

    public String getLoginname() {
        return loginname;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    Vector<Customer> customer = new Vector<>();
    /**
     * Set by checkProject and read by every later walk, so checkProject must run first; until then
     * it stays null, which the walks treat as nothing to test.
     */
    private List<Project> project = null;

    /**
     * Returns true whenever the login call comes back without throwing; a failing login only shows
     * as an exception that reaches main.
     */
    private boolean checkLogin() {
        API.getClientAPI().getOperatorAPI().login(loginname, password, true);
        return true;
    }

    /**
     * Its result is combined with the outcome of the check chain to give doTest's return value.
     */
    private boolean checkLogout() {
        return API.getClientAPI().getOperatorAPI().logout();
    }

    /**
     * A null project list logs a message and returns false, which in doTest ends the chain before
     * any walk runs.
     */
    private boolean checkProject() {
        boolean result = true;

        project = API.getClientAPI().getProjectAPI().loadProjects();

        if (project == null) {
            Log.message("Keine Projekte gefunden.");
            result = false;
        }

        return result;
    }

    /**
     * Asks the server for each project's subproject infos rather than using
     * Project.getSubprojects, then loads the operators of each one; it returns false only when no
     * project list is loaded.
     */
    private boolean checkSubProject() {
        boolean result = true;
        if (project != null) {
            for (int i = 0; i < project.size(); i++) {
                Project proj = project.get(i);
                List<SubprojectInfo> subprojects = API.getClientAPI().getSubprojectAPI()
                        .loadSubprojectInfo(proj.toProjectInfo());
                for (SubprojectInfo sub : subprojects) {
                    API.getClientAPI().getSubprojectAPI().loadOperator(sub.toSubproject());
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Uses the subprojects already attached to each Project and skips projects whose list is null;
     * for every case of each subproject it loads both the active and the possible check lists by
     * case id.
     */
    private boolean checkCases() {
        boolean result = true;
        if (project != null) {
            for (int i = 0; i < project.size(); i++) {
                Project proj = project.get(i);
                List<Subproject> subv = proj.getSubprojects();
                if (subv != null) {
                    for (int j = 0; j < subv.size(); j++) {
                        Subproject sub = subv.get(j);
                        List<Case> cv = API.getClientAPI().getCaseAPI().load(sub);
                        for (int k = 0; k < cv.size(); k++) {
                            Case c = cv.get(k);
                            API.getClientAPI().getCaseAPI().loadActiveCheckListsForCase(c.getId());
                            API.getClientAPI().getCaseAPI().loadPossibleCheckListsForCase(c.getId());
                        }
                    }
                }
            }

        } else {
            result = false;
        }
        return result;
    }

    /**
     * Per project it fetches the id of the first customer and loads that customer; when the load
     * gives null, the open-case query is left out for that project.
     */
    private boolean checkCustomer() {
        boolean result = true;
        if (project != null) {
            for (int i = 0; i < project.size(); i++) {
                Project proj = project.get(i);
                int cid = API.getClientAPI().getCustomerAPI().firstCustomerByProject(proj.getId());
                Customer customer = API.getClientAPI().getCustomerAPI().load(cid);
                if (customer != null) {
                    API.getClientAPI().getCustomerAPI().getOpenCases(customer);
                }
            }

        } else {
            result = false;
        }
        return result;
    }

    /**
     * For every question of every attached subproject it runs the lookups from the question to its
     * answers, log, check list, case (two different calls), subproject, customer and project; a
     * subproject whose question list is null is skipped.
     */
    private boolean checkQuestion() {
        boolean result = true;
        if (this.project != null) {
            for (int i = 0; i < this.project.size(); i++) {
                Project proj = this.project.get(i);
                List<Subproject> subv = proj.getSubprojects();
                if (subv != null) {
                    for (int j = 0; j < subv.size(); j++) {
                        Subproject sub = subv.get(j);
                        List<Question> qv = API.getClientAPI().getQuestionAPI().load(sub);
                        if (qv != null) {
                            for (int k = 0; k < qv.size(); k++) {
                                Question q = qv.get(k);
                                API.getClientAPI().getQuestionAPI().loadAnswers(q);
                                API.getClientAPI().getQuestionAPI().loadQuestionLog(q.getId());
                                API.getClientAPI().getQuestionAPI().loadCheckList(q);
                                API.getClientAPI().getQuestionAPI().getCaseForQuestion(q.getId());
                                API.getClientAPI().getSubprojectAPI().loadSubprojectFromQuestion(q);
                                API.getClientAPI().getCustomerAPI().loadCustomerFromQuestion(q);
                                API.getClientAPI().getProjectAPI().load(q.getProjectId());
                                API.getClientAPI().getCaseAPI().loadCaseFromQuestion(q);
                            }
                        }
                    }
                }
            }

        } else {
            result = false;
        }
        return result;
    }

    /**
     * Like checkSubProject it loads subproject infos from the server, then loads the text objects
     * of each of them.
     */
    private boolean checkTextobject() {
        boolean result = true;

        if (project != null) {
            for (int i = 0; i < project.size(); i++) {
                Project proj = project.get(i);
                List<SubprojectInfo> subv = API.getClientAPI().getSubprojectAPI()
                        .loadSubprojectInfo(proj.toProjectInfo());
                for (SubprojectInfo sub : subv) {
                    API.getClientAPI().getTextObjectAPI().loadTextObjectsFromSubproject(sub.toSubproject());
                }
            }

        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns true even without a project list; each keyword attached to a project is reloaded by
     * its id.
     */
    private boolean checkKeyword() {
        boolean result = true;
        if (project != null) {
            for (int i = 0; i < project.size(); i++) {
                Project proj = project.get(i);
                List<Keyword> keys = proj.getKeywords();
                for (Keyword key : keys) {
                    API.getClientAPI().getKeywordAPI().load(key.getId());
                }
            }
        }
        return result;
    }

    /**
     * Does not depend on the project list: a single call for the category list, and the result is
     * always true.
     */
    private boolean checkCategory() {
        boolean result = true;

        API.getClientAPI().getCategoryAPI().loadCategoryList();

        return result;
    }

    /**
     * Makes one address book load per project id and returns true even without projects.
     */
    private boolean checkAdressbook() {
        boolean result = true;
        if (project != null) {
            for (int i = 0; i < project.size(); i++) {
                Project proj = project.get(i);
                API.getClientAPI().getAddressAPI().loadAddressbook(proj.getId());
            }
        }
        return result;
    }

    /**
     * Loads the calls of each project's first customer, using the id that firstCustomerByProject
     * returns.
     */
    private boolean checkCall() {
        boolean result = true;
        if (project != null) {
            for (int i = 0; i < project.size(); i++) {
                Project proj = project.get(i);
                int cid = API.getClientAPI().getCustomerAPI().firstCustomerByProject(proj.getId());
                API.getClientAPI().getCallAPI().loadCallsFromCustomer(cid);
            }
        }
        return result;
    }

    private boolean checkBuzzword() {
        boolean result = true;
        API.getClientAPI().getBuzzwordAPI();
        return result;
    }

    /**
     * The master value is turned into text and parsed as an int, so a master that is not a decimal
     * integer throws NumberFormatException and ends the run in main with status 2. Each master
     * load also passes the project name.
     */
    private boolean checkContexMaster() {
        boolean result = true;
        if (project != null) {
            for (int i = 0; i < project.size(); i++) {
                Project proj = project.get(i);
                API.getClientAPI().getCustomerAPI().firstCustomerByProject(proj.getId());
                for (Contex_subcat cs : proj.getContexSubcats()) {
                    API.getClientAPI().getContexAPI()
                            .loadContexMaster(Integer.parseInt("" + cs.getMaster()), proj.getName());
                }
            }
        }
        return result;
    }

    /**
     * Loads campaigns once per project and once more for each subproject attached to it, skipping
     * a null subproject list.
     */
    private boolean checkCampain() {
        boolean result = true;
        if (project != null) {
            for (int i = 0; i < project.size(); i++) {
                Project proj = project.get(i);
                API.getClientAPI().getCampaignAPI().loadCampaignFromProject(proj.getId());
                List<Subproject> v = proj.getSubprojects();
                if (v != null) {
                    for (Subproject sub : v) {
                        API.getClientAPI().getCampaignAPI().loadCampaignFromSubproject(sub.getId());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Loads folders for every subproject attached to a project, by subproject id.
     */
    private boolean checkFolder() {
        boolean result = true;
        if (project != null) {
            for (int i = 0; i < project.size(); i++) {
                Project proj = project.get(i);
                List<Subproject> v = proj.getSubprojects();
                if (v != null) {
                    for (Subproject sub : v) {
                        API.getClientAPI().getFolderAPI().loadFolderFromSubproject(sub.getId());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Loads processes for each project and subproject id pair, with the same two further arguments
     * every time.
     */
    private boolean checkProcesses() {
        boolean result = true;
        if ((project != null)) {
            for (int i = 0; i < project.size(); i++) {
                Project proj = project.get(i);
                List<Subproject> v = proj.getSubprojects();
                if (v != null) {
                    for (int j = 0; j < v.size(); j++) {
                        Subproject sub = v.get(j);
                        API.getClientAPI().getContexProcessAPI().loadProcesses(proj.getId(), sub.getId(), 1, false);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Because && stops at the first false, each check runs only while all earlier ones returned
     * true; with shortTest set, the chain is just login and the project load.
     */
    private boolean doTest() {
        boolean testresult = true;

        testresult = testresult && this.checkLogin();
        testresult = testresult && this.checkProject();
        if (!this.shortTest) {
            testresult = testresult && this.checkSubProject();
            testresult = testresult && this.checkCases();
            testresult = testresult && this.checkQuestion();
            testresult = testresult && this.checkCustomer();
            testresult = testresult && this.checkTextobject();
            testresult = testresult && this.checkKeyword();
            testresult = testresult && this.checkCategory();
            testresult = testresult && this.checkAdressbook();
            testresult = testresult && this.checkCall();
            testresult = testresult && this.checkContexMaster();
            testresult = testresult && this.checkCampain();
            testresult = testresult && this.checkFolder();
            testresult = testresult && this.checkProcesses();
        }
        // The walk ends by logging out, also after a failed check, so the login is free again.
        testresult = this.checkLogout() && testresult;

        return testresult;
    }

    /**
     * Expects the servlet URL as the first argument; without arguments, reading args[0] throws
     * before anything else runs.
     */
    public static void main(String[] args) {
        String servletUrl = args[0];
        // The client is built from the URL exactly as given, before any mandant part is removed;
        // only setServletURL below receives the shortened URL.
        API.setClientAPI(new MediatrixClientAPI(servletUrl));

        // A trailing "mediatrix(<mandant>)" selects the mandant and is cut off the servlet URL
        Pattern p = Pattern.compile("mediatrix\\(([^)]*)\\)");
        Matcher m = p.matcher(servletUrl);
        // Example: for "srv/app/mediatrix(shop)" group 1 is "shop" and m.start(1) - 1 is the index
        // of "(", so the kept URL is "srv/app/mediatrix" and the mandant becomes "shop".
        if (m.find()) {
            servletUrl = servletUrl.substring(0, m.start(1) - 1);
            API.getClientAPI().getConnectionAPI().setMandant(m.group(1));
        }
        try {
            API.getClientAPI().getConnectionAPI().setServletURL(servletUrl);

            MediatrixAutoTester mat = new MediatrixAutoTester();
            // The login name is fixed here whatever the field default, and the password is read
            // from the autotester.password system property.
            mat.setLoginname("admin");
            mat.setPassword(System.getProperty("autotester.password", "changeme"));
            mat.setShortTest(false);
            mat.doTest();

        } catch (Exception e) {
            // Any exception from configuration or from the test run lands here; it is logged and
            // the process ends with status 2.
            Log.exception(e);
            System.exit(2);
        }
    }

}
