/*
 * Keeps one process-wide MediatrixServerAPI whose getters hand out the client objects behind the
 * server interfaces. Each getter checks its own field. The first time it is asked, it builds the
 * matching implementation from the server.connect package, and it returns that same object on
 * every later call. The getters are synchronized on the single instance and so share one lock.
 * Objects are created lazily and in any order, and no getter depends on another having run first.
 * No code here clears a field, so a created object stays for as long as the class is loaded.
 */
package de.zalronix.mediatrix.api.factories;

import de.zalronix.mediatrix.api.server.ISAccount;
import de.zalronix.mediatrix.api.server.ISAddress;
import de.zalronix.mediatrix.api.server.ISAnnotationPing;
import de.zalronix.mediatrix.api.server.ISAnswer;
import de.zalronix.mediatrix.api.server.ISAppointment;
import de.zalronix.mediatrix.api.server.ISAttachment;
import de.zalronix.mediatrix.api.server.ISAutoReply;
import de.zalronix.mediatrix.api.server.ISBlacklist;
import de.zalronix.mediatrix.api.server.ISBuzzword;
import de.zalronix.mediatrix.api.server.ISCall;
import de.zalronix.mediatrix.api.server.ISCampaign;
import de.zalronix.mediatrix.api.server.ISCase;
import de.zalronix.mediatrix.api.server.ISCategory;
import de.zalronix.mediatrix.api.server.ISCommon;
import de.zalronix.mediatrix.api.server.ISContex;
import de.zalronix.mediatrix.api.server.ISContexProcess;
import de.zalronix.mediatrix.api.server.ISCustomer;
import de.zalronix.mediatrix.api.server.ISCustomerContact;
import de.zalronix.mediatrix.api.server.ISDocument;
import de.zalronix.mediatrix.api.server.ISEmail;
import de.zalronix.mediatrix.api.server.ISEmailReport;
import de.zalronix.mediatrix.api.server.ISEmaillist;
import de.zalronix.mediatrix.api.server.ISFAQEngine;
import de.zalronix.mediatrix.api.server.ISFilter;
import de.zalronix.mediatrix.api.server.ISFolder;
import de.zalronix.mediatrix.api.server.ISHTMLTemplate;
import de.zalronix.mediatrix.api.server.ISKeyword;
import de.zalronix.mediatrix.api.server.ISLicence;
import de.zalronix.mediatrix.api.server.ISLock;
import de.zalronix.mediatrix.api.server.ISLogin;
import de.zalronix.mediatrix.api.server.ISMetaInformation;
import de.zalronix.mediatrix.api.server.ISNotice;
import de.zalronix.mediatrix.api.server.ISOperator;
import de.zalronix.mediatrix.api.server.ISPTMEEngine;
import de.zalronix.mediatrix.api.server.ISPassword;
import de.zalronix.mediatrix.api.server.ISPing;
import de.zalronix.mediatrix.api.server.ISProcessing;
import de.zalronix.mediatrix.api.server.ISProfile;
import de.zalronix.mediatrix.api.server.ISProject;
import de.zalronix.mediatrix.api.server.ISProjectArchive;
import de.zalronix.mediatrix.api.server.ISQuestion;
import de.zalronix.mediatrix.api.server.ISReport;
import de.zalronix.mediatrix.api.server.ISRule;
import de.zalronix.mediatrix.api.server.ISScheduledReport;
import de.zalronix.mediatrix.api.server.ISScout;
import de.zalronix.mediatrix.api.server.ISSelfserviceAlias;
import de.zalronix.mediatrix.api.server.ISSelfserviceStopword;
import de.zalronix.mediatrix.api.server.ISSend;
import de.zalronix.mediatrix.api.server.ISServiceCenter;
import de.zalronix.mediatrix.api.server.ISSession;
import de.zalronix.mediatrix.api.server.ISSingleMode;
import de.zalronix.mediatrix.api.server.ISSubproject;
import de.zalronix.mediatrix.api.server.ISTask;
import de.zalronix.mediatrix.api.server.ISTextObject;
import de.zalronix.mediatrix.api.server.ISWorkflow;
import de.zalronix.mediatrix.server.connect.EmailReport;
import de.zalronix.mediatrix.server.connect.ServerAccount;
import de.zalronix.mediatrix.server.connect.ServerAddress;
import de.zalronix.mediatrix.server.connect.ServerAnnotationPing;
import de.zalronix.mediatrix.server.connect.ServerAnswer;
import de.zalronix.mediatrix.server.connect.ServerAppointment;
import de.zalronix.mediatrix.server.connect.ServerAttachment;
import de.zalronix.mediatrix.server.connect.ServerAutoReply;
import de.zalronix.mediatrix.server.connect.ServerBestScout;
import de.zalronix.mediatrix.server.connect.ServerBlacklist;
import de.zalronix.mediatrix.server.connect.ServerBuzzword;
import de.zalronix.mediatrix.server.connect.ServerCall;
import de.zalronix.mediatrix.server.connect.ServerCampaign;
import de.zalronix.mediatrix.server.connect.ServerCase;
import de.zalronix.mediatrix.server.connect.ServerCategory;
import de.zalronix.mediatrix.server.connect.ServerCommon;
import de.zalronix.mediatrix.server.connect.ServerContex;
import de.zalronix.mediatrix.server.connect.ServerContexProcess;
import de.zalronix.mediatrix.server.connect.ServerCustomer;
import de.zalronix.mediatrix.server.connect.ServerCustomerContact;
import de.zalronix.mediatrix.server.connect.ServerDocument;
import de.zalronix.mediatrix.server.connect.ServerEmail;
import de.zalronix.mediatrix.server.connect.ServerEmaillist;
import de.zalronix.mediatrix.server.connect.ServerFAQEngine;
import de.zalronix.mediatrix.server.connect.ServerFilter;
import de.zalronix.mediatrix.server.connect.ServerFolder;
import de.zalronix.mediatrix.server.connect.ServerHTMLTemplate;
import de.zalronix.mediatrix.server.connect.ServerKeyword;
import de.zalronix.mediatrix.server.connect.ServerLicence;
import de.zalronix.mediatrix.server.connect.ServerLock;
import de.zalronix.mediatrix.server.connect.ServerLogin;
import de.zalronix.mediatrix.server.connect.ServerMetaInformation;
import de.zalronix.mediatrix.server.connect.ServerNotice;
import de.zalronix.mediatrix.server.connect.ServerOperator;
import de.zalronix.mediatrix.server.connect.ServerPTMEEngine;
import de.zalronix.mediatrix.server.connect.ServerPassword;
import de.zalronix.mediatrix.server.connect.ServerPing;
import de.zalronix.mediatrix.server.connect.ServerProcessing;
import de.zalronix.mediatrix.server.connect.ServerProfile;
import de.zalronix.mediatrix.server.connect.ServerProject;
import de.zalronix.mediatrix.server.connect.ServerProjectArchive;
import de.zalronix.mediatrix.server.connect.ServerQuestion;
import de.zalronix.mediatrix.server.connect.ServerReport;
import de.zalronix.mediatrix.server.connect.ServerRule;
import de.zalronix.mediatrix.server.connect.ServerScheduledReport;
import de.zalronix.mediatrix.server.connect.ServerSelfserviceAlias;
import de.zalronix.mediatrix.server.connect.ServerSelfserviceStopword;
import de.zalronix.mediatrix.server.connect.ServerSend;
import de.zalronix.mediatrix.server.connect.ServerServiceCenter;
import de.zalronix.mediatrix.server.connect.ServerSession;
import de.zalronix.mediatrix.server.connect.ServerSingleMode;
import de.zalronix.mediatrix.server.connect.ServerSubproject;
import de.zalronix.mediatrix.server.connect.ServerTask;
import de.zalronix.mediatrix.server.connect.ServerTextObject;
import de.zalronix.mediatrix.server.connect.ServerWorkflow;

/** The server API: one shared instance of each server class, created on first use. */
public final class MediatrixServerAPI {

    /**
     * Created eagerly when the class is initialized, with every cache field still null. The
     * getters fill those fields on demand, and the private constructor keeps this the only
     * instance.
     */
    private static final MediatrixServerAPI SERVER_API = new MediatrixServerAPI();

    /**
     * Cache fields, one per getter. Null means not created yet, and after the first successful
     * getter call the field keeps that object. Only the synchronized getters read or write them,
     * so the shared lock also makes an object stored by one thread visible to the others.
     */
    private ISAccount accountAPI;
    private ISAddress addressAPI;
    private ISAnnotationPing annotationPingAPI;
    private ISAnswer answerAPI;
    private ISAppointment appointmentAPI;
    private ISAttachment attachmentAPI;
    private ISAutoReply autoReplyAPI;
    private ISScout bestScoutAPI;
    private ISBlacklist blacklistAPI;
    private ISBuzzword buzzwordAPI;
    private ISCall callAPI;
    private ISCampaign campaignAPI;
    private ISCase caseAPI;
    private ISCategory categoryAPI;
    private ISCommon commonAPI;
    private ISContex contexAPI;
    private ISContexProcess contexProcessAPI;
    private ISCustomer customerAPI;
    private ISCustomerContact customerContactAPI;
    private ISEmail emailAPI;
    private ISEmailReport emailReport;
    private ISEmaillist emaillistAPI;
    private ISFAQEngine fAQEngineAPI;
    private ISFilter filterAPI;
    private ISFolder folderAPI;
    private ISHTMLTemplate hTMLTemplateAPI;
    private ISKeyword keywordAPI;
    private ISLicence licenceAPI;
    private ISLock lockAPI;
    private ISLogin loginAPI;
    private ISMetaInformation metaInformationAPI;
    private ISNotice noticeAPI;
    private ISOperator operatorAPI;
    private ISPTMEEngine pTMEEngineAPI;
    private ISPassword passwordAPI;
    private ISPing pingAPI;
    private ISProcessing processingAPI;
    private ISProfile profileAPI;
    private ISProject projectAPI;
    private ISProjectArchive projectArchiveAPI;
    private ISQuestion questionAPI;
    private ISReport reportAPI;
    private ISRule ruleAPI;
    private ISScheduledReport scheduledReportAPI;
    private ISSelfserviceAlias selfserviceAliasAPI;
    private ISSelfserviceStopword selfserviceStopwordAPI;
    private ISSend sendAPI;
    private ISServiceCenter serviceCenterAPI;
    private ISSession sessionAPI;
    private ISSingleMode singleModeAPI;
    private ISSubproject subprojectAPI;
    private ISTask taskAPI;
    private ISTextObject textObjectAPI;
    private ISWorkflow workflowAPI;
    private ISDocument documentAPI;

    /**
     * Private, so callers must go through getServerAPI. It does no work, so class initialization
     * creates no server object.
     */
    private MediatrixServerAPI() {
    }

    /**
     * Needs no lock: the static final field is set once during class initialization, so every call
     * returns the same object.
     */
    public static MediatrixServerAPI getServerAPI() {
        return SERVER_API;
    }

    /**
     * Shows the pattern every getter here follows: under the instance lock, create the
     * implementation if the field is null, then return the field. Example: two threads call this
     * at once. The second waits for the lock, finds the field already set by the first, and gets
     * the same ServerAccount.
     */
    public synchronized ISAccount getAccountAPI() {
        // A plain null check is enough only because the method holds the lock. Without
        // synchronized, two threads could both see null, each build an object, and end up holding
        // different instances.
        if (accountAPI == null) {
            // If this constructor throws, the exception reaches the caller and the field stays
            // null, so the next call tries to create it again.
            accountAPI = new ServerAccount();
        }
        // Reached on both the first and later calls; after the first call the null check fails and
        // no construction happens.
        return accountAPI;
    }

    public synchronized ISAddress getAddressAPI() {
        if (addressAPI == null) {
            addressAPI = new ServerAddress();
        }
        return addressAPI;
    }

    public synchronized ISAnnotationPing getAnnotationPingAPI() {
        if (annotationPingAPI == null) {
            annotationPingAPI = new ServerAnnotationPing();
        }
        return annotationPingAPI;
    }

    public synchronized ISAnswer getAnswerAPI() {
        if (answerAPI == null) {
            answerAPI = new ServerAnswer();
        }
        return answerAPI;
    }

    public synchronized ISAppointment getAppointmentAPI() {
        if (appointmentAPI == null) {
            appointmentAPI = new ServerAppointment();
        }
        return appointmentAPI;
    }

    public synchronized ISAttachment getAttachmentAPI() {
        if (attachmentAPI == null) {
            attachmentAPI = new ServerAttachment();
        }
        return attachmentAPI;
    }

    public synchronized ISAutoReply getAutoReplyAPI() {
        if (autoReplyAPI == null) {
            autoReplyAPI = new ServerAutoReply();
        }
        return autoReplyAPI;
    }

    /**
     * The interface type is ISScout while the implementation is ServerBestScout; the field and
     * getter names follow the implementation.
     */
    public synchronized ISScout getBestScoutAPI() {
        if (bestScoutAPI == null) {
            bestScoutAPI = new ServerBestScout();
        }
        return bestScoutAPI;
    }

    public synchronized ISBlacklist getBlacklistAPI() {
        if (blacklistAPI == null) {
            blacklistAPI = new ServerBlacklist();
        }
        return blacklistAPI;
    }

    public synchronized ISBuzzword getBuzzwordAPI() {
        if (buzzwordAPI == null) {
            buzzwordAPI = new ServerBuzzword();
        }
        return buzzwordAPI;
    }

    public synchronized ISCall getCallAPI() {
        if (callAPI == null) {
            callAPI = new ServerCall();
        }
        return callAPI;
    }

    public synchronized ISCampaign getCampaignAPI() {
        if (campaignAPI == null) {
            campaignAPI = new ServerCampaign();
        }
        return campaignAPI;
    }

    public synchronized ISCase getCaseAPI() {
        if (caseAPI == null) {
            caseAPI = new ServerCase();
        }
        return caseAPI;
    }

    public synchronized ISCategory getCategoryAPI() {
        if (categoryAPI == null) {
            categoryAPI = new ServerCategory();
        }
        return categoryAPI;
    }

    public synchronized ISCommon getCommonAPI() {
        if (commonAPI == null) {
            commonAPI = new ServerCommon();
        }
        return commonAPI;
    }

    public synchronized ISContex getContexAPI() {
        if (contexAPI == null) {
            contexAPI = new ServerContex();
        }
        return contexAPI;
    }

    public synchronized ISContexProcess getContexProcessAPI() {
        if (contexProcessAPI == null) {
            contexProcessAPI = new ServerContexProcess();
        }
        return contexProcessAPI;
    }

    public synchronized ISCustomer getCustomerAPI() {
        if (customerAPI == null) {
            customerAPI = new ServerCustomer();
        }
        return customerAPI;
    }

    public synchronized ISCustomerContact getCustomerContactAPI() {
        if (customerContactAPI == null) {
            customerContactAPI = new ServerCustomerContact();
        }
        return customerContactAPI;
    }

    public synchronized ISEmail getEmailAPI() {
        if (emailAPI == null) {
            emailAPI = new ServerEmail();
        }
        return emailAPI;
    }

    /**
     * Unlike its neighbours, the getter and field have no API suffix and the implementation class
     * EmailReport has no Server prefix. Creation and caching work the same way.
     */
    public synchronized ISEmailReport getEmailReport() {
        if (emailReport == null) {
            emailReport = new EmailReport();
        }
        return emailReport;
    }

    public synchronized ISEmaillist getEmaillistAPI() {
        if (emaillistAPI == null) {
            emaillistAPI = new ServerEmaillist();
        }
        return emaillistAPI;
    }

    public synchronized ISFAQEngine getFAQEngineAPI() {
        if (fAQEngineAPI == null) {
            fAQEngineAPI = new ServerFAQEngine();
        }
        return fAQEngineAPI;
    }

    public synchronized ISFilter getFilterAPI() {
        if (filterAPI == null) {
            filterAPI = new ServerFilter();
        }
        return filterAPI;
    }

    public synchronized ISFolder getFolderAPI() {
        if (folderAPI == null) {
            folderAPI = new ServerFolder();
        }
        return folderAPI;
    }

    public synchronized ISHTMLTemplate getHTMLTemplateAPI() {
        if (hTMLTemplateAPI == null) {
            hTMLTemplateAPI = new ServerHTMLTemplate();
        }
        return hTMLTemplateAPI;
    }

    public synchronized ISKeyword getKeywordAPI() {
        if (keywordAPI == null) {
            keywordAPI = new ServerKeyword();
        }
        return keywordAPI;
    }

    public synchronized ISLicence getLicenceAPI() {
        if (licenceAPI == null) {
            licenceAPI = new ServerLicence();
        }
        return licenceAPI;
    }

    public synchronized ISLock getLockAPI() {
        if (lockAPI == null) {
            lockAPI = new ServerLock();
        }
        return lockAPI;
    }

    public synchronized ISLogin getLoginAPI() {
        if (loginAPI == null) {
            loginAPI = new ServerLogin();
        }
        return loginAPI;
    }

    public synchronized ISMetaInformation getMetaInformationAPI() {
        if (metaInformationAPI == null) {
            metaInformationAPI = new ServerMetaInformation();
        }
        return metaInformationAPI;
    }

    public synchronized ISNotice getNoticeAPI() {
        if (noticeAPI == null) {
            noticeAPI = new ServerNotice();
        }
        return noticeAPI;
    }

    public synchronized ISOperator getOperatorAPI() {
        if (operatorAPI == null) {
            operatorAPI = new ServerOperator();
        }
        return operatorAPI;
    }

    public synchronized ISPTMEEngine getPTMEEngineAPI() {
        if (pTMEEngineAPI == null) {
            pTMEEngineAPI = new ServerPTMEEngine();
        }
        return pTMEEngineAPI;
    }

    public synchronized ISPassword getPasswordAPI() {
        if (passwordAPI == null) {
            passwordAPI = new ServerPassword();
        }
        return passwordAPI;
    }

    public synchronized ISPing getPingAPI() {
        if (pingAPI == null) {
            pingAPI = new ServerPing();
        }
        return pingAPI;
    }

    public synchronized ISProcessing getProcessingAPI() {
        if (processingAPI == null) {
            processingAPI = new ServerProcessing();
        }
        return processingAPI;
    }

    public synchronized ISProfile getProfileAPI() {
        if (profileAPI == null) {
            profileAPI = new ServerProfile();
        }
        return profileAPI;
    }

    public synchronized ISProject getProjectAPI() {
        if (projectAPI == null) {
            projectAPI = new ServerProject();
        }
        return projectAPI;
    }

    public synchronized ISProjectArchive getProjectArchiveAPI() {
        if (projectArchiveAPI == null) {
            projectArchiveAPI = new ServerProjectArchive();
        }
        return projectArchiveAPI;
    }

    public synchronized ISQuestion getQuestionAPI() {
        if (questionAPI == null) {
            questionAPI = new ServerQuestion();
        }
        return questionAPI;
    }

    public synchronized ISReport getReportAPI() {
        if (reportAPI == null) {
            reportAPI = new ServerReport();
        }
        return reportAPI;
    }

    public synchronized ISRule getRuleAPI() {
        if (ruleAPI == null) {
            ruleAPI = new ServerRule();
        }
        return ruleAPI;
    }

    public synchronized ISScheduledReport getScheduledReportAPI() {
        if (scheduledReportAPI == null) {
            scheduledReportAPI = new ServerScheduledReport();
        }
        return scheduledReportAPI;
    }

    public synchronized ISSelfserviceAlias getSelfserviceAliasAPI() {
        if (selfserviceAliasAPI == null) {
            selfserviceAliasAPI = new ServerSelfserviceAlias();
        }
        return selfserviceAliasAPI;
    }

    public synchronized ISSelfserviceStopword getSelfserviceStopwordAPI() {
        if (selfserviceStopwordAPI == null) {
            selfserviceStopwordAPI = new ServerSelfserviceStopword();
        }
        return selfserviceStopwordAPI;
    }

    public synchronized ISSend getSendAPI() {
        if (sendAPI == null) {
            sendAPI = new ServerSend();
        }
        return sendAPI;
    }

    public synchronized ISServiceCenter getServiceCenterAPI() {
        if (serviceCenterAPI == null) {
            serviceCenterAPI = new ServerServiceCenter();
        }
        return serviceCenterAPI;
    }

    public synchronized ISSession getSessionAPI() {
        if (sessionAPI == null) {
            sessionAPI = new ServerSession();
        }
        return sessionAPI;
    }

    public synchronized ISSingleMode getSingleModeAPI() {
        if (singleModeAPI == null) {
            singleModeAPI = new ServerSingleMode();
        }
        return singleModeAPI;
    }

    public synchronized ISSubproject getSubprojectAPI() {
        if (subprojectAPI == null) {
            subprojectAPI = new ServerSubproject();
        }
        return subprojectAPI;
    }

    public synchronized ISTask getTaskAPI() {
        if (taskAPI == null) {
            taskAPI = new ServerTask();
        }
        return taskAPI;
    }

    public synchronized ISTextObject getTextObjectAPI() {
        if (textObjectAPI == null) {
            textObjectAPI = new ServerTextObject();
        }
        return textObjectAPI;
    }

    public synchronized ISWorkflow getWorkflowAPI() {
        if (workflowAPI == null) {
            workflowAPI = new ServerWorkflow();
        }
        return workflowAPI;
    }

    /**
     * Its field is declared last, after workflowAPI. The order of fields and getters has no
     * effect, since each getter touches only its own field.
     */
    public synchronized ISDocument getDocumentAPI() {
        if (documentAPI == null) {
            documentAPI = new ServerDocument();
        }
        return documentAPI;
    }
}
