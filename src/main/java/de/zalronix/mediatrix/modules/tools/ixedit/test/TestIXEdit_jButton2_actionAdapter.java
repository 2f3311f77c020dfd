package de.zalronix.mediatrix.modules.tools.ixedit.test;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the second test button's action events to TestIXEdit.jButton2_actionPerformed, which
 * terminates the JVM with status 1.
 */
class TestIXEdit_jButton2_actionAdapter implements ActionListener {
	TestIXEdit adaptee;

	TestIXEdit_jButton2_actionAdapter(TestIXEdit adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jButton2_actionPerformed(e);
	}
}
