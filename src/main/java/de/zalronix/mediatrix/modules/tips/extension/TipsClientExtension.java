/*
 * Client-side half of the tips module. On registration it installs the database-backed loader for
 * the tip-of-the-day dialog. Its static helpers send each tips operation to the server through the
 * connection API, passing one payload object and casting the reply to the expected type. It also
 * adds one service-center permission for editing tips.
 */
package de.zalronix.mediatrix.modules.tips.extension;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.base.client.UserProfile;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConfigPage;
import de.zalronix.mediatrix.api.interfaces.IMTXTipLoader;
import de.zalronix.mediatrix.client.dialog.objects.profile.PermissionNameNode;
import de.zalronix.mediatrix.client.util.TipsOfTheDayFactory;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;
import de.zalronix.mediatrix.modules.businessrules.MXClientExtension;
import de.zalronix.mediatrix.modules.tips.DatabaseTipLoader;
import de.zalronix.mediatrix.modules.tips.data.Tip;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The extension defines the tips-related methods available in the client. All
 * method prefixes begin with 'tips_' - see also the TipsExtension on the server side.
 */
@MXClientExtension(prefix = "tips")
public class TipsClientExtension extends DefaultMediatrixClientExtension {

  @Override
  public void register() {
    // Outside a client, nothing is logged or installed.
    if (!API.isClient()) {
      return;
    }
    Log.message("Tips:> Client-Extension registered.");
    final IMTXTipLoader loader = new DatabaseTipLoader();
    TipsOfTheDayFactory.setTipsLoader(loader);
  }

  @Override
  public IConfigPage getServiceCenterConfigPage() {
    return null;
  }

  @SuppressWarnings("unchecked")
  public static Map<String, String> getActiveTips() {
    // Sends the user's Locale constraint, which the server compares against each tip's locale. The
    // reply maps tip names to tip content.
    return (Map<String, String>) API.getClientAPI().getConnectionAPI().exchange("tips_getActiveTips", "tips_getActiveTips", 0,
        UserProfile.getUserProfile().getConstraints("Locale"));
  }

  @SuppressWarnings("unchecked")
  public static List<Tip> getAllTips() {
    // The server-side getAllTips does not read the empty payload.
    return (List<Tip>) API.getClientAPI().getConnectionAPI().exchange("tips_getAllTips", "tips_getAllTips", 0, "");
  }

  @SuppressWarnings("unchecked")
  public static List<Tip> storeTips(List<Tip> newTips) {
    // The reply is the list the server processed, with ids now set on the new tips.
    return (List<Tip>) API.getClientAPI().getConnectionAPI().exchange("tips_storeTips", "tips_storeTips", 0, newTips);
  }

  public static void deleteTip(Tip tip) {
    API.getClientAPI().getConnectionAPI().exchange("tips_deleteTip", "tips_deleteTip", 0, tip);
  }

  public static Tip saveOrUpdateTip(Tip tip) {
    // A tip with id 0 is inserted and comes back with its new id. Any other tip is updated by id.
    return (Tip) API.getClientAPI().getConnectionAPI().exchange("tips_saveOrUpdateTip", "tips_saveOrUpdateTip", 0, tip);
  }

  public static Tip getTip(int tipId) {
    return (Tip) API.getClientAPI().getConnectionAPI().exchange("tips_getTip", "tips_getTip", 0, tipId);
  }

  @Override
  public String getName() {
    return "Extension-Tips";
  }

  @Override
  public List<Class<?>> getBRules() {
    return null;
  }

  public List<PermissionNameNode> getGlobalPermissionNames() {
    return null;
  }

  public List<PermissionNameNode> getProjectPermissionNames() {
    return null;
  }

  public List<PermissionNameNode> getSubprojectPermissionNames() {
    return null;
  }

  public List<PermissionNameNode> getServiceCenterPermissionNames() {
    ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/tips/Tips", ERPSUtil.myClassLoader);

    List<PermissionNameNode> list = new ArrayList<PermissionNameNode>();
    // tip_edit is the permission name, and its label comes from the tips bundle.
    list.add(new PermissionNameNode("tip_edit", bundle.getString("Tips.TX24")));
    return list;
  }

}
