/*
 * Client side of the RPC link. exchange serializes a six-element request, posts it to the servlet
 * and unpacks a reply of result, error and, optionally, the arguments as the server left them,
 * whose fields are copied back into the caller's objects. IC interfaces are served by dynamic
 * proxies that first ask map() for a special route and otherwise send the call under the same API
 * and method name. The operator set by login supplies session id and operator id to every request;
 * map's operator-based cases and the lock helpers need it. Cases, process lists, service-center
 * settings and proxies are cached per instance.
 */
package de.zalronix.mediatrix.client.connect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import de.zalronix.base.tools.encoder.Crypter;
import de.zalronix.mediatrix.api.client.ICAddress;
import de.zalronix.mediatrix.api.client.ICAnswer;
import de.zalronix.mediatrix.api.client.ICAttachment;
import de.zalronix.mediatrix.api.client.ICBuzzword;
import de.zalronix.mediatrix.api.client.ICCall;
import de.zalronix.mediatrix.api.client.ICCampaign;
import de.zalronix.mediatrix.api.client.ICCase;
import de.zalronix.mediatrix.api.client.ICCategory;
import de.zalronix.mediatrix.api.client.ICConnection;
import de.zalronix.mediatrix.api.client.ICContex;
import de.zalronix.mediatrix.api.client.ICContexProcess;
import de.zalronix.mediatrix.api.client.ICCustomer;
import de.zalronix.mediatrix.api.client.ICDocument;
import de.zalronix.mediatrix.api.client.ICFolder;
import de.zalronix.mediatrix.api.client.ICKeyword;
import de.zalronix.mediatrix.api.client.ICOperator;
import de.zalronix.mediatrix.api.client.ICProject;
import de.zalronix.mediatrix.api.client.ICQuestion;
import de.zalronix.mediatrix.api.client.ICRule;
import de.zalronix.mediatrix.api.client.ICServiceCenter;
import de.zalronix.mediatrix.api.client.ICSubproject;
import de.zalronix.mediatrix.api.client.ICTextObject;
import de.zalronix.mediatrix.api.client.IClientAPI;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.LoginObject;
import de.zalronix.mediatrix.data.LoginPermission;
import de.zalronix.mediatrix.data.Nonce;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.ServiceCenter;
import de.zalronix.mediatrix.data.ServiceCenterAttribute;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.SubprojectInfo;
import de.zalronix.mediatrix.data.base.Lock;
import de.zalronix.mediatrix.data.base.LockResult;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.util.security.CipherGenerator;
import de.zalronix.mediatrix.util.security.DigitalSigner;
import de.zalronix.utils.Serializer;

/**
 * Client-API des Clients: alle Aufrufe gehen ueber exchange() als POST an das RPC-Servlet; die IC-Schnittstellen
 * sind Proxies, die "Api.methode(args)" als exchange("Api", "methode", 1, args) schicken, bis auf die wenigen
 * Methoden, deren Server-Gegenstueck anders heisst oder Session/Operator braucht (siehe map()).
 */
public class MediatrixClientAPI implements IClientAPI, ICConnection, ICOperator {

    /** flag: param ist das Object[] der Argumente. */
    private static final int ARGS = 1;

    /** Lock-Typen des Servers (ServerLock): Frage und Textbaustein. */
    private static final int LOCK_QUESTION = 4;
    private static final int LOCK_TEXTOBJECT = 9;

    /** Aktion "antwortgespeichert" des Mitarbeiter-Logs. */
    private static final int LOG_ANSWER_SAVED = 16;
    /** Dokument-Typ der Anhaenge von Textbausteinen (Parent: Textbaustein-Id). */
    private static final int TEXTOBJECT_DOCUMENTS = -30;

    /**
     * Kept exactly as passed to setServletURL, query included; post adds the unit parameter to a
     * copy when needed.
     */
    private String servletURL;
    /**
     * The unit name, taken from the URL by setServletURL or set directly. post sends it as unit=
     * unless the URL already has that parameter.
     */
    private String mandant;
    /**
     * Volatile, so a login or logout on one thread is seen by others. Readers copy it to a local
     * first, so that one request uses one consistent operator.
     */
    private volatile Operator currentOperator;
    /** Zustand der letzten Anmeldung: die Antwort von checkLogin. */
    private LoginPermission lastLoginPermission;

    /**
     * Only globalString sets this, loading it on first use; after that it is kept for the life of
     * this object.
     */
    private ServiceCenter serviceCenter;
    /**
     * Keyed by case id: only Case.putCaseToCache adds entries, Case.delete removes them, and
     * Case.load with an id reads them.
     */
    private final Map<Integer, Case> caseCache = new HashMap<Integer, Case>();
    /**
     * Keyed by the first three arguments of loadProcesses. A stored value may be null, and
     * containsKey still counts that as cached.
     */
    private final Map<String, Object> processCache = new HashMap<String, Object>();
    /**
     * One proxy per IC interface class, built by api() on first request.
     */
    private final Map<Class<?>, Object> proxies = new HashMap<Class<?>, Object>();

    /** @param url URL des RPC-Servlets, evtl. mit "?unit=U" */
    public MediatrixClientAPI(String url) {
        setServletURL(url);
    }

    // ---------------------------------------------------------------- ICConnection

    public Object exchange(String label, String command, int flag, Object param) {
        // A single read of the volatile field, so that session id and operator id come from the
        // same operator.
        Operator op = currentOperator;
        // Request layout: label, command, flag, payload, session id (null before login) and
        // operator id (0 before login).
        Object[] request = { label, command, Integer.valueOf(flag), param, op == null ? null : op.getSessionId(),
                Integer.valueOf(op == null ? 0 : op.getId()) };
        Object[] reply;
        try {
            // Transport failures and unreadable replies both surface as IllegalStateException; the
            // first puts the servlet URL in its message.
            reply = post(request);
        } catch (IOException e) {
            throw new IllegalStateException("Server " + servletURL + " not reachable: " + e, e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unreadable answer of the server: " + e, e);
        }
        // Reply layout: element 0 is the result, element 1 a Throwable or null, and an optional
        // element 2 the arguments after the server call.
        Throwable error = (Throwable) reply[1];
        // Unchecked throwables are rethrown as they are. A checked one is wrapped, keeping its
        // message or, if it has none, its toString.
        if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
        }
        if (error instanceof Error) {
            throw (Error) error;
        }
        if (error != null) {
            throw new IllegalStateException(error.getMessage() != null ? error.getMessage() : error.toString(), error);
        }
        // Only when the server returned its copy of the arguments; the caller's objects then
        // receive the server's changes.
        if (reply.length > 2) {
            takeBack(param, reply[2]);
        }
        return reply[0];
    }

    /** Copies what the server's call set in its copies of the arguments (e.g. a new id) into the caller's objects. */
    private static void takeBack(Object sent, Object back) {
        // Arrays are matched element by element only when both have the same length. Arrays of
        // different lengths then fail the class-name test below, since an array class name never
        // starts with a package name, and nothing is copied.
        if (sent instanceof Object[] && back instanceof Object[] && ((Object[]) sent).length == ((Object[]) back).length) {
            for (int i = 0; i < ((Object[]) sent).length; i++) {
                takeBack(((Object[]) sent)[i], ((Object[]) back)[i]);
            }
            return;
        }
        // Only objects of exactly the same class from the de.zalronix packages are copied, so
        // strings, boxed numbers and collections passed as arguments are left alone.
        if (sent == null || back == null || sent.getClass() != back.getClass()
                || !sent.getClass().getName().startsWith("de.zalronix.")) {
            return;
        }
        // Walks up the superclass chain so that inherited fields are copied too. Each non-static,
        // non-final field takes the server's value, null included, and object fields then point at
        // the deserialized server objects.
        for (Class<?> c = sent.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    // Needed for private fields; access failures become IllegalStateException.
                    field.setAccessible(true);
                    try {
                        field.set(sent, field.get(back));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    private Object[] post(Object[] request) throws IOException, ClassNotFoundException {
        String url = servletURL;
        // Example: mandant "A B" on a URL without a query adds ?unit=A+B; a URL that already has a
        // query gets &unit=A+B instead.
        if (mandant != null && url.indexOf("unit=") < 0) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + "unit=" + URLEncoder.encode(mandant, "UTF-8");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The request is serialized into memory first because fixed-length streaming below needs
        // the exact byte count before the body is written.
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(request);
        out.close();

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-java-serialized-object");
        con.setFixedLengthStreamingMode(bytes.size());
        OutputStream os = con.getOutputStream();
        try {
            bytes.writeTo(os);
        } finally {
            os.close();
        }
        // Any status other than 200 becomes an IOException, which exchange reports as the server
        // being unreachable.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + con.getResponseCode() + " " + con.getResponseMessage());
        }
        InputStream in = con.getInputStream();
        try {
            // Klassen der Plug-ins ueber den Context-ClassLoader aufloesen
            ObjectInputStream ois = new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    if (loader != null) {
                        try {
                            return Class.forName(desc.getName(), false, loader);
                        } catch (ClassNotFoundException e) {
                            // Standard-Aufloesung
                        }
                    }
                    return super.resolveClass(desc);
                }
            };
            // The servlet's reply must be an Object[]; anything else fails with
            // ClassCastException.
            return (Object[]) ois.readObject();
        } finally {
            in.close();
        }
    }

    public Operator getCurrentOperator() {
        return currentOperator;
    }

    public void setCurrentOperator(Operator operator) {
        currentOperator = operator;
    }

    /** Setzt die URL; ein Parameter unit= oder mandant= darin gibt die Unit. */
    public void setServletURL(String url) {
        // The URL is kept whole. A unit found earlier stays when the new URL carries no unit or
        // mandant parameter.
        servletURL = url;
        int q = url.indexOf('?');
        if (q >= 0) {
            for (String p : url.substring(q + 1).split("&")) {
                if (p.startsWith("unit=") || p.startsWith("mandant=")) {
                    // When several parameters match, the last one wins: "?unit=A&mandant=B" sets
                    // B. The value is taken as written, without URL decoding.
                    mandant = p.substring(p.indexOf('=') + 1);
                }
            }
        }
    }

    /**
     * Overrides the value parsed from the URL, but post still sends none when the URL itself has a
     * unit= parameter.
     */
    public void setMandant(String mandant) {
        this.mandant = mandant;
    }

    public String getMandant() {
        return mandant;
    }

    // ---------------------------------------------------------------- ICOperator

    /**
     * Anmeldung wie ServerLogin sie erwartet: Nonce holen, DSA-Schluessel erzeugen, den Public Key mit dem aus
     * Passwort und Nonce abgeleiteten Schluessel verschluesseln und signieren, checkLogin, dann getLogin. Das
     * LoginObject geht ohne Array (flag 0): das Servlet traegt die Client-IP darin ein.
     *
     * @param force auch bei abgelaufenem/zu aenderndem Passwort getLogin versuchen
     * @return true, wenn eine Session geoeffnet wurde; sonst gibt getLastLoginPermission() den Grund
     */
    public boolean login(String loginName, String password, boolean force) {
        // Fetched before a new session exists, so this request carries a session id only if an
        // operator from an earlier login is still set.
        Nonce nonce = (Nonce) exchange("Login", "getSecretKey", ARGS, new Object[0]);
        // der Server liest psk als UTF-8 aus der Datenbank zurueck; dieselbe Form verwenden
        String psk = new String(nonce.getPsk().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        // The login object carries the psk as received, while the key below is derived from the
        // round-tripped form. For well-formed text the two are equal; only characters that UTF-8
        // cannot encode come out changed.
        LoginObject lo = new LoginObject(nonce.getUuid(), nonce.getPsk());
        lo.setLogin(loginName);
        lo.setAutoLogin(false);
        lo.setAuthenticationType(LoginObject.AuthentificationType.CRA);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
            // A fresh 1024-bit DSA pair for each login. Its serialized public key is both the
            // encrypted payload and the signed data.
            generator.initialize(1024);
            KeyPair keys = generator.generateKeyPair();
            byte[] publicKey = Serializer.serializeBinary(keys.getPublic());
            // The key comes from the psk, the password digest and the nonce id, so the password
            // itself never goes into the request.
            SecretKey secret = CipherGenerator.generate(psk, Crypter.getDigestString(password), nonce.getUuid());
            lo.setEncrytedResult(CipherGenerator.encrypt(secret, publicKey));
            Signature signer = DigitalSigner.getSigner();
            // The signature over the public key shows the server that this client holds the
            // matching private key.
            signer.initSign(keys.getPrivate());
            signer.update(publicKey);
            lo.setAnotherSecret(signer.sign());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Login data could not be built: " + e, e);
        }
        // If the reply carries the login object back, exchange copies its fields into lo, so
        // getLogin below sends that updated state.
        lastLoginPermission = (LoginPermission) exchange("Login", "checkLogin", 0, lo);
        // A denial always ends the login, while a set password state ends it only without force.
        // Example: with pwState set and force true, the code goes on to getLogin.
        if (lastLoginPermission.isLoginDenied() || (lastLoginPermission.getPwState() != null && !force)) {
            return false;
        }
        Operator op = (Operator) exchange("Login", "getLogin", 0, lo);
        // Without a session id the login counts as failed, and any previously set operator stays
        // in place.
        if (op == null || op.getSessionId() == null) {
            return false;
        }
        // From here on, every request carries this operator's session id and id.
        currentOperator = op;
        return true;
    }

    /** @return die Antwort von checkLogin bei der letzten Anmeldung */
    public LoginPermission getLastLoginPermission() {
        return lastLoginPermission;
    }

    public boolean logout() {
        Operator op = currentOperator;
        if (op == null) {
            return false;
        }
        // The operator is cleared after the server answers, whatever the answer is; if exchange
        // throws, the operator stays set.
        Boolean closed = (Boolean) exchange("Session", "closeSession", ARGS, new Object[] { op });
        currentOperator = null;
        return closed != null && closed.booleanValue();
    }

    /**
     * Needs a logged-in operator, since its session id is read, and a non-null Boolean reply to
     * unbox.
     */
    public boolean operatorPause(int subprojectId) {
        return (Boolean) exchange("Operator", "operatorPause", ARGS,
                new Object[] { currentOperator.getSessionId(), subprojectId });
    }

    public boolean operatorReStart(int subprojectId, int questionId, int emailType) {
        // Sends the session id and operator id ahead of the caller's three values.
        return (Boolean) exchange("Operator", "operatorReStart", ARGS, new Object[] { currentOperator.getSessionId(),
                currentOperator.getId(), subprojectId, questionId, emailType });
    }

    // ---------------------------------------------------------------- Mapping

    /** Antwort von map() fuer Methoden, die 1:1 auf die gleichnamige Server-Methode gehen. */
    private static final Object UNMAPPED = new Object();

    /**
     * Die Client-Methoden, die nicht 1:1 auf die gleichnamige Server-Methode gehen; UNMAPPED: Standardweg.
     */
    @SuppressWarnings("unchecked")
    private Object map(String api, String name, Object[] a) {
        // Every case below that reads the operator's id, session or responsibilities needs a prior
        // login.
        Operator op = currentOperator;
        // The key is API, method name and argument count. Example: protocolLog(question, text, 5)
        // on ICQuestion gives "Question.protocolLog/3", which writes log action 5 followed by the
        // text.
        String key = api + "." + name + "/" + a.length;
        switch (key) {
        case "Question.load/1":
            // An Integer is taken as a question id; any other argument is cast to Subproject and
            // its id sent to loadFromSubproject.
            return a[0] instanceof Integer ? call(api, "load", a[0], Boolean.TRUE)
                    : call(api, "loadFromSubproject", ((Subproject) a[0]).getId(), Boolean.FALSE);
        case "Question.markCompleted/1":
            return call(api, "markComplete", ((Question) a[0]).getId(), op.getId());
        case "Question.setLock/1":
            // Client locks go through the Lock API with the type code for questions or text
            // modules and the object's id.
            return lock(true, LOCK_QUESTION, ((Question) a[0]).getId());
        case "Question.releaseLock/1":
            return lock(false, LOCK_QUESTION, ((Question) a[0]).getId());
        case "Question.protocolLog/3":
            // The text and action arguments swap places: the action is sent before the text.
            return call("Common", "writeLog", op.getId(), ((Question) a[0]).getId(), 0, a[2], a[1], Boolean.TRUE);
        case "Question.protocolLog/4":
            return call("Common", "writeLog", op.getId(), ((Question) a[0]).getId(), 0, a[2], a[1], a[3],
                    Boolean.TRUE);
        case "TextObject.setLock/1":
            return lock(true, LOCK_TEXTOBJECT, ((ITextObject) a[0]).getId());
        case "TextObject.releaseLock/1":
            return lock(false, LOCK_TEXTOBJECT, ((ITextObject) a[0]).getId());
        case "TextObject.loadProjectTextObjectInfos/1":
            return call(api, "getProjectTextObjectInfos", a[0]);
        case "Customer.loadCustomerByEmail/1":
            return call(api, "findCustomerByEmail", a[0], op.getId());
        case "Customer.loadCustomerFromQuestion/1":
            return call(api, "findFromQuestion", ((Question) a[0]).getId(), ((Question) a[0]).getProjectId());
        case "Customer.setLock/1":
        case "Customer.releaseLock/1":
            // Any non-null reply counts as success, for both lock and release.
            return call(api, name, a[0], op.getSessionId()) != null;
        case "Project.loadProjects/0":
            return call(api, "loadProjects", Boolean.TRUE);
        case "Customer.store/1":
            return call(api, "store", a[0], Boolean.FALSE);
        case "Answer.send/1":
            // the operator's CC and BCC are merged and get the mail too
            ((Email) a[0]).setSendToCC(true);
            // The flag is set on the caller's own Email object, so it stays set after the call.
            return call("Send", "sendMonitored", a[0], 0, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
        case "Case.delete/1":
            // Only a Case argument is evicted, and before the server delete runs, so the entry is
            // gone even if the delete fails.
            if (a[0] instanceof Case) {
                synchronized (caseCache) {
                    caseCache.remove(((Case) a[0]).getId());
                }
            }
            return call("Common", "delete", a[0]);
        case "ContexProcess.loadProcesses/4":
            // Example: arguments 1, 2, 3 and TRUE use the key "1/2/3" and return the cached value
            // if one is present.
            String processKey = a[0] + "/" + a[1] + "/" + a[2];
            synchronized (processCache) {
                // The cache is read only when the fourth argument is TRUE, but it is always
                // refilled after a server call, so a FALSE call refreshes it. The lock is not held
                // during the call, so two threads may both ask the server, and the later put wins.
                if (Boolean.TRUE.equals(a[3]) && processCache.containsKey(processKey)) {
                    return processCache.get(processKey);
                }
            }
            Object processes = call(api, "getContexProcess", a[0], a[1], a[2]);
            synchronized (processCache) {
                processCache.put(processKey, processes);
            }
            return processes;
        case "Case.load/1":
            // A Subproject argument bypasses the cache, and an id found in the cache is answered
            // locally. Otherwise UNMAPPED sends Case.load with the original arguments, and that
            // result is not cached.
            if (a[0] instanceof Subproject) {
                return call(api, "loadCaseFromSubproject", ((Subproject) a[0]).getId());
            }
            synchronized (caseCache) {
                if (caseCache.containsKey(a[0])) {
                    return caseCache.get(a[0]);
                }
            }
            return UNMAPPED;
        case "Case.putCaseToCache/1":
            synchronized (caseCache) {
                caseCache.put(((Case) a[0]).getId(), (Case) a[0]);
            }
            return Boolean.TRUE;
        case "Subproject.loadinfo/1":
            // Loads the full Subproject and converts it, so a missing subproject gives null.
            Subproject sp = (Subproject) call(api, "load", a[0]);
            return sp == null ? null : sp.toSubprojectInfo();
        case "Subproject.loadSubprojectInfo/1":
            // Only a ProjectInfo argument is rerouted, by its id; anything else takes the standard
            // path.
            return a[0] instanceof ProjectInfo ? call(api, name, ((ProjectInfo) a[0]).getId()) : UNMAPPED;
        case "Rule.loadActiveRule/3":
        case "Rule.loadActiveRule/2":
            // Both argument counts end here. The project may be a ProjectInfo or an Integer, and
            // the interface a Class, turned into its long name, or a String. A third argument is
            // not sent.
            int projectId = a[0] instanceof ProjectInfo ? ((ProjectInfo) a[0]).getId() : (Integer) a[0];
            String ifName = a[1] instanceof Class ? RuleHelper.getLongName((Class<?>) a[1]) : (String) a[1];
            return call(api, "getActiveRule", projectId, ifName);
        case "ServiceCenter.getGlobalBoolean/1":
            // Boolean.valueOf gives true only for "true" in any letter case, so any other stored
            // value reads as false.
            return Boolean.valueOf(globalString((String) a[0], "false"));
        case "ServiceCenter.getGlobalBoolean/2":
            // The caller's default is turned into a string and parsed the same way as a stored
            // value.
            return Boolean.valueOf(globalString((String) a[0], String.valueOf(a[1])));
        case "ServiceCenter.getGlobalString/2":
            return globalString((String) a[0], (String) a[1]);
        case "ServiceCenter.getDateFormat/0":
            return globalString("dateformat", "dd.MM.yyyy HH:mm");
        case "Address.loadAddressbook/1":
            return call(api, "loadAddressBook", a[0]);
        case "Campaign.loadCampaignFromProject/1":
            // The server methods take the id as a long.
            return call(api, "getProjectCampaigns", ((Integer) a[0]).longValue());
        case "Campaign.loadCampaignFromSubproject/1":
            return call(api, "getSubprojectCampaigns", ((Integer) a[0]).longValue());
        case "Category.loadCategoryList/0":
            return call(api, "getCategoryList");
        case "Folder.loadFolderFromSubproject/1":
            return call(api, "getFolderFromSubproject", a[0]);
        case "Keyword.load/1":
            return call(api, "loadKeyword", a[0]);
        case "Case.loadCaseFromQuestion/1":
            return call(api, "load", ((Question) a[0]).getCaseId());
        case "Contex.loadContexMaster/2":
            // Only the second argument is sent.
            return call(api, "loadContexMaster", a[1]);
        case "Customer.loadCases/3":
        case "Customer.getOpenCases/1":
            Customer customer = (Customer) a[0];
            StringBuilder subprojectIds = new StringBuilder();
            // Collects the ids of the operator's responsibilities as a comma list: ids 3 and 7
            // give "3,7", and with none the list is empty.
            for (SubprojectInfo info : op.getIResponsibilities()) {
                subprojectIds.append(subprojectIds.length() == 0 ? "" : ",").append(info.getId());
            }
            // The three-argument form passes its two flags on, while the one-argument form uses
            // FALSE and TRUE. The result is stored on the customer and returned from it.
            customer.setCases((List<Case>) call(api, "loadCases", customer.getId(), subprojectIds.toString(),
                    a.length == 3 ? a[1] : Boolean.FALSE, a.length == 3 ? a[2] : Boolean.TRUE, Boolean.FALSE));
            return customer.getCases();
        case "Customer.firstCustomerByProject/1":
            return call(api, "getFirstCustomerByProject", a[0]);
        case "Document.loadDocument/3":
            // The arguments are reordered: second and third first, then the first.
            return call(api, "loadDocumentBuffer", a[1], a[2], a[0]);
        case "Question.saveInLog/1":
            // The same log call as protocolLog, with the fixed saved-answer action and an empty
            // text.
            return call("Common", "writeLog", op.getId(), ((Question) a[0]).getId(), 0, LOG_ANSWER_SAVED, "",
                    Boolean.TRUE);
        case "Question.loadAnswers/1":
            return call(api, "loadAnswers", ((Question) a[0]).getId(), Boolean.TRUE);
        case "Question.getCaseForQuestion/1":
            return call(api, "getCaseToQuestion", a[0]);
        case "Subproject.loadSubprojectInfo/2":
            return call(api, name, a[0]);
        case "Subproject.loadSubprojectFromQuestion/1":
            return call(api, "load", ((Question) a[0]).getSubprojectId());
        case "TextObject.refresh/1":
            // Reloads by id and copies the fields into the caller's object, which only happens
            // when the server returns the same class; the call itself returns null.
            takeBack(a[0], call(api, "load", ((ITextObject) a[0]).getId()));
            return null;
        case "TextObject.loadHistoryAttachments/3":
            // The third argument is not sent. Documents are looked up under the text-module
            // document type, with the first argument as parent.
            return call("Document", "loadDocuments", TEXTOBJECT_DOCUMENTS, a[0], Boolean.FALSE, a[1]);
        case "TextObject.loadTextObjectsFromSubproject/1":
            return call(api, "getTextObjects", ((Subproject) a[0]).getId());
        // Any other method goes straight to the server method of the same name.
        default:
            return UNMAPPED;
        }
    }

    /**
     * The varargs array itself is the payload: call("Common", "delete", x) sends Object[]{x} with
     * flag 1.
     */
    private Object call(String api, String method, Object... args) {
        return exchange(api, method, ARGS, args);
    }

    private Boolean lock(boolean set, int type, int id) {
        Operator op = currentOperator;
        // The client's clock supplies the lock time.
        Long now = Long.valueOf(System.currentTimeMillis());
        // Setting sends a fresh LockResult and FALSE after the time; releasing sends only the
        // lock, operator id, session id and time.
        Object result = set
                ? call("Lock", "setLock", new Lock(type, id, true), op.getId(), op.getSessionId(), now, new LockResult(),
                        Boolean.FALSE)
                : call("Lock", "releaseLock", new Lock(type, id, false), op.getId(), op.getSessionId(), now);
        // Only the reply "OK" counts as success; any other reply, null included, gives false.
        return Boolean.valueOf("OK".equals(result));
    }

    /** Globale Einstellung des Service-Centers; die Einstellungen werden einmal geladen. */
    private synchronized String globalString(String key, String defaultValue) {
        // Synchronized, so concurrent first uses load the settings only once.
        if (serviceCenter == null) {
            serviceCenter = (ServiceCenter) call("ServiceCenter", "load");
        }
        ServiceCenterAttribute attribute = serviceCenter.getAttributesContainer().get(key);
        // A missing attribute, or one with a null value, yields the default; with no "dateformat"
        // entry, for example, the date format is dd.MM.yyyy HH:mm.
        return attribute == null || attribute.getValue() == null ? defaultValue : attribute.getValue();
    }

    /** Proxy ueber eine IC-Schnittstelle: "ICQuestion" -> Server-API "Question". */
    @SuppressWarnings("unchecked")
    private synchronized <T> T api(final Class<T> type) {
        Object proxy = proxies.get(type);
        if (proxy == null) {
            // Drops the first two characters of the interface name, so every IC interface needs
            // that two-letter prefix to reach the right server API.
            final String api = type.getSimpleName().substring(2);
            proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
                public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                    // Methods of Object, such as toString and hashCode, are answered by this
                    // client object and never go to the server.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(MediatrixClientAPI.this, args);
                    }
                    // A method with no arguments arrives with null args; the empty array keeps the
                    // map key ending in /0.
                    Object[] a = args == null ? new Object[0] : args;
                    Object result = map(api, method.getName(), a);
                    if (result == UNMAPPED) {
                        result = call(api, method.getName(), a);
                    }
                    // A null result for a primitive return type would fail when the proxy unboxes
                    // it, so this throws a clearer error instead; void methods may still return
                    // null.
                    if (result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
                        throw new IllegalStateException("No answer to " + api + "." + method.getName());
                    }
                    return result;
                }
            });
            // Cached, so the getters hand out one proxy per interface for the life of this object.
            proxies.put(type, proxy);
        }
        return (T) proxy;
    }

    // ---------------------------------------------------------------- IClientAPI

    public ICConnection getConnectionAPI() {
        // Connection and operator calls are served by this object directly, so they never pass
        // through map().
        return this;
    }

    public ICOperator getOperatorAPI() {
        return this;
    }

    public ICProject getProjectAPI() {
        // Each getter returns the cached proxy for its IC interface, so repeated calls give the
        // same instance.
        return api(ICProject.class);
    }

    public ICSubproject getSubprojectAPI() {
        return api(ICSubproject.class);
    }

    public ICQuestion getQuestionAPI() {
        return api(ICQuestion.class);
    }

    public ICCase getCaseAPI() {
        return api(ICCase.class);
    }

    public ICCustomer getCustomerAPI() {
        return api(ICCustomer.class);
    }

    public ICTextObject getTextObjectAPI() {
        return api(ICTextObject.class);
    }

    public ICDocument getDocumentAPI() {
        return api(ICDocument.class);
    }

    public ICRule getRuleAPI() {
        return api(ICRule.class);
    }

    public ICServiceCenter getServiceCenterAPI() {
        return api(ICServiceCenter.class);
    }

    public ICContexProcess getContexProcessAPI() {
        return api(ICContexProcess.class);
    }

    public ICContex getContexAPI() {
        return api(ICContex.class);
    }

    public ICAnswer getAnswerAPI() {
        return api(ICAnswer.class);
    }

    public ICAttachment getAttachmentAPI() {
        return api(ICAttachment.class);
    }

    public ICAddress getAddressAPI() {
        return api(ICAddress.class);
    }

    public ICCall getCallAPI() {
        return api(ICCall.class);
    }

    public ICCampaign getCampaignAPI() {
        return api(ICCampaign.class);
    }

    public ICCategory getCategoryAPI() {
        return api(ICCategory.class);
    }

    public ICFolder getFolderAPI() {
        return api(ICFolder.class);
    }

    public ICKeyword getKeywordAPI() {
        return api(ICKeyword.class);
    }

    public ICBuzzword getBuzzwordAPI() {
        return api(ICBuzzword.class);
    }
}
