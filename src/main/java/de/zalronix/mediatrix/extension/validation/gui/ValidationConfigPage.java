/*
 * Builds a configuration tab with one row per validation resource type, merging the type names
 * from a Spring-built validation context with the configuration files the server returns for one
 * project or subproject id. init must run first: it builds the context, loads the server files,
 * creates, sorts and lays out the rows, and then sizes the shared label widths. datatransfer later
 * walks the same fileRows list, stores rows not marked deleted and sends the types of deleted rows
 * to a delete command. Subclasses supply the three command names, the ConfigFile subtype and the
 * id each row carries.
 */
package de.zalronix.mediatrix.extension.validation.gui;

import de.zalronix.mediatrix.api.interfaces.IConfigPage;
import de.zalronix.mediatrix.client.dialog.Start;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.extension.validation.data.ConfigFile;
import de.zalronix.mediatrix.extension.validation.impl.MediatrixValidationContext;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Page for maintaining validation configuration files. Loading
 * and storing of elements is based on the objectId which is project or subproject id,
 * depending on which type of configuration is shown.
 */
public abstract class ValidationConfigPage extends IConfigPage implements ActionListener {

	private static final long serialVersionUID = -317408141152962518L;

	/**
	 * Rows in display order after sorting; datatransfer uses each row's deleted flag to decide
	 * between storing and deleting.
	 */
	private final List<ConfigFileRow> fileRows = new ArrayList<ConfigFileRow>();

	/**
	 * Set by getObjectId: the project or subproject id, or 0 for any other object; sent with the
	 * load and delete calls and written into every stored file.
	 */
	private int objectId;

	private MediatrixValidationContext validationContext;

	/**
	 * Type names from the validation context; each name gets exactly one row, even when the server
	 * has no file of that type.
	 */
	private final List<String> resourceNames = new LinkedList<String>();
	
	/**
	 * Reads bean definitions from the classpath XML; refresh must run before getBean so the
	 * context is usable. Each call builds a new context and appends its names to resourceNames.
	 */
	public void initialize() {
		GenericApplicationContext ctx = new GenericApplicationContext();
		XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(ctx);
		xmlReader.loadBeanDefinitions("classpath:/validation-station-ctx.xml");
		ctx.refresh();		
		validationContext = (MediatrixValidationContext) ctx.getBean("validationContext");
		Set<String> mappedResourceNames = validationContext.getAnnotatedResourceNames();

		resourceNames.addAll(mappedResourceNames);
	}

	/**
	 * Order matters: initialize fills resourceNames and validationContext, which createFileRows
	 * needs, and the label widths are measured only after the rows exist.
	 */
	@SuppressWarnings("unchecked")
	public void init(Object o) {
		initialize();

		objectId = getObjectId(o);

		// The returned list is consumed by createFileRows, which removes matched entries from it.
		List<ConfigFile> fileRowsOnServer = (List<ConfigFile>) DefaultMediatrixClientExtension.callMethod("validation", getLoadCommand(),
				new Object[]{objectId});

		JScrollPane scroll = new JScrollPane();
		setLayout(new BorderLayout());
		// In NORTH the scroll pane keeps its preferred height instead of filling the page.
		add(scroll, BorderLayout.NORTH);

		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		scroll.setViewportView(panel);
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		// All rows share column 0; createFileRows moves gridy down one per row.
		gbc.anchor = GridBagConstraints.EAST;
		
		createFileRows(fileRowsOnServer, panel, gbc);

		calculateLabelWidth();
		calculateTypeLabelWidth();
	}

	/**
	 * Create configuration file rows in page
	 */
	private void createFileRows(List<ConfigFile> fileRowsOnServer, JPanel panel, GridBagConstraints gbc) {
		// Example: names [A, B] and server files [A:x, C:y] give row A with x, an empty row B
		// marked deleted, and then row C from the leftovers.
		for(String name : resourceNames) {
			boolean found = false;
			Iterator<ConfigFile> i = fileRowsOnServer.iterator();
			while(i.hasNext()) {
				ConfigFile configFile = i.next();
				if(!configFile.getType().equals(name))
					continue;
				
				ConfigFileRow fr = new ConfigFileRow(configFile.getFilename(), configFile.getContent(),
						configFile.getType(),validationContext);
				setObjectIdIntoConfig(fr, objectId);

				fileRows.add(fr);
				found = true;
				// Removing the match through the iterator means each server file becomes at most
				// one row; a second file of the same type stays in the list and gets its own row
				// in the leftover loop.
				i.remove();
				fr.setDeleted(false);
				break;
			}

			if(!found) {
				// Placeholder with empty file name and content; while it stays marked deleted,
				// datatransfer puts its type into the delete list.
				ConfigFileRow fr = new ConfigFileRow("", "", name, validationContext);
				setObjectIdIntoConfig(fr, objectId);
				fileRows.add(fr);
				fr.setDeleted(true);
			}
		}
		// Whatever remains matched no resource name, or was a second file of an already matched
		// type.
		for(ConfigFile configFile : fileRowsOnServer) {
			ConfigFileRow fr = new ConfigFileRow(configFile.getFilename(), configFile.getContent(), configFile.getType(),validationContext); 
			setObjectIdIntoConfig(fr, objectId);
			fileRows.add(fr);
			fr.setDeleted(false);
		}
		
		// Sorts by file name ignoring case, with type as the tie-breaker; placeholders have empty
		// names, so they sort before named files.
		Collections.sort(fileRows,new Comparator<ConfigFileRow>() {
			@Override
			public int compare(ConfigFileRow o1, ConfigFileRow o2) {
				int compareTo = o1.getFileName().compareToIgnoreCase(o2.getFileName());
				if(compareTo == 0) {
					return o1.getType().compareToIgnoreCase(o2.getType());
				}
				return compareTo;
			}
		}); 
		
		// The same constraints object is reused, so incrementing gridy stacks the rows vertically
		// in sorted order.
		for(ConfigFileRow configFileRow : fileRows) {
			panel.add(configFileRow, gbc);
			gbc.gridy++;
		}
	}


	/**
	 * Decides which id the row carries; the project page always uses 0, and the subproject page
	 * uses the given id.
	 */
	protected abstract void setObjectIdIntoConfig(ConfigFileRow fr, int objectId);

	/**
	 * Measures the widest type text in the default JLabel font, using the Start window's graphics
	 * context, and stores it statically in ConfigFileRow so all rows share one width. Example: a
	 * widest type of 60 px gives 65.
	 */
	private void calculateLabelWidth() {
		Component activeWindow = Start.getInstance();

		Graphics graphics = activeWindow.getGraphics();

		Font fontForTextFields = new JLabel().getFont();
		FontMetrics fontMetrics = graphics.getFontMetrics(fontForTextFields);

		int labelWidth = 0;
		for (ConfigFileRow configFile : fileRows) {
			String type = configFile.getType();
			int charsWidth = fontMetrics.charsWidth(type.toCharArray(), 0, type.length()) + 5;
			labelWidth = Math.max(labelWidth, charsWidth);
		}
		// Releases the context obtained from getGraphics.
		graphics.dispose();
		ConfigFileRow.setLabelWidth(labelWidth);
	}

	/**
	 * Same measurement over the file names, with 5 px padding, stored as the shared file-name
	 * label width.
	 */
	private void calculateTypeLabelWidth() {
		Component activeWindow = Start.getInstance();

		Graphics graphics = activeWindow.getGraphics();

		Font fontForTextFields = new JLabel().getFont();
		FontMetrics fontMetrics = graphics.getFontMetrics(fontForTextFields);

		int labelWidth = 0;
		for (ConfigFileRow configFile : fileRows) {
			String type = configFile.getFileName();
			int charsWidth = fontMetrics.charsWidth(type.toCharArray(), 0, type.length()) + 5;
			labelWidth = Math.max(labelWidth, charsWidth);
		}
		graphics.dispose();
		ConfigFileRow.setFileNameLabelWidth(labelWidth);
	}

	/**
	 * Calculate object id, used for loading and storing the files.
	 */
	protected int getObjectId(Object o) {
		// Besides returning the id, this assigns the objectId field.
		if (o instanceof Project) {
			objectId = ((Project) o).getId();
		} else if (o instanceof Subproject) {
			objectId = ((Subproject) o).getId();
		} else {
			objectId = 0;
		}
		return objectId;
	}

	/**
	 * Store data of control elements in file objects, then store them 
	 * on the server. Rows marked as deleted are removed on the server.
	 */
	public void datatransfer(Object o) {
		// Builds a subclass-specific ConfigFile for each row that is not deleted, stamped with the
		// page's objectId, so one store call covers them all.
		List<ConfigFile> listToStore = new ArrayList<ConfigFile>();

		for (ConfigFileRow fileRow : fileRows) {
			if (fileRow.isDeleted()) {
				continue;
			}
			ConfigFile configFile = createConfigFile();
			configFile.setContent(fileRow.getContent());
			configFile.setObjectId(objectId);
			configFile.setFilename(fileRow.getFileName());
			configFile.setType(fileRow.getType());

			listToStore.add(configFile);
		}
		// The store call is skipped when nothing is left, so a page whose rows are all deleted
		// sends only the delete call.
		if (!listToStore.isEmpty()) {
			DefaultMediatrixClientExtension.callMethod("validation",
					getStoreCommand(), new Object[] {listToStore});
		}
		// Deletion is by type plus objectId, not by file name.
		List<String> listToDelete = new ArrayList<String>();
		for (ConfigFileRow fileRow : fileRows) {
			if (fileRow.isDeleted()) {
				listToDelete.add(fileRow.getType());
			}
		}

		// Runs after the store call. Example: rows A (kept) and B (deleted) send [A-file] to
		// store, then (objectId, [B]) to delete.
		if (!listToDelete.isEmpty()) {
			DefaultMediatrixClientExtension.callMethod("validation",
					getDeleteCommand(), new Object[] {objectId, listToDelete});
		}

	}

	protected abstract ConfigFile createConfigFile();

	/**
	 * Passes the enable or disable state to every row.
	 */
	public void enableElements() {
		for (ConfigFileRow fileRow : fileRows) {
			fileRow.enableAll();
		}
	}

	public void disableElements() {
		for (ConfigFileRow fileRow : fileRows) {
			fileRow.disableAll();
		}
	}

	/**
	 * Tab title comes from the message bundle.
	 */
	public String getTabName() {
		return Messages.getString("ValidationConfigPage.TX1");
	}

	/**
	 * Events are ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Each command name is sent to the "validation" extension through callMethod.
	 */
	protected abstract String getLoadCommand();

	protected abstract String getStoreCommand();
	protected abstract String getDeleteCommand();

}
