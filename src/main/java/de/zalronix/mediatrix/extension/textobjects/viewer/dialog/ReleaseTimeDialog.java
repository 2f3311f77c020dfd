/*
 * Shows a modal dialog in which the user picks a validity period (from and to) and confirms or
 * cancels it. The three constructors chain to the last one. That constructor finds the owning
 * window, lays out a label, a DatePanel and two buttons, and packs the dialog. Ok validates the
 * period before it sets the ok flag and hides the dialog; Cancel only hides it. Callers show the
 * dialog with setVisible(true), which blocks until it is hidden, then check isOk and read getFrom
 * and getTo.
 */
package de.zalronix.mediatrix.extension.textobjects.viewer.dialog;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.client.dialog.Start;
import de.zalronix.mediatrix.client.util.DatePanel;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ReleaseTimeDialog extends JDialog {
	private final ResourceBundle bundle;
	private final DatePanel datePanel;
	private static final long serialVersionUID = 4592160657206050090L;
	/**
	 * Set only by a successful ok(); stays false after Cancel or after closing the window, which
	 * by default just hides a JDialog.
	 */
	private boolean ok=false;

	public ReleaseTimeDialog(Component parent) {
		// A to of 0 selects the DatePanel's own defaults.
		this(parent,0);
	}

	public ReleaseTimeDialog(Component parent, long to) {
		// The start defaults to the current time.
		this(parent,System.currentTimeMillis(),to);
	}

	
	/**
	 * Create the dialog.
	 */
	public ReleaseTimeDialog(final Component parent, long from, long to) {
		// Without a parent, the application's Start window owns the dialog; otherwise the window
		// that contains the parent owns it.
		super(parent==null?Start.getInstance():ownerOf(parent));
		bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/textobjects.viewer/dialog/Dialog", ERPSUtil.myClassLoader);
		
		this.setTitle(bundle.getString("FreigabeDialog.MX1"));
		this.setModal(true);
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.rowHeights = new int[]{30, 0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		getContentPane().setLayout(gridBagLayout);
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.weightx = 1.0;
		gbc_panel.gridwidth = 2;
		gbc_panel.insets = new Insets(0, 0, 5, 0);
		gbc_panel.anchor = GridBagConstraints.NORTH;
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 1;
		
		// A to of 0 means no period was given, so from is ignored and the panel uses its defaults.
		datePanel=to==0?new DatePanel():new DatePanel(from,to);
		getContentPane().add(datePanel, gbc_panel);
		
		JLabel lblNeuerGltigkeitszeitraum = new JLabel(bundle.getString("FreigabeDialog.MX7"));
		GridBagConstraints gbc_lblNeuerGltigkeitszeitraum = new GridBagConstraints();
		gbc_lblNeuerGltigkeitszeitraum.gridwidth = 2;
		gbc_lblNeuerGltigkeitszeitraum.insets = new Insets(0, 0, 5, 0);
		gbc_lblNeuerGltigkeitszeitraum.anchor = GridBagConstraints.WEST;
		gbc_lblNeuerGltigkeitszeitraum.gridx = 0;
		gbc_lblNeuerGltigkeitszeitraum.gridy = 0;
		getContentPane().add(lblNeuerGltigkeitszeitraum, gbc_lblNeuerGltigkeitszeitraum);
		
		JButton jbOk = new JButton("Ok");
		jbOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ok();
			}
		});
		// Ok in column 0 anchored right and Cancel in column 1 anchored left place the two buttons
		// next to each other in row 2.
		GridBagConstraints gbc_ok = new GridBagConstraints();
		gbc_ok.weightx = 1.0;
		gbc_ok.fill = GridBagConstraints.VERTICAL;
		gbc_ok.anchor = GridBagConstraints.SOUTHEAST;
		gbc_ok.gridx = 0;
		gbc_ok.gridy = 2;
		getContentPane().add(jbOk, gbc_ok);
		
		JButton jbCancel = new JButton("Cancel");
		jbCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancel();
			}

		});
		GridBagConstraints gbc_cancel = new GridBagConstraints();
		gbc_cancel.fill = GridBagConstraints.VERTICAL;
		gbc_cancel.anchor = GridBagConstraints.SOUTHWEST;
		gbc_cancel.gridx = 1;
		gbc_cancel.gridy = 2;
		getContentPane().add(jbCancel, gbc_cancel);
		
		pack();
		
	}
	
	private static Window ownerOf(Component parent) {
		return parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
	}

	protected void cancel() {
		this.setVisible(false);
	}

	protected void ok() {
		// A start before midnight today asks for confirmation. Pressing Cancel keeps the dialog
		// open, while any other answer, closing the prompt included, moves the start to midnight
		// today.
		if (datePanel.getFromCalendar().getTimeInMillis() < today()) {
			String message="<html><body><h3>" + 
				bundle.getString("FreigabeDialog.MX2") + "<br>" +
				bundle.getString("FreigabeDialog.MX3") +
			"</body></html>" + "";

			if (JOptionPane.showConfirmDialog(this, message, 
					  bundle.getString("FreigabeDialog.MX4"), 
					  JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, LayoutFactory.getLayout().getIcon("MX_WARNING")) == JOptionPane.CANCEL_OPTION) {
				return;
			} else {
				datePanel.getFromCalendar().setTimeInMillis(today());
			}
		}
		
		// A start after the end is refused and the dialog stays open; equal start and end pass.
		if (datePanel.getFromCalendar().after(datePanel.getToCalendar())) {
			JOptionPane.showMessageDialog(this, bundle.getString("FreigabeDialog.MX5"), bundle.getString("FreigabeDialog.MX6"), JOptionPane.WARNING_MESSAGE, LayoutFactory.getLayout().getIcon("ERROR_MSG"));
			return;
		}
		
		System.out.println("from: " + new SimpleDateFormat().format(new Date(datePanel.getFromCalendar().getTimeInMillis())));
		System.out.println("to: " + new SimpleDateFormat().format(new Date(datePanel.getToCalendar().getTimeInMillis())));
		
		ok=true;
		
		this.setVisible(false);
	}

	/**
	 * Midnight at the start of the current day in the default time zone; for example, any moment
	 * of a day maps to 00:00:00.000 of that day.
	 */
	private long today() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal.getTimeInMillis();
	}
	
	/**
	 * Reads the panel's current value, so it also returns a value after Cancel; callers check isOk
	 * first.
	 */
	public long getFrom() {
		return datePanel.getFromCalendar().getTimeInMillis();
	}
	
	public long getTo() {
		return datePanel.getToCalendar().getTimeInMillis();
	}

	public boolean isOk() {
		return ok;
	}
}
