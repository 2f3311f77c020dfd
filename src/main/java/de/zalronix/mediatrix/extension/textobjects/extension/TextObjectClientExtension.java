/*
 * Client extension registered under the "tox" prefix that links text-object handling to business
 * rules, server calls and the permission tree. Each static hook loads the active rule for the text
 * object's project, keyed by the long name of IClientTextObject, and invokes the method of the
 * same name on it. Pre hooks can veto the step, while post hooks only notify. The server helpers
 * each send one tox_ command through the connection API and cast the reply. getBRules announces
 * IClientTextObject as the rule type, and the permission methods build fresh node trees from the
 * TextModule bundle on every call.
 */
package de.zalronix.mediatrix.extension.textobjects.extension;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.businessrules.client.IClientTextObject;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.client.dialog.objects.profile.PermissionNameNode;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;
import de.zalronix.mediatrix.modules.businessrules.MXClientExtension;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleInvoker;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

@MXClientExtension(prefix = "tox")
public class TextObjectClientExtension extends DefaultMediatrixClientExtension {

    /**
     * Set by the first register call; later calls return at once.
     */
    private boolean registered;

    /**
     * Returns false only when the rule returns a HashMap whose "action" value equals the string
     * "false", e.g. {action=false} blocks the store while {action=true} or a missing key lets it
     * go on. A project with no active rule, and any Throwable from loading or invoking, also
     * answer true after logging.
     */
    public static boolean preStoreTextObject(ITextObject itObj) {
        int projektid = itObj.getProjectId();
        try {
            Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projektid, RuleHelper.getLongName(IClientTextObject.class));
            if (rule == null) {
                Log.message("TO> Rule NOT loaded for projektid: " + projektid);
                return true;
            }
            Log.message("TO> Rule " + rule.getClass().getName() + " loaded for projekt: " + projektid);
            Object result = RuleInvoker.invokeExtensionRule(rule, "preStoreTextObject", new Object[]{itObj});
            // A null result throws here, and the catch below turns that into true.
            Log.message("Result: " + result.getClass().getName());
            if (result instanceof HashMap) {
                if ("false".equals(((Map)result).get("action"))) {
                    Log.message(((Map)result).get("action").toString());
                    return false;
                }
            }

        } catch (Throwable ex) {
            Log.message("TextModuleExtension: preStoreTextObject");
            Log.exceptionThrowable(ex);
        }
        return true;
    }

    /**
     * Runs the rule's postStoreTextObject after a store; the rule's return value is ignored and
     * failures are only logged.
     */
    public static void postStoreTextObject(ITextObject itObj) {

        int projektid = itObj.getProjectId();
        try {
            Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projektid, RuleHelper.getLongName(IClientTextObject.class));
            if (rule != null) {
                RuleInvoker.invokeExtensionRule(rule, "postStoreTextObject", new Object[]{itObj});
            }
        } catch (Throwable ex) {
            Log.message("TextModuleExtension: postStoreTextObject");
            Log.exceptionThrowable(ex);
        }

    }

    /**
     * Same veto rule as preStoreTextObject, but the result is cast to Map without a type check, so
     * a reply that is not a Map throws ClassCastException, is logged and yields true.
     */
    public static boolean preApproveTextObject(ITextObject itObj) {
        int projektid = itObj.getProjectId();
        try {
            Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projektid, RuleHelper.getLongName(IClientTextObject.class));
            if (rule == null) {
                return true;
            }
            Object result = RuleInvoker.invokeExtensionRule(rule, "preApproveTextObject", new Object[]{itObj});
            if ("false".equals(((Map)result).get("action"))) {
                return false;
            }
            return true;
        } catch (Throwable ex) {
            Log.message("TextModuleExtension: preApproveTextObject");
            Log.exceptionThrowable(ex);
        }
        return true;
    }

    /**
     * Notifies the rule after approval; when the project has no active rule nothing is invoked.
     */
    public static void postApproveTextObject(ITextObject itObj) {
        int projektid = itObj.getProjectId();
        try {
            Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projektid, RuleHelper.getLongName(IClientTextObject.class));
            if (rule != null) {
                RuleInvoker.invokeExtensionRule(rule, "postApproveTextObject", new Object[]{itObj});
            }
        } catch (Throwable ex) {
            Log.message("TextModuleExtension: postApproveTextObject");
            Log.exceptionThrowable(ex);
        }

    }


    @Override
    public void register() {
        if (registered) {
            return;
        }
        registered = true;
    }

    /**
     * Passes selfSelected to the rule's enableToText as a Boolean. A Boolean reply decides the
     * answer, while no rule, a null or non-Boolean reply, or any Throwable answers true.
     */
    public static boolean enableToText(ITextObject itObj, boolean selfSelected) {

        int projektid = itObj.getProjectId();

        try {
            Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projektid, RuleHelper.getLongName(IClientTextObject.class));
            if (rule == null) {
                return true;
            }
            Object result = RuleInvoker.invokeExtensionRule(rule, "enableToText", new Object[]{itObj, new Boolean(selfSelected)});
            if (!(result instanceof Boolean)) {
                return true;
            }
            return (Boolean)result;
        } catch (Throwable ex) {
            Log.message("TextModuleExtension: enableToText");
            Log.exceptionThrowable(ex);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public static List<ITextObject> loadIS() {
        // Sends the tox_loadIS command with an empty string payload; the cast is unchecked, so
        // elements of another type fail only when an element is used.
        return (List<ITextObject>)API.getClientAPI().getConnectionAPI().exchange("tox_loadIS",
            "tox_loadIS", 0, "");
    }

    public static ITextObject storeIntegration(ITextObject itObj) {
        // Sends the object with tox_storeIntegration and returns the object from the reply; the
        // helpers below follow the same pattern of command name twice, 0, then the payload.
        return (ITextObject)API.getClientAPI().getConnectionAPI()
        .exchange("tox_storeIntegration", "tox_storeIntegration", 0, itObj);
    }

    public static ITextObject loadISText(ITextObject itObj) {
        return (ITextObject)API.getClientAPI().getConnectionAPI()
        .exchange("tox_loadISText", "tox_loadISText", 0, itObj);
    }

    public static ITextObject loadObjectPers(ITextObject dat) {
        return (ITextObject)API.getClientAPI().getConnectionAPI()
        .exchange("tox_loadObjectPers", "tox_loadObjectPers", 0, dat);
    }

    public static ITextObject storeObjectPers(ITextObject dat) {
        return (ITextObject)API.getClientAPI().getConnectionAPI()
        .exchange("tox_storeObjectPers", "tox_storeObjectPers", 0, dat);
    }

    public static void removeIS(ITextObject dat) {
        // The command name tox_removeIntegration differs from the method name, and the reply is
        // discarded.
        API.getClientAPI().getConnectionAPI().exchange("tox_removeIntegration", "tox_removeIntegration", 0, dat);
    }

    public static void storeCategorie(ITextObject dat, int status) {
        // Sends dat with tox_storeCategorie and discards the reply.
        API.getClientAPI().getConnectionAPI().exchange("tox_storeCategorie", "tox_storeCategorie", 0, dat);
    }

    @Override
    public List<Class<?>> getBRules() {
        ArrayList<Class<?>> ruleClassList = new ArrayList<Class<?>>();
        // This is the same rule type every hook above uses as the key when loading the active
        // rule.
        ruleClassList.add(IClientTextObject.class);
        return ruleClassList;
    }

    /*
     * Neu hinzu kommende Rechte für das Modul
     */

    @Override
    public List<PermissionNameNode> getGlobalPermissionNames() {
        // Global permissions get the module root node with the integration group added as an extra
        // child.
        List<PermissionNameNode> list = new ArrayList<PermissionNameNode>();
        PermissionNameNode node = getPermRootNode();
        PermissionNameNode extendedNode = getExtendedNode();
        node.addChild(extendedNode);
        list.add(node);
        return list;
    }

    @Override
    public List<PermissionNameNode> getProjectPermissionNames() {
        // Project permissions get a fresh root node without the integration group, so the text_is
        // rights appear only at global level.
        List<PermissionNameNode> list = new ArrayList<PermissionNameNode>();
        PermissionNameNode node = getPermRootNode();
        list.add(node);
        return list;
    }

    @Override
    public List<PermissionNameNode> getSubprojectPermissionNames() {
        // Returns null rather than an empty list for subproject rights.
        return null;
    }

    /**
     * Integration group: each child pairs a fixed id, text_is, text_is_put, text_is_reset or
     * text_is_freigeben, with a label from the bundle.
     */
    private PermissionNameNode getExtendedNode() {
        final ResourceBundle bundle = MediatrixClientBundle.getBundle(
            "de/zalronix/mediatrix/modules/textobjects/extensions/TextModule", ERPSUtil.myClassLoader);

        PermissionNameNode extendedNode = new PermissionNameNode();
        extendedNode.setName(bundle.getString("Integrationsumgebung"));

        extendedNode.addChild(new PermissionNameNode("text_is", bundle.getString("Integration.Aktive")));
        extendedNode.addChild(new PermissionNameNode("text_is_put", bundle.getString("Integration.Eintragen")));
        extendedNode.addChild(new PermissionNameNode("text_is_reset", bundle.getString("Integration.Reset")));
        extendedNode.addChild(new PermissionNameNode("text_is_freigeben", bundle.getString("Integration.Freigeben")));

        return extendedNode;
    }

    /**
     * Builds a new root node holding the four basic rights and the three groups on every call, so
     * the global and project trees never share node objects.
     */
    private PermissionNameNode getPermRootNode() {
        final ResourceBundle bundle = MediatrixClientBundle.getBundle(
            "de/zalronix/mediatrix/modules/textobjects/extensions/TextModule", ERPSUtil.myClassLoader);
        PermissionNameNode node = new PermissionNameNode();
        node.setName(bundle.getString("TextModule.Rechte"));
        node.addChildren(getPermChildrenList(bundle));
        List<PermissionNameNode> list = new ArrayList<PermissionNameNode>();
        list.add(node);
        return node;
    }

    /**
     * The order here becomes the order of children under the root: create, delete, modify and
     * view, then the e-mail, self-service and category groups. The groups reuse the Delete and
     * Modify labels, so only their ids, such as text_em_loeschen versus text_ss_loeschen, tell
     * them apart.
     */
    private List<PermissionNameNode> getPermChildrenList(final ResourceBundle bundle) {
        List<PermissionNameNode> list = new ArrayList<PermissionNameNode>();

        list.add(new PermissionNameNode("text_anlegen", bundle.getString("TextModule.Create")));
        list.add(new PermissionNameNode("text_loeschen", bundle.getString("TextModule.Delete")));
        list.add(new PermissionNameNode("text_bearbeiten", bundle.getString("TextModule.Modify")));
        list.add(new PermissionNameNode("text_ansehen", bundle.getString("TextModule.View")));

        /*
         * Berechtigungen, die sich auf die E-Mail-Textbibliothek beziehen
         */
        PermissionNameNode mailNode = new PermissionNameNode();
        mailNode.setName(bundle.getString("TextModule.EMail"));
        mailNode.addChild(new PermissionNameNode("text_em_loeschen", bundle.getString("TextModule.Delete")));
        mailNode.addChild(new PermissionNameNode("text_em_bearbeiten", bundle.getString("TextModule.Modify")));
        mailNode.addChild(new PermissionNameNode("text_em_freigaben", bundle.getString("TextModule.Freigeben")));
        list.add(mailNode);
        /*
         * Berechtigungen, die sich auf die Selfservice-Textbibliothek beziehen
         */
        PermissionNameNode selfServNode = new PermissionNameNode();
        selfServNode.setName(bundle.getString("TextModule.SelfService"));
        selfServNode.addChild(new PermissionNameNode("text_ss_loeschen", bundle.getString("TextModule.Delete")));
        selfServNode.addChild(new PermissionNameNode("text_ss_bearbeiten", bundle.getString("TextModule.Modify")));
        selfServNode.addChild(new PermissionNameNode("text_ss_freigeben", bundle.getString("TextModule.Freigeben")));
        list.add(selfServNode);

        /*
         * Berechtigungen, die sich auf das Arbeiten mit Kategorien beziehen
         */
        PermissionNameNode katNode = new PermissionNameNode();
        katNode.setName(bundle.getString("Kategorie"));
        katNode.addChild(new PermissionNameNode("text_kat_anlegen", bundle.getString("Kategorie.Create")));
        katNode.addChild(new PermissionNameNode("text_kat_loeschen", bundle.getString("Kategorie.Delete")));
        katNode.addChild(new PermissionNameNode("text_kat_bearbeiten", bundle.getString("Kategorie.Modify")));
        katNode.addChild(new PermissionNameNode("text_kat_erweitert", bundle.getString("Kategorie.Erweitert")));
        list.add(katNode);

        return list;
    }

    @Override
    public List<PermissionNameNode> getServiceCenterPermissionNames() {
        // Returns null rather than an empty list for service center rights.
        return null;
    }
}
