package de.zalronix.mediatrix.extension.textobjects.viewer.dialog;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.extension.textobjects.interfaces.ITOInternalPanel;
import de.zalronix.mediatrix.extension.textobjects.viewer.SelfServicePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Klasse zur Anzeige von LOG-Inhalten in einem eigenen Tab.
 * 
 */
public class TOLogPanel extends JPanel implements ITOInternalPanel {

	private static final long serialVersionUID = -867333034605895804L;
	/**
	 * JPanel.
	 */
	private final JPanel jPanel1 = new JPanel();
	/**
	 * BorderLayout fuer das gesamte Panel.
	 */
	private final BorderLayout borderLayout1 = new BorderLayout();
	/**
	 * Layout von jPanel1.
	 */
	private final BorderLayout borderLayout2 = new BorderLayout();
	/**
	 * Scrollpane mit der TextArea fuer die LOG-Anzeige.
	 */
	private final JScrollPane jScrollPane1 = new JScrollPane();
	/**
	 * TextArea mit den LOG-Informationen.
	 */
	private final JTextArea jTextAreaLog = new JTextArea();

	/**
	 * Gewaehltes Textobjekt.<br>
	 */
	private ITextObject dat = null;

	private final SelfServicePanel parent;

	/**
	 * Konstruktor.
	 * 
	 * @param obj
	 *            das anzuzeigende Textobjekt.
	 */
	public TOLogPanel(ITextObject obj, SelfServicePanel parent) {
		dat = obj;
		this.parent = parent;
		jbInit();
		initNames();
	}

	/**
	 * Setzt die Namen der Komponenten.
	 */
	private void initNames() {
		setName("textobjectlog");
		jTextAreaLog.setName("textobject_logarea");
	}

	/**
	 * Fuegt die Komponenten zu dem Panel hinzu. <br>
	 * Bei einem gespeicherten Textobjekt wird dessen LOG in die TextArea
	 * eingefuegt.
	 */
	private void jbInit() {
		jTextAreaLog.setEditable(false);
		// The log is only loaded for a stored object; for a null or unsaved object the area stays
		// empty.
		if (dat != null && dat.isStored()) {
			jTextAreaLog.setText(parent.getPersistence().loadLOG(dat.getId()));
		}
		jScrollPane1.getViewport().add(jTextAreaLog, null);
		jPanel1.setLayout(borderLayout2);
		jPanel1.add(jScrollPane1, BorderLayout.CENTER);
		// Fixes the preferred width at 400 and keeps the height computed here, before jPanel1 is
		// added.
		setPreferredSize(new Dimension(400, (int) getPreferredSize()
				.getHeight()));
		setLayout(borderLayout1);
		add(jPanel1, BorderLayout.CENTER);
	}

	public void reload(ITextObject o) {
		if(o==null)
			return;
		
		// Reloads only when o equals the object given to the constructor, and always reads the log
		// by that object's ID; other objects are ignored.
		if (dat != null && dat.equals(o)) {
			jTextAreaLog.setText(parent.getPersistence().loadLOG(dat.getId()));
		}
	}

	public void refresh() {
	}

	public void match(ITextObject to) {
	}

}
