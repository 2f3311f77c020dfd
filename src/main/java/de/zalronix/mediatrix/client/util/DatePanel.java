/*
 * Lays out labelled "from" and "to" date pickers in a two-row grid and mirrors each picker's
 * chosen day into its own calendar, which callers read through the getters. The getters return the
 * calendar fields themselves, so they show later picker changes. A listener copies only year,
 * month and day, keeping the time of day set at construction.
 */
package de.zalronix.mediatrix.client.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXDatePicker;

/** Two date pickers for a period "from" - "to"; the chosen days are kept in two calendars. */
public class DatePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final GregorianCalendar fromCalendar = new GregorianCalendar();
    private final GregorianCalendar toCalendar = new GregorianCalendar();
    private final JXDatePicker fromPicker = new JXDatePicker();
    private final JXDatePicker toPicker = new JXDatePicker();

    /** From today, for one year. */
    public DatePanel() {
        // The default period starts at local midnight today and ends at the same instant one year
        // later.
        this(startOfToday(), oneYearLater(startOfToday()));
    }

    public DatePanel(long from, long to) {
        super(new GridBagLayout());
        fromCalendar.setTimeInMillis(from);
        toCalendar.setTimeInMillis(to);
        fromPicker.setDate(new Date(from));
        toPicker.setDate(new Date(to));
        // Because only the "date" property is listened to, other picker property changes never
        // touch the calendars.
        fromPicker.addPropertyChangeListener("date", new PickerListener(fromPicker, fromCalendar));
        toPicker.addPropertyChangeListener("date", new PickerListener(toPicker, toCalendar));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 4, 2, 4);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        add(new JLabel("Von"), gbc);
        gbc.gridx = 1;
        // Picker columns stretch with weight 1 while label columns keep their preferred width;
        // fill and weight are reset before each label because the same constraints object is
        // reused.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        add(fromPicker, gbc);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        add(new JLabel("Bis"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        add(toPicker, gbc);
    }

    public Calendar getFromCalendar() {
        return fromCalendar;
    }

    public Calendar getToCalendar() {
        return toCalendar;
    }

    private static long startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static long oneYearLater(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Calendar.add adjusts invalid days, so 29 February moves to 28 February of the following
        // year.
        c.add(Calendar.YEAR, 1);
        return c.getTimeInMillis();
    }

    /** Keeps a calendar on the day chosen in a picker, with its time of day unchanged. */
    private static class PickerListener implements PropertyChangeListener {
        private final JXDatePicker picker;
        private final Calendar calendar;

        PickerListener(JXDatePicker picker, Calendar calendar) {
            this.picker = picker;
            this.calendar = calendar;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            Date date = picker.getDate();
            // A cleared picker leaves the calendar on its last chosen day.
            if (date == null) {
                return;
            }
            Calendar chosen = Calendar.getInstance();
            chosen.setTime(date);
            // Only the date fields change, so a "from" time of 00:00 stays 00:00 when another day
            // is picked.
            calendar.set(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
        }
    }
}
