/*
 * Holds the menu action that switches manual help mode on and off, with its icon from the layout
 * and its label from the client properties.
 */
package de.zalronix.mediatrix.modules.tools.manual;

import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.factories.ClientPropertiesFactory;
import de.zalronix.mediatrix.api.factories.ManualFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public  class ManualAction
{

    public static class ManualHelpAction extends AbstractAction
    {
        public ManualHelpAction()
        {
            putValue(SMALL_ICON, LayoutFactory.getLayout().getIcon("MX_HELP_CURSOR_DROPMENUE"));
            putValue(NAME, ClientPropertiesFactory.getString("Manual.TX1"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Toggles the manual returned by ManualFactory, then reads its state back so the label
            // matches it: TX2 while active, TX1 while inactive.
            ManualFactory.getManual().setActive(!(ManualFactory.getManual().isActive()));
            boolean active = ManualFactory.getManual().isActive();
            if(active)
            {
                putValue(NAME, ClientPropertiesFactory.getString("Manual.TX2"));
            }
            else
            {
                putValue(NAME, ClientPropertiesFactory.getString("Manual.TX1"));
            }
        }

        /**
         * "Name" is the same key as Action.NAME, so this changes the same label the constructor
         * set.
         */
        public void setName(String name)
        {
            putValue("Name", name);
        }

    }



}
