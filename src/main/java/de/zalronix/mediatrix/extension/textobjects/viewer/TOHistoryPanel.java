/*
 * Shows the version history of one text object and compares the current text with a chosen past
 * version. A table of history entries sits above a tabbed area. Each tab is split: the current
 * object's data on the left, the selected history entry's data on the right. The constructor loads
 * the history through the parent's persistence, builds the panes and fills the left side. A table
 * click fills the right side, and reload refreshes the left side. Both embedded-image methods feed
 * one shared EmbeddedImageManager, which rewrites image references in the long text before it is
 * displayed.
 */
package de.zalronix.mediatrix.extension.textobjects.viewer;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.ManualFactory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextDocument;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextHistory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.data.Document;
import de.zalronix.mediatrix.extension.textobjects.RestoreTextAction;
import de.zalronix.mediatrix.extension.textobjects.interfaces.ITOInternalPanel;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.ERPSUtil;
import de.zalronix.mediatrix.util.EmbeddedImageManager;
import de.zalronix.utils.HTMLDetection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;

public class TOHistoryPanel extends JPanel
		implements
			ITOInternalPanel {

	/**
	 * Each horizontal split pane holds the current data on its left and the selected history entry
	 * on its right; secondPane stacks the table above the tabs.
	 */
	public JSplitPane htmlPane = new JSplitPane();
	public JSplitPane plainPane = new JSplitPane();
	public JSplitPane secondPane = new JSplitPane();
	public JSplitPane attachmentPane = new JSplitPane();

	private final JTable table;

	private final ITextObject itObj;

	/**
	 * tf, sstf, jta and sjta show the selected history entry; the current_ fields below show the
	 * live object.
	 */
	private final JTextField tf = new JTextField();
	private final JTextField sstf = new JTextField();

	private final JEditorPane jta = new JEditorPane();
	private final JEditorPane sjta = new JEditorPane();

	private final JTextField current_tf = new JTextField();
	private final JTextField current_sstf = new JTextField();

	private final JEditorPane current_jta = new JEditorPane();
	private final JEditorPane current_sjta = new JEditorPane();

	/**
	 * The Left labels keep their fixed bundle text, while the Right labels get the version number
	 * appended on each table click.
	 */
	private final JLabel plainVersionLeft;
	private final JLabel htmlVersionLeft;
	private final JLabel plainVersionRight;
	private final JLabel htmlVersionRight;
	private final JLabel attachmentVersionLeft;
	private final JLabel attachmentVersionRight;

	private final JScrollPane currentAttachmentScrollpane = new JScrollPane();
	private final DefaultListModel currentListModel = new DefaultListModel();
	private final JList currentAttachments = new JList(currentListModel);

	private final JScrollPane historyAttachmentScrollpane = new JScrollPane();
	private final DefaultListModel historyListModel = new DefaultListModel();
	private final JList historyAttachments = new JList(historyListModel);

	private final ResourceBundle bundle = MediatrixClientBundle.getBundle(
			"de/zalronix/mediatrix/modules/textobjects/viewer/Viewer",
			ERPSUtil.myClassLoader);

	/**
	 * Shared by both parseHtmlTextForEmbeddedImages overloads, so each call adds its image tags
	 * and buffers to state that earlier calls already filled.
	 */
	private final EmbeddedImageManager mngr = new EmbeddedImageManager();

	private final SelfServicePanel parent;

	private final JTabbedPane upanel;
	final JScrollPane scrollPane = new JScrollPane();

	public TOHistoryPanel(final ITextObject itObj, SelfServicePanel parent) {
		this.itObj = itObj;
		this.parent = parent;

		setLayout(new BorderLayout());

		tf.setEditable(false);
		sstf.setEditable(false);
		jta.setEditable(false);

		sjta.setEditable(false);

		current_tf.setEditable(false);
		current_sstf.setEditable(false);
		current_jta.setEditable(false);
		current_sjta.setEditable(false);

		table = new JTable();
		// Row height is set to the default font's point size.
		table.setRowHeight(UIManager.getFont("defaultFont").getSize());
		// The history is loaded once here and loaded again in reload when the same object is
		// passed in.
		table.setModel(new HistoryTableModel(parent.getPersistence()
				.loadHistory(itObj)));
		table.setDefaultRenderer(Object.class, new HistoryTableRenderer());
		table.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent e) {
				// Popup-trigger checks run on both press and release, because Swing platforms
				// differ in which of the two events reports the trigger.
				if (e.isPopupTrigger()) {
					final HistoryTableModel tm = (HistoryTableModel) table
							.getModel();

					int row = table.rowAtPoint(e.getPoint());

					showPopup(tm.getDataAt(row), e);
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					final HistoryTableModel tm = (HistoryTableModel) table
							.getModel();

					int row = table.rowAtPoint(e.getPoint());

					showPopup(tm.getDataAt(row), e);
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e != null) {

					final HistoryTableModel tm = (HistoryTableModel) table
							.getModel();

					// Uses the selected row rather than the click point; a null entry (e.g.
					// nothing selected) leaves the right side unchanged.
					ITextHistory itextHistory = tm.getDataAt(table
							.getSelectedRow());

					if (itextHistory == null) {
						return;
					}

					plainVersionRight.setText(bundle.getString("HistoryPanel.MX1")+" "
							+ itextHistory.getVersion());
					// The attachment tab's label mirrors the plain tab's version text.
					attachmentVersionRight.setText(plainVersionRight.getText());

					sstf.setText(itextHistory.getSelfServiceShortTerm());
						sjta.setText(itextHistory.getSelfServiceLongTerm());

					htmlVersionRight.setText(bundle.getString("HistoryPanel.MX1")+" "
							+ itextHistory.getVersion());

					// Must run before the image parsing below: it loads and stores the entry's
					// documents when they are null, and the parser iterates over that list.
					addHistoryAttachments(itextHistory);

					// Subject bleibt istets Plain Text

					tf.setText(itextHistory.getTitle());

					String text = parseHtmlTextForEmbeddedImages(itextHistory);

					jta.setText(text);

					if (e.isPopupTrigger()) {
						final HistoryTableModel htm = (HistoryTableModel) table
								.getModel();

						int row = table.rowAtPoint(e.getPoint());

						showPopup(htm.getDataAt(row), e);
					}
				}
			}
		});
		scrollPane.setViewportView(table);
		scrollPane.getViewport().setBackground(Color.WHITE);

		htmlPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		htmlPane.setDividerLocation(300);

		plainPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		plainPane.setDividerLocation(300);

		attachmentPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		attachmentPane.setDividerLocation(300);

		secondPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		secondPane.setDividerLocation(150);

		new JScrollPane();
		new JScrollPane();
		JScrollPane sp = new JScrollPane();

		jta.setText("");

		// The editor kit is chosen once, from the current object's long text, and applies to both
		// the history and current viewers; later history entries are shown in the same mode.
		if (HTMLDetection.isHTML(itObj.getLongDescription())) {
			jta.setEditorKit(new HTMLEditorKit());
			jta.setContentType("text/html");

			current_jta.setEditorKit(new HTMLEditorKit());
			current_jta.setContentType("text/html");
		}

		sp.setViewportView(jta);
		JScrollPane c_sp = new JScrollPane();

		c_sp.setViewportView(current_jta);

		JScrollPane ssp = new JScrollPane();

		sjta.setText("");

			// Same decision for the self-service viewers, based on the current self-service long
			// text.
			if (HTMLDetection.isHTML(itObj.getSelfServiceLongDescription())) {
				sjta.setEditorKit(new HTMLEditorKit());
				sjta.setContentType("text/html");

				current_sjta.setEditorKit(new HTMLEditorKit());
				current_sjta.setContentType("text/html");
			}

		ssp.setViewportView(sjta);
		JScrollPane c_ssp = new JScrollPane();
		// Copies sjta's type so both self-service viewers render alike even when the text is not
		// HTML.
		current_sjta.setContentType(sjta.getContentType());

		c_ssp.setViewportView(current_sjta);

		plainVersionLeft = new JLabel(bundle.getString("HistoryPanel.MX2"));
		htmlVersionLeft = new JLabel(bundle.getString("HistoryPanel.MX2"));
		plainVersionRight = new JLabel(bundle.getString("HistoryPanel.MX1"));
		htmlVersionRight = new JLabel(bundle.getString("HistoryPanel.MX1"));
		attachmentVersionLeft = new JLabel(bundle.getString("HistoryPanel.MX2"));
		attachmentVersionRight = new JLabel(bundle.getString("HistoryPanel.MX1"));

		JPanel p1 = new JPanel(new BorderLayout());
		p1.add(tf, BorderLayout.NORTH);
		p1.add(sp, BorderLayout.CENTER);
		p1.add(plainVersionRight, BorderLayout.SOUTH);

		JPanel p2 = new JPanel(new BorderLayout());
		p2.add(sstf, BorderLayout.NORTH);
		p2.add(ssp, BorderLayout.CENTER);
		p2.add(htmlVersionRight, BorderLayout.SOUTH);

		JPanel c_p1 = new JPanel(new BorderLayout());
		c_p1.add(current_tf, BorderLayout.NORTH);
		c_p1.add(c_sp, BorderLayout.CENTER);
		c_p1.add(plainVersionLeft, BorderLayout.SOUTH);

		JPanel c_p2 = new JPanel(new BorderLayout());
		c_p2.add(current_sstf, BorderLayout.NORTH);
		c_p2.add(c_ssp, BorderLayout.CENTER);
		c_p2.add(htmlVersionLeft, BorderLayout.SOUTH);
		
		JPanel docPanel1 = new JPanel(new BorderLayout());
		docPanel1.add(currentAttachmentScrollpane, BorderLayout.CENTER);
		docPanel1.add(attachmentVersionLeft, BorderLayout.SOUTH);
		
		JPanel docPanel2 = new JPanel(new BorderLayout());
		docPanel2.add(historyAttachmentScrollpane, BorderLayout.CENTER);
		docPanel2.add(attachmentVersionRight, BorderLayout.SOUTH);

		// History panels go on the right, current panels on the left, matching the label texts.
		plainPane.setRightComponent(p1);
		htmlPane.setRightComponent(p2);
		
		plainPane.setLeftComponent(c_p1);
		htmlPane.setLeftComponent(c_p2);
		
		currentAttachmentScrollpane.setViewportView(currentAttachments);
		historyAttachmentScrollpane.setViewportView(historyAttachments);
	
		attachmentPane.setLeftComponent(docPanel1);
		attachmentPane.setRightComponent(docPanel2);
	
		upanel = new JTabbedPane();
		upanel.add(htmlPane, bundle.getString("Client.TITEL"));

		upanel.add(plainPane, bundle.getString("HistoryPanel.MX3"));
		
		upanel.add(attachmentPane, bundle.getString("HistoryPanel.MX12"));
		
		secondPane.setLeftComponent(scrollPane);
		secondPane.setRightComponent(upanel);
		

		add(secondPane, BorderLayout.CENTER);

		// Fills the current attachment list; the history list stays empty until a row is clicked.
		addDocumentsToList(itObj);

		current_tf.setText(itObj.getShortDescription());
		current_sstf.setText(itObj.getSelfServiceShortDescription());

		// Only the long text goes through the image rewrite; the self-service long text is set as
		// is.
		current_jta.setText(parseHtmlTextForEmbeddedImages(itObj));
		current_sjta.setText(itObj.getSelfServiceLongDescription());

		initNames();

	}

	/**
	 * Gives components fixed names and hands the tab pane to the manual; a few names are set twice
	 * with the same value, and some components share one name.
	 */
	private void initNames() {
		setName("textobjecthistory");
		scrollPane.setName("textobject_historytable");
		table.setName("textobject_historytable");
		upanel.setName("textobjecthistorytab");
		htmlPane.setName("textobjecthistory_selfservice");
		plainPane.setName("textobjecthistoryemail");
		
		attachmentPane.setName("textobjecthistoryattachment");

		sstf.setName("textobjecthistoryselfservice_subject");
		sjta.setName("textobjecthistoryselfservice_viewer");

		current_sstf.setName("textobjecthistoryselfservice_currentsubject");
		current_sjta.setName("textobjecthistoryselfservice_currentviewer");

		tf.setName("textobjecthistory_subject");
		jta.setName("textobjecthistory_viewer");
		tf.setName("textobjecthistory_subject");

		current_tf.setName("textobjecthistory_currentsubject");
		current_jta.setName("textobjecthistory_currentviewer");

		current_tf.setName("textobjecthistory_currentsubject");
		
		currentAttachmentScrollpane.setName("textobjecthistory_currentattachment");
		
		currentAttachments.setName("textobjecthistory_currentattachment");
		
		historyAttachments.setName("textobjecthistory_attachment");
		historyAttachmentScrollpane.setName("textobjecthistory_attachment");

		ManualFactory.getManual().initialize(upanel);
	}

	/**
	 * For a history entry: image tags of its long text are parsed first, so checkPathInImgSet can
	 * match document names against them and write the replacement name into sb. Each matching
	 * document whose buffer is null is loaded using the panel object's id. A renamed copy is then
	 * handed to the manager, which rewrites the text.
	 */
	private String parseHtmlTextForEmbeddedImages(ITextHistory itObj) {
		String text = itObj.getLongTerm();

		mngr.parseImgTags(text);

		List<ITextDocument> embeddeAtts = new ArrayList<ITextDocument>();

		// sanitze with img src only

		List<Document> documents = itObj.getDocuments();
		for (Document doc : documents) {

			StringBuilder sb = new StringBuilder();
			if (mngr.checkPathInImgSet(doc.getName(), sb)) {

				if (doc.getBuffer() == null) {
					API.getClientAPI()
							.getDocumentAPI()
							.loadDocument(doc, -30,
									this.itObj.getId());

				}

				// A copy is renamed so the original document keeps its own name.
				Document tempDoc = new Document();
				tempDoc.copy(doc);
				tempDoc.setName(sb.toString());

				embeddeAtts.add(tempDoc);
			}

		}

		mngr.addBuffer(embeddeAtts);

		text = mngr.checkEmbeddedFiles(text, false);

		return text;
	}

	/**
	 * Same steps for the live object; the cast requires each document to be a Document instance.
	 */
	private String parseHtmlTextForEmbeddedImages(ITextObject itObj) {
		String text = itObj.getLongDescription();

		mngr.parseImgTags(text);

		List<ITextDocument> embeddeAtts = new ArrayList<ITextDocument>();

		// sanitze with img src only

		List<ITextDocument> documents = itObj.getDocuments();
		for (ITextDocument doc : documents) {

			StringBuilder sb = new StringBuilder();
			if (mngr.checkPathInImgSet(doc.getName(), sb)) {

				if (doc.getBuffer() == null) {
					API.getClientAPI()
							.getDocumentAPI()
							.loadDocument(doc, -30,
									this.itObj.getId());

				}

				Document tempDoc = new Document();
				tempDoc.copy((Document) doc);
				tempDoc.setName(sb.toString());

				embeddeAtts.add(tempDoc);
			}

		}

		mngr.addBuffer(embeddeAtts);

		text = mngr.checkEmbeddedFiles(text, false);

		return text;
	}

	/**
	 * A null entry shows nothing; hasRecht returns true for every input, so the restore action is
	 * always added.
	 */
	protected void showPopup(final ITextHistory tb, MouseEvent e) {
		if(tb != null){
			JPopupMenu pop = new JPopupMenu();

			if (hasRecht(tb, "restory_from_history"))
				pop.add(new RestoreTextAction(tb));

			pop.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	private boolean hasRecht(ITextHistory tb, String string) {

		return true;
	}

	@Override
	public void match(ITextObject to) {
	}

	/**
	 * A null object is ignored; otherwise the current viewer is switched to HTML or plain text
	 * from the new long text before its text is set.
	 */
	@Override
	public void reload(ITextObject o) {

		if (o == null) {
			return;
		}
		
		if (HTMLDetection.isHTML(o.getLongDescription())) {

			current_jta.setEditorKit(new HTMLEditorKit());
			current_jta.setContentType("text/html");
		}else{
			current_jta.setContentType("text/plain");
		}

			if (HTMLDetection.isHTML(o.getLongDescription())) {

				current_jta.setEditorKit(new HTMLEditorKit());
				current_jta.setContentType("text/html");
			}
		
		current_tf.setText(o.getShortDescription());
		current_sstf.setText(o.getSelfServiceShortDescription());

		current_jta.setText(parseHtmlTextForEmbeddedImages(o));
		current_sjta.setText(o.getSelfServiceLongDescription());

		addDocumentsToList(o);
		

		// History is reloaded only when the passed object equals the one this panel was built for;
		// the left side is updated for any object.
		if (itObj.equals(o)) {
			table.setModel(new HistoryTableModel(parent.getPersistence()
					.loadHistory(itObj)));
		}
	}

	/**
	 * Clears first, so repeated reloads do not duplicate names.
	 */
	private void addDocumentsToList(ITextObject o) {
		currentListModel.clear();

		List<ITextDocument> oDocs = o.getDocuments();
		for (ITextDocument document : oDocs) {
			currentListModel.addElement(document.getName());
		}

	}

	@Override
	public void refresh() {
	}

	/**
	 * Returns true at the first history entry with a release value above zero, logging the object
	 * id; an empty table gives false.
	 */
	public boolean wasReleased() {
		final HistoryTableModel htm = (HistoryTableModel) table
				.getModel();

		for (int i = 0; i < htm.getRowCount(); i++) {
			if (htm.getDataAt(i).getRelease() > 0) {
				Log.debug(bundle.getString("HistoryPanel.M4") + " "
						+ itObj.getId() +  bundle.getString("HistoryPanel.MX5"));

				return true;
			}
		}
		return false;
	}
	
	/**
	 * The parameter shadows the field: the history entry supplies the version, and this.itObj
	 * supplies the object and project ids.
	 */
	private void addHistoryAttachments(ITextHistory itObj) {
		historyListModel.clear();
		
		List<Document> historyDocuments = itObj.getDocuments();
		// Attachments are fetched only when the entry has none and are stored back on it, so
		// clicking the same entry again does not fetch them a second time.
		if (historyDocuments == null) {
			List<Document> loadedHistoryDocuments = API.getClientAPI().getTextObjectAPI().loadHistoryAttachments(this.itObj.getId(), itObj.getVersion(), this.itObj.getProjectId());
			itObj.setDocuments(loadedHistoryDocuments);
			historyDocuments = itObj.getDocuments();
		}
		for (Document document : historyDocuments) {
			historyListModel.addElement(document.getName());
		}
	}
}
