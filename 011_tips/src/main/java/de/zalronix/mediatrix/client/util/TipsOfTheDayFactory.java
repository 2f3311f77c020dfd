package de.zalronix.mediatrix.client.util;

import de.zalronix.mediatrix.api.interfaces.IMTXTipLoader;

/** Holds the loader of the tips of the day (installed by an extension). */
public final class TipsOfTheDayFactory {

    private static IMTXTipLoader tipsLoader;

    private TipsOfTheDayFactory() {
    }

    public static synchronized void setTipsLoader(IMTXTipLoader loader) {
        tipsLoader = loader;
    }
}
