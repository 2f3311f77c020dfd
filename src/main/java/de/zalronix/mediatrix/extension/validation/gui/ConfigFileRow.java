/*
 * Shows one config file as a Swing row: a type label, a file name label, and Load, View/Edit and
 * Delete buttons, placed left to right by an inner layout manager using column widths that all
 * rows share through static fields. The row listens to its own buttons and also to the OK and
 * Cancel buttons of the editor dialog it opens, telling them apart by source or action command.
 * Content comes from a loaded file or from the editor. When content is empty, the editor shows the
 * resource the validation context returns for this row's type and subproject id.
 */
package de.zalronix.mediatrix.extension.validation.gui;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.tools.view.WindowsTool;
import de.zalronix.validation.annotations.ValidationResource;
import de.zalronix.validation.editor.ValidationResourceEditor;
import de.zalronix.validation.support.DefaultValidationContext;
import de.zalronix.validation.support.ValidationContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

import org.springframework.core.io.Resource;

/**
 * A row of the editor in the Validation perspective. Contains 
 * - a Jlabel showing the filetype
 * - a Jlabel showing the file name of the config file 
 * - a Jbutton to load the file
 * - a Jbutton to open an editor which shows the file content
 * - a Jbutton to set the file name and the content of the file to the
 *   empty string and mark the row as deleted
 */
class ConfigFileRow extends JPanel implements ActionListener
{
	/**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = -1086084691143343671L;
	/**
	 * Chunk size, in chars for local file reads and in bytes for resource reads.
	 */
	private static final int BUFFER_BLOCK_SIZE = 1024;
	
	
	/**
	 * Gives the validation resource for this row's type (suffix filter and editor class) and loads
	 * stored data when content is empty; the no-arg constructor passes null here.
	 */
	private final ValidationContext resourceLoader;
	
	private final JLabel lbTypeName = new JLabel("");
	private final JLabel lbFileName = new JLabel("");
	private final JButton btBrowse = new JButton("Load");
	// shows "View" while the row is read-only and "Edit" once editing is enabled
	private final JButton btShowContent = new JButton("View");
	private final JButton btDelete = new JButton("Delete");
	
	/**
	 * Kept from the View/Edit click until the EDIT_OK or EDIT_CANCEL event, so those handlers can
	 * read the edited data and dispose the dialog.
	 */
	private JDialog editorDialog;
	private ValidationResourceEditor resourceEditor;
	
	/**
	 * Shared by all rows so the type and file name columns line up; they stay zero wide until the
	 * static setters are called.
	 */
	private static int labelWidth = 0;
	private static int fileNameLabelWidth = 0;
	
	private String type;
	
	private String fileName;
	
	/**
	 * Text of the config file; null or empty makes getData fall back to the context resource.
	 */
	private String content;
	
	// whether the editor dialog allows changing the content
	private boolean editEnabled;
	
	// the config file is to delete, if it is set to deleted = true
	private boolean deleted = false;
	
	/**
	 * Subproject id, passed to the context before it is asked for the stored resource.
	 */
	int objectId = 0;
	
	/**
	 * Places the five children at fixed x offsets in one row: the two labels at the static widths,
	 * then each button at its preferred width, all at the row height.
	 */
	private class ConfigRowLayouter implements LayoutManager
	{
		@Override
		public void addLayoutComponent(String name, Component comp)
		{
			// empty
		}

		@Override
		public void removeLayoutComponent(Component comp)
		{
			// empty
		}

		@Override
		public Dimension preferredLayoutSize(Container parent)
		{
			if (parent instanceof ConfigFileRow) {
				int width = 0;
				int height = 0;
				ConfigFileRow cfr = (ConfigFileRow) parent;
				Dimension preferredSize = cfr.lbTypeName.getPreferredSize();
				width += labelWidth;
				// Height is the tallest of the type label and the three buttons; the file name
				// label counts only by the shared width. For example, widths 120 and 200 with
				// buttons of 80, 70 and 90 give a row 560 wide.
				height =Math.max(height, preferredSize.height);
				width += getFileNameLabelWidth();
				height =Math.max(height, preferredSize.height);
				preferredSize = cfr.btBrowse.getPreferredSize();
				width += preferredSize.width;
				height = Math.max(height, preferredSize.height);
				preferredSize = cfr.btShowContent.getPreferredSize();
				width += preferredSize.width;
				height = Math.max(height, preferredSize.height);
				preferredSize = cfr.btDelete.getPreferredSize();
				width += preferredSize.width;
				height = Math.max(height, preferredSize.height);
				return new Dimension(width, height);
			}
			return new Dimension();
		}

		@Override
		public Dimension minimumLayoutSize(Container parent)
		{
			return preferredLayoutSize(parent);
		}

		@Override
		public void layoutContainer(Container parent)
		{
			synchronized (parent.getTreeLock()) {
				if (parent instanceof ConfigFileRow) {
					// This is the enclosing row's preferred size, so every child gets the row
					// height computed above.
					Dimension d = getPreferredSize();
					ConfigFileRow cfr = (ConfigFileRow) parent;
					cfr.lbTypeName.setBounds(0, 0, labelWidth, d.height);
					int l = labelWidth;
					int w = fileNameLabelWidth;
					cfr.lbFileName.setBounds(l, 0, w, d.height);
					l += w;
					w = cfr.btBrowse.getPreferredSize().width;
					cfr.btBrowse.setBounds(l, 0, w, d.height);
					l += w;
					w = btShowContent.getPreferredSize().width;
					cfr.btShowContent.setBounds(l, 0, w, d.height);
					l += w;
					w = btDelete.getPreferredSize().width;
					cfr.btDelete.setBounds(l, 0, w, d.height);
				}
				
			}
		}
	}
	
	public ConfigFileRow()
	{
		// Empty name, content and type, and no validation context.
		this("","", "", null);
	}
	
	public ConfigFileRow(String filename, String content, String type, final ValidationContext validationContext)
	{
		this.fileName = filename;
		this.content = content;
		this.type = type;
		this.resourceLoader = validationContext;
		init();
	}

	private void init()
	{
		// The row is the listener for all three buttons; actionPerformed tells them apart by event
		// source.
		setLayout(new ConfigRowLayouter());
		btBrowse.addActionListener(this);
		btBrowse.setIcon(new ImageIcon(LayoutFactory.getLayout().getImage("PROJECT_IMPORT")));
		btBrowse.setRolloverIcon(new ImageIcon(LayoutFactory.getLayout().getImage("PROJECT_IMPORT_OVER")));
		btShowContent.addActionListener(this);
		btShowContent.setIcon(new ImageIcon(LayoutFactory.getLayout().getImage("PROJECT_EDIT")));
		btShowContent.setRolloverIcon(new ImageIcon(LayoutFactory.getLayout().getImage("PROJECT_EDIT_OVER")));
		btDelete.addActionListener(this);
		btDelete.setIcon(new ImageIcon(LayoutFactory.getLayout().getImage("TRASHCAN")));
		btDelete.setRolloverIcon(new ImageIcon(LayoutFactory.getLayout().getImage("TRASHCAN_OVER")));
		lbTypeName.setText(this.type);
		add(lbTypeName);
		lbFileName.setText(this.fileName);
		add(lbFileName);
		add(btBrowse);
		add(btShowContent);
		add(btDelete);
	}
	
	/**
	 * Edit mode: Load and Delete work, and the editor dialog opens editable with OK and Cancel.
	 */
	public void enableAll()
	{
		btBrowse.setEnabled(true);
		btShowContent.setText("Edit");
		btDelete.setEnabled(true);
		editEnabled = true;
	}
	
	/**
	 * Read-only mode: View stays clickable but opens the editor read-only with a single OK that
	 * acts as Cancel.
	 */
	public void disableAll()
	{
		btBrowse.setEnabled(false);
		btShowContent.setText("View");
		btDelete.setEnabled(false);
		editEnabled = false;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Every event, including OK and Cancel from the editor dialog, first resolves the
		// validation resource for the type when the context is a DefaultValidationContext. Its
		// suffix list filters the file chooser and its editor class picks the editor.
		ValidationResourceEditor instantiate = null;
		ValidationResource validationResource = null;
		String fileFilter = null;
		if(this.resourceLoader instanceof DefaultValidationContext){
			DefaultValidationContext defValCon = (DefaultValidationContext)this.resourceLoader;
			validationResource = defValCon.getValidationResource(this.type);
			fileFilter = validationResource.suffix();
		}
		if(e.getSource() == this.btBrowse)
		{
			JFileChooser jf = getFileChooser(fileFilter);
			jf.setDialogType(JFileChooser.OPEN_DIALOG);
			int showOpenDialog = jf.showOpenDialog(null);
			if(showOpenDialog == JFileChooser.APPROVE_OPTION)
			{
				File selectedFile = jf.getSelectedFile();
				try
				{
					StringBuilder sb = new StringBuilder();
					
					// FileReader decodes the file with the platform default charset.
					FileReader fis = new FileReader(selectedFile);
					try {
						char[] cbuf = new char[BUFFER_BLOCK_SIZE];
						int bytesRead;
						while ((bytesRead = fis.read(cbuf)) != -1) {
							sb.append(cbuf, 0, bytesRead);
						}
					} finally {
						fis.close();
					}
					
					// Name, content and label change only after the whole file was read, so a
					// failed read leaves the row as it was; a successful Load undoes a previous
					// Delete.
					this.content = sb.toString();
					this.fileName = selectedFile.getName();
					this.lbFileName.setText(this.fileName);
					this.deleted = false;
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}

		}
		else if(e.getSource() == this.btShowContent)
		{
			try
			{
				// Only a class that implements ValidationResourceEditor is created, through
				// Beans.instantiate with this class's loader. On any failure instantiate stays
				// null and the plain text editor is used.
				if(validationResource != null && ValidationResourceEditor.class.isAssignableFrom(validationResource.editorClass()))
				{
					Class<? extends ValidationResourceEditor> editorClass = validationResource.editorClass();
					instantiate = (ValidationResourceEditor)Beans.instantiate(this.getClass().getClassLoader(), editorClass.getName());
				}
			}
			catch (IOException e1)
			{
				Log.exception(e1);
			}
			catch (ClassNotFoundException e1)
			{
				Log.exception(e1);
			}
			// Data is fetched before the editor exists: the current content if set, else the
			// stored resource.
			byte[] data = getData();
			this.resourceEditor = (instantiate != null) ? instantiate : new DefaultValidationConfigFileEditor();
			this.resourceEditor.setData(data);
			this.resourceEditor.setLocale(MediatrixClientBundle.getLocale());
			this.resourceEditor.setEditable(editEnabled);
			this.editorDialog = getEditorDialog(this.resourceEditor);
			WindowsTool.centerWindow(this.editorDialog);
			// The dialog is application-modal, so this call blocks until OK or Cancel hides it.
			this.editorDialog.setVisible(true);			
		}
		else if("EDIT_OK".equals(e.getActionCommand()))
		{
			// Edited bytes become the content using the platform default charset, and saving
			// undoes a previous Delete.
			this.content = new String(this.resourceEditor.getData());
			this.editorDialog.setVisible(false);
			this.editorDialog.dispose();
			deleted = false;
		}
		else if ("EDIT_CANCEL".equals(e.getActionCommand()))
		{
			this.editorDialog.setVisible(false);
			this.editorDialog.dispose();
		}
		else if(e.getSource() == btDelete)
		{
			// Delete only marks the row, and callers check isDeleted to remove the file. With
			// content now empty, a later View shows the stored resource again.
			fileName = "";
			lbFileName.setText(fileName);
			content = "";
			this.deleted = true;
		}
	}

	private JFileChooser getFileChooser(String fileFilter)
	{
		JFileChooser jf = new JFileChooser();
		// With a suffix list the accept-all choice is removed, so the chooser lists only
		// directories and matching files.
		if(fileFilter != null && !fileFilter.isEmpty())
		{
			jf.setAcceptAllFileFilterUsed(false);
			jf.setFileFilter(getFileFilter(fileFilter));
		}
		return jf;
	}

	private FileFilter getFileFilter(final String fileFilter)
	{
		return new FileFilter()
		{
			@Override
			public String getDescription()
			{
				return fileFilter;
			}

			@Override
			public boolean accept(File f)
			{
				if(f.isDirectory())
				{
					return true;
				}
				// Each comma-separated entry counts only by its text after the last dot. For
				// example, "*.xml,*.properties" accepts a.xml and b.properties, and an entry
				// without a dot matches names ending in a dot plus the whole entry.
				String[] split = fileFilter.split(",");
				for (String string : split)
				{
					String[] ending = string.split("\\.");
					if(f.getName().endsWith("."+ending[ending.length-1]))
					{
						return true;
					}
				}
				return false;
			}
		};
	}

	private byte[] getData()
	{
		// Non-empty content takes precedence and is encoded with the platform default charset.
		if ((content != null) && !content.isEmpty()) {
			return content.getBytes();
		}
		// Passes the row's subproject id to the context, keyed by the Subproject class name,
		// before asking it for the resource of this type.
		this.resourceLoader.setProperty(Subproject.class.getName(), Integer.toString(this.objectId));
		Resource resource = this.resourceLoader.getResource(this.type);
		if(resource != null && resource.exists())
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{	
				InputStream inputStream = resource.getInputStream();
				try {
					byte[] buffer = new byte[BUFFER_BLOCK_SIZE];
					// The loop ends at end of stream (-1), and also on a read that returns 0
					// bytes.
					for (int bytesRead = inputStream.read(buffer); bytesRead > 0; bytesRead = inputStream.read(buffer)) {
						baos.write(buffer, 0, bytesRead);
					}
				} finally {
					inputStream.close();
				}
				baos.close();
				return baos.toByteArray();
			}
			catch (IOException e1)
			{
				Log.exception(e1);
			}
		}
		// A missing resource or a read error yields empty data, so the editor opens blank.
		return new byte[0];
	}
	
	private JDialog getEditorDialog(ValidationResourceEditor editor)
	{
		JDialog dialog = new JDialog();
		// The plain text editor returns null here, which leaves the dialog without a menu bar.
		dialog.setJMenuBar(editor.getMenuBar());
		Component component = editor.getEditorComponent();
		JPanel panel = new JPanel(new BorderLayout());
		JScrollPane scrollPane = new JScrollPane(component);
		panel.add(scrollPane, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 5));
		// OK and Cancel carry action commands and use this row as listener, so their clicks come
		// back to actionPerformed.
		if (editEnabled) {
			JButton btOk = new JButton("OK");
			btOk.setActionCommand("EDIT_OK");
			btOk.addActionListener(this);
			buttonPanel.add(btOk);
			JButton btCancel = new JButton("Cancel");
			btCancel.setActionCommand("EDIT_CANCEL");
			btCancel.addActionListener(this);
			buttonPanel.add(btCancel);
		}
		else {
			JButton btOk = new JButton("OK");
			// In read-only mode the only button sends EDIT_CANCEL, so content is never
			// overwritten.
			btOk.setActionCommand("EDIT_CANCEL");
			btOk.addActionListener(this);
			buttonPanel.add(btOk);
		}
		panel.add(buttonPanel, BorderLayout.SOUTH);
		dialog.setTitle(type);
		dialog.setContentPane(panel);
		dialog.setSize(950, 700);
		dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		return dialog;
	}

	/**
	 * @param labelWidth the labelWidth to set
	 */
	public static void setLabelWidth(int labelWidth)
	{
		ConfigFileRow.labelWidth = labelWidth;
	}
	
	/**
	 * @return the labelWidth
	 */
	public static int getLabelWidth()
	{
		return ConfigFileRow.labelWidth;
	}

	/**
	 * @return the filename
	 */
	public String getFileName()
	{
		return this.fileName;
	}

	/**
	 * @param string the filename to set
	 */
	public void setFilename(String string)
	{
		// Only the field changes; lbFileName keeps its text until the next Load or Delete.
		this.fileName = string;
	}
	
	public String getContent()
	{
		return this.content;
	}
	
	/**
	 * Sets the content
	 * @param newContent the new content to set
	 */
	public void setContent(String newContent)
	{
		this.content = newContent;
	}
	
	/**
	 * @return the type
	 */
	public String getType()
	{
		return this.type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type)
	{
		// The new type also decides which validation resource and stored data the next button
		// click uses.
		this.lbTypeName.setText(type);
		this.type = type;
	}
	
	/**
	 * 
	 * @return true if this row represents a file which should be removed 
	 */
	public boolean isDeleted()
	{
		return this.deleted;
	}
	
	public void setDeleted(boolean deleted)
	{
		// Callers use this flag to decide whether the file is removed; Load and a saved edit reset
		// it to false.
		this.deleted = deleted;
	}
	
	/**
	 * @return the id of the subproject this row belongs to
	 */
	public int getObjectId()
	{
		return this.objectId;
	}

	/**
	 * set the id of the subproject this row belongs to
	 * @param objectId the id to set
	 */
	public void setObjectId(int objectId)
	{
		// Takes effect at the next stored-resource lookup in getData.
		this.objectId = objectId;
	}

	public static int getFileNameLabelWidth()
	{
		return fileNameLabelWidth;
	}

	public static void setFileNameLabelWidth(int fileNameLabelWidth)
	{
		ConfigFileRow.fileNameLabelWidth = fileNameLabelWidth;
	}
	
}
