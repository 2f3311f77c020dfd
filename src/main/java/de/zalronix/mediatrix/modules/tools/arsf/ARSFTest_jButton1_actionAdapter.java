/*
 * Forwards Exit button clicks to ARSFTest.jButton1_actionPerformed, which ends the process.
 */
package de.zalronix.mediatrix.modules.tools.arsf;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ARSFTest_jButton1_actionAdapter implements ActionListener
{
	ARSFTest	adaptee;

	ARSFTest_jButton1_actionAdapter(ARSFTest adaptee)
	{
		this.adaptee	= adaptee;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		adaptee.jButton1_actionPerformed(e);
	}
}
