package de.zalronix.mediatrix.client.dialog.operate;

import java.awt.Window;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/** Dialog "Wiedervorlage": when a question comes back, in which subproject and for which operator. */
public class QuestionRequeueDlg extends QuestionForwardBaseDialog {

    private static final long serialVersionUID = 1L;

    private final SpinnerDateModel dateModel;

    private QuestionRequeueDlg(Window owner, int subprojectId) {
        super(owner, "Wiedervorlage", subprojectId);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 8);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        dateModel = new SpinnerDateModel(tomorrow.getTime(), null, null, Calendar.MINUTE);
        JSpinner date = new JSpinner(dateModel);
        date.setEditor(new JSpinner.DateEditor(date, "dd.MM.yyyy HH:mm"));
        addField("Termin", date);
    }

    /**
     * The requeue dialog for a question of the subproject; type and language of the question do
     * not change the choices. It is shown by getResult.
     */
    public static QuestionRequeueDlg getDialog(Window owner, int subprojectId, int type, int language) {
        return new QuestionRequeueDlg(owner, subprojectId);
    }

    /** The chosen date and time (default: tomorrow 8:00). */
    public GregorianCalendar getCalendar() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime((Date) dateModel.getValue());
        return cal;
    }
}
