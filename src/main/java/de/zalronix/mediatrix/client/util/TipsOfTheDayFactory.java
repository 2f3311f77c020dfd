package de.zalronix.mediatrix.client.util;

import de.zalronix.mediatrix.api.interfaces.IMTXTipLoader;

import java.awt.Component;

import org.jdesktop.swingx.JXTipOfTheDay;
import org.jdesktop.swingx.tips.TipOfTheDayModel;

/** Holds the loader of the tips of the day (installed by an extension) and shows them. */
public final class TipsOfTheDayFactory {

    private static IMTXTipLoader tipsLoader;

    private TipsOfTheDayFactory() {
    }

    public static synchronized void setTipsLoader(IMTXTipLoader loader) {
        tipsLoader = loader;
    }

    /** Shows the tips of the day over the parent; without a loader or tips nothing is shown. */
    public static void showTipsOfTheDay(Component parent) {
        IMTXTipLoader loader;
        synchronized (TipsOfTheDayFactory.class) {
            loader = tipsLoader;
        }
        if (loader == null) {
            return;
        }
        TipOfTheDayModel model = loader.loadTips();
        if (model != null && model.getTipCount() > 0) {
            new JXTipOfTheDay(model).showDialog(parent);
        }
    }
}
