/*
 * Builds the tip-of-the-day model from the active tips fetched from the server, turning each map
 * entry into one named tip; the client extension installs it as the tips loader.
 */
package de.zalronix.mediatrix.modules.tips;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.api.interfaces.IMTXTipLoader;
import de.zalronix.mediatrix.modules.tips.extension.TipsClientExtension;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.jdesktop.swingx.tips.DefaultTip;
import org.jdesktop.swingx.tips.DefaultTipOfTheDayModel;
import org.jdesktop.swingx.tips.TipOfTheDayModel;

/**
 * This loader reads all active tips from the Mediatrix server.
 */
public class DatabaseTipLoader implements IMTXTipLoader {

  private ResourceBundle bundle;

  public TipOfTheDayModel loadTips() {

    List<TipOfTheDayModel.Tip> tips = new ArrayList<TipOfTheDayModel.Tip>();
    // The bundle is reloaded on every call and only supplies the fallback text.
    bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/tips/Tips", ERPSUtil.myClassLoader);
    Map<String, String> mapTips = TipsClientExtension.getActiveTips();

    // If no tips are active, one tip named Dummy is added so the model is never empty.
    if (mapTips.size() == 0)
      mapTips.put("Dummy", bundle.getString("Tips.TX1"));

    Iterator<String> keys = mapTips.keySet().iterator();

    while (keys.hasNext()) {
      // A key such as Tip_7 becomes the tip name and its value the tip text, in the map's
      // iteration order.
      String name = keys.next();
      DefaultTip tip = new DefaultTip(name, mapTips.get(name));
      tips.add(tip);
    }
    return new DefaultTipOfTheDayModel(tips);

  }

}
