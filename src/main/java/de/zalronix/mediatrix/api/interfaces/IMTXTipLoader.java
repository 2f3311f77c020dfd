package de.zalronix.mediatrix.api.interfaces;

import org.jdesktop.swingx.tips.TipOfTheDayModel;

/** Loads the tips of the day. */
public interface IMTXTipLoader {

    TipOfTheDayModel loadTips();
}
