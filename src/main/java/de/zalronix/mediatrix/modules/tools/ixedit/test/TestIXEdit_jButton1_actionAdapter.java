package de.zalronix.mediatrix.modules.tools.ixedit.test;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the first test button's action events to TestIXEdit.jButton1_actionPerformed, which
 * logs the editor text and writes it back.
 */
class TestIXEdit_jButton1_actionAdapter implements ActionListener {
	TestIXEdit adaptee;

	TestIXEdit_jButton1_actionAdapter(TestIXEdit adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jButton1_actionPerformed(e);
	}
}
