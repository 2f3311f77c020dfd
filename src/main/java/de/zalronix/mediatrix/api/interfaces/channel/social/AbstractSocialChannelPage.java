package de.zalronix.mediatrix.api.interfaces.channel.social;

import de.zalronix.mediatrix.data.Subproject;

import javax.swing.JPanel;

/** The tab of a social channel in the subproject settings: its accounts for one subproject. */
public abstract class AbstractSocialChannelPage extends JPanel {

    private static final long serialVersionUID = 1L;

    public abstract void init(Subproject subproject) throws Exception;

    public abstract void datatransfer(Subproject subproject) throws Exception;

    public abstract void enableElements();

    public abstract void disableElements();

    public abstract String getTabName();
}
