/*
 * Provides a Swing panel for browsing, creating, editing and deleting tips, with a sortable table
 * on top and an HTML editor with a settings tab below. The table model and the tips list are built
 * in the same order, and every action finds its tip by converting the selected view row to a model
 * index. Edit and delete first fetch the stored tip to check its lock. They then lock it with the
 * operator's name and a timestamp and persist it through TipsClientExtension. Save and cancel
 * clear the lock again. switchEditMode toggles between viewing and editing by swapping the buttons
 * shown and enabling or disabling the inputs. Three day, month and year combos edit calendarVon,
 * which supplies the activation time on save.
 */
package de.zalronix.mediatrix.modules.tips.gui;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.EditorFactory;
import de.zalronix.mediatrix.api.interfaces.IEditorContainer;
import de.zalronix.mediatrix.client.util.Misc;
import de.zalronix.mediatrix.client.util.Repository;
import de.zalronix.mediatrix.modules.tips.data.Tip;
import de.zalronix.mediatrix.modules.tips.data.TipTableCellRenderer;
import de.zalronix.mediatrix.modules.tips.data.TipsTableModel;
import de.zalronix.mediatrix.modules.tips.extension.TipsClientExtension;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.ERPSUtil;
import de.zalronix.utils.HTMLConverter;
import de.zalronix.utils.HTMLDetection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.border.EtchedBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Editor um die Tipps zu bearbeiten und zu erstellen
 * 
 */

public class TipEditor extends JPanel implements ActionListener, MouseListener, DropTargetListener
{

  private static final long serialVersionUID = -4277108098524377254L;

  /**
   * The table model's rows are built from this list in the same order. Actions look up the tip by
   * the selected row's model index (the table can be sorted).
   */
  private List<Tip> tips;

  /**
   * Rebuilt by setTableTips over a copy of tips; kept in step with tips by addTip, updateTip and
   * removeTip after each persisted change.
   */
  private TipsTableModel model;

  /**
   * Together with buttonWidth, gives the shared preferred and minimum size of the buttons and the
   * active checkbox.
   */
  private final int buttonHeight = 28;

  private final int buttonWidth = 150;

  private final ResourceBundle bundle;

  private JTable tableTips;

  private JPanel pEditor;

  private IEditorContainer taEditor;

  private JButton bDelete;

  private JButton bCancel;

  private JButton bSave;

  private JButton bEdit;

  private final Vector<String> columnNames = new Vector<String>();

  private JCheckBox cbActive;

  private JButton bNew;

  /**
   * Tip being shown or edited; null in view mode after switchEditMode(false), and during edit mode
   * it tells action_save to create a new tip.
   */
  private Tip currTip;

  /**
   * Built in initGUI before any button is created, because each lazy getter applies it as
   * preferred and minimum size.
   */
  private Dimension bDimension;

  private JComboBox cbLanguage;

  /**
   * Parallel to the cbLanguage items: index i holds the "language_COUNTRY" string of the i-th
   * available locale, which is how tips store their locale.
   */
  private Vector<String> localValues;

  /**
   * Activation date edited through the day, month and year combos; its millis become the tip's
   * active time when saved with the checkbox ticked.
   */
  private GregorianCalendar calendarVon;

  private JComboBox jComboVonJahr;

  private JComboBox jComboVonTag;

  private JComboBox jComboVonMonat;

  private JPanel calenderpanel;

  private JLabel labelCalender;

  private JLabel labelLocked;

  private JLabel labelLockedBy;

  /**
   * Text read from the current drag in dragOver and inserted on drop; null when the drag offered
   * no string or reading it failed.
   */
  private String dropedText;

  /**
   * Holder panels in the button row; switchEditMode empties the middle and right ones and puts
   * Save/Cancel or Edit/Delete into them.
   */
  private final JPanel leftBtPn = new JPanel();

  private final JPanel middleBtPn = new JPanel();

  private final JPanel rightBtPn = new JPanel();


  /**
   * Column headers must be filled before init, because init builds the table model from
   * columnNames.
   */
  public TipEditor()
  {
    bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/tips/Tips", ERPSUtil.myClassLoader);
    columnNames.add(bundle.getString("Tips.TX2"));
    columnNames.add(bundle.getString("Tips.TX29"));
    columnNames.add(bundle.getString("Tips.TX3"));
    columnNames.add(bundle.getString("Tips.TX4"));
    columnNames.add(bundle.getString("Tips.TX21"));
    init();
  }


  /**
   * Order matters: initGUI creates the table, combos and labels that showTips and switchEditMode
   * dereference, and tips must be loaded before the model is built from them.
   */
  public void init()
  {
    initGUI();
    tips = TipsClientExtension.getAllTips();
    showTips();
    switchEditMode(false);
  }


  /**
   * Puts the view into a browsing state without touching the edit-time inputs; superseded by
   * switchEditMode(false).
   */
  @Deprecated
  public void enableElements()
  {
    getBNew().setEnabled(true);
    tableTips.setEnabled(true);
    getCalenderPanel().setVisible(false);
    labelCalender.setVisible(false);
    labelLocked.setVisible(false);
    labelLockedBy.setVisible(false);
  }


  /**
   * Locks out every control, including the table; superseded by switchEditMode.
   */
  @Deprecated
  public void disableElements()
  {
    getBNew().setEnabled(false);
    getBSave().setEnabled(false);
    getbDelete().setEnabled(false);
    getCbActivated().setEnabled(false);
    getTaEditor().setEditable(false);
    getCalenderPanel().setVisible(false);
    labelCalender.setVisible(false);
    labelLocked.setVisible(false);
    labelLockedBy.setVisible(false);
    getCbLanguage().setEnabled(false);
    jComboVonJahr.setEnabled(false);
    jComboVonMonat.setEnabled(false);
    jComboVonTag.setEnabled(false);
    tableTips.setEnabled(false);
    getBedit().setEnabled(false);
  }


  /**
   * Dispatches both combo changes and button clicks. The combo branches return early on a null
   * selection, which can occur while a combo is empty or being refilled.
   */
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource().equals(jComboVonTag)) {
      final String tag = (String) jComboVonTag.getSelectedItem();
      if (tag == null)
        return;
      // A day choice only sets the day; the day list was already sized for the selected month.
      calendarVon.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tag));
    }

    if (e.getSource().equals(jComboVonMonat)) {
      final String monat = (String) jComboVonMonat.getSelectedItem();
      if (monat == null)
        return;
      final String tag = (String) jComboVonTag.getSelectedItem();
      if (tag == null)
        return;

      // Day is set to 1 before the month so a long day cannot roll into the next month, for
      // example 31 January moved to April would become 1 May.
      calendarVon.set(Calendar.DAY_OF_MONTH, 1);
      calendarVon.set(Calendar.MONTH, Integer.parseInt(monat) - 1);
      // Length of the newly chosen month; the day list is refilled to it and the old day clamped,
      // for example day 31 with month "04" gives 30 entries and selects "30".
      final int max = calendarVon.getActualMaximum(Calendar.DAY_OF_MONTH);
      fillTag(jComboVonTag, max);
      if (Integer.parseInt(tag) > max) {
        calendarVon.set(Calendar.DAY_OF_MONTH, max);
        setSelectedItem(jComboVonTag, max);
      } else {
        final int d = Integer.parseInt(tag);
        setSelectedItem(jComboVonTag, d);
        calendarVon.set(Calendar.DAY_OF_MONTH, d);
      }
      jComboVonTag.repaint();
    }

    if (e.getSource().equals(jComboVonJahr)) {
      final String jahre = (String) jComboVonJahr.getSelectedItem();
      if (jahre == null)
        return;
      calendarVon.set(Calendar.YEAR, Integer.parseInt(jahre));
      final String monat = (String) jComboVonMonat.getSelectedItem();
      if (monat == null)
        return;
      final String tag = (String) jComboVonTag.getSelectedItem();
      if (tag == null)
        return;
      // Only February's length depends on the year, so only then are the days recomputed, for
      // example 29 February with year 2023 gives a maximum of 28 and selects "28".
      if (monat.equals("02")) {
        calendarVon.set(Calendar.DAY_OF_MONTH, 1);
        final int max = calendarVon.getActualMaximum(Calendar.DAY_OF_MONTH);
        fillTag(jComboVonTag, max);

        if (Integer.parseInt(tag) > max) {
          calendarVon.set(Calendar.DAY_OF_MONTH, max);
          setSelectedItem(jComboVonTag, max);
        } else {
          final int d = Integer.parseInt(tag);
          setSelectedItem(jComboVonTag, d);
          calendarVon.set(Calendar.DAY_OF_MONTH, d);
        }
        jComboVonTag.repaint();
      }

    } else if (e.getSource().equals(bNew)) {
      action_new();

    } else if (e.getSource().equals(bSave)) {

      action_save();

    } else if (e.getSource().equals(bDelete)) {

      action_delete();

    } else if (e.getSource().equals(bCancel)) {

      action_cancel();

    } else if (e.getSource().equals(bEdit)) {

      action_edit();

    } else {
      Log.message("TipEditor:> unknown Command: " + e.getActionCommand());
    }

  }


  /**
   * Starts editing the selected tip, but only after the stored copy fetched by getTip shows it is
   * not locked by anyone.
   */
  private void action_edit()
  {
    if (tableTips.isEnabled() && tips.size() > 0) {

      currTip = tips.get(tableTips.convertRowIndexToModel(tableTips.getSelectedRow()));
      // first check, if someone else is actually editing this tip

      Tip actTip = getTip(currTip.getId());
      // Refuses with message TX27 if the fetched tip differs in id or is locked.
      if (currTip.getId() != actTip.getId() || actTip.isLocked()) {
        JOptionPane.showMessageDialog(this, bundle.getString("Tips.TX27"));
        return;
      }
      // now lock this tip for editing
      currTip.setLockedBy(API.getClientAPI().getConnectionAPI().getCurrentOperator().getName());
      currTip.setLockedAt(System.currentTimeMillis());

      // The lock is persisted before editing so other clients see it; the model row is then
      // refreshed with the tip returned by the save.
      saveOrUpdateTip();
      model.updateTip(currTip, tableTips.convertRowIndexToModel(tableTips.getSelectedRow()));

      getTaEditor().setText(currTip.getContent());
      switchEditMode(true);
    }
  }


  /**
   * Locks the selected tip, asks for confirmation, then either deletes it or releases the lock
   * through action_cancel.
   */
  private void action_delete()
  {
    if (tableTips.isEnabled() && tips.size() > 0) {

      currTip = tips.get(tableTips.convertRowIndexToModel(tableTips.getSelectedRow()));
      // first check, if someone else is actually editing this tip

      Tip actTip = getTip(currTip.getId());
      if (currTip.getId() == actTip.getId()) {

        if (actTip.isLocked()) {
          JOptionPane.showMessageDialog(this, bundle.getString("Tips.TX27"));
          return;
        }
        // now lock this tip
        currTip.setLockedBy(API.getClientAPI().getConnectionAPI().getCurrentOperator().getName());
        currTip.setLockedAt(System.currentTimeMillis());

        saveOrUpdateTip();
        model.updateTip(currTip, tableTips.convertRowIndexToModel(tableTips.getSelectedRow()));
        labelLocked.setVisible(true);
        labelLockedBy.setVisible(true);
        labelLockedBy.setText(currTip.getLockedBy());
        // jetzt wirklich den String kürzen
        String content = currTip.getContent();
        // Text without a leading "<html>" is wrapped in html and body before the tags are
        // stripped, so HTML and plain content are both reduced to plain text.
        final String clearHTML = HTMLDetection.clearHTML(content.startsWith("<html>") ? content : "<html><body>"
            + content + "</body></html>");
        // Only long texts are shortened: a 35-character text becomes its first 20 characters plus
        // "...", while a text of 20 characters or fewer keeps its original content.
        if (clearHTML.length() > 20) {
          content = clearHTML.substring(0, 20).concat("...");
        }

        // The TX7 message has a "{0}" placeholder that is replaced by the excerpt in bold red,
        // with line separators turned into <br> so the dialog's HTML shows the line breaks.
        final int confirm = JOptionPane.showConfirmDialog(this, "<html><body>"
            + bundle.getString("Tips.TX7").replace("{0}",
                "<br><b color=\"red\">" + content.replace(System.getProperty("line.separator"), "<br>") + "</b><br>")
            + "</body></html>", bundle.getString("Tips.TX8"), JOptionPane.YES_NO_OPTION);

        if (confirm == JOptionPane.YES_OPTION) {
          Log.message("jepp löschen");
          // The tip is deleted in storage first; the list and the model row are removed
          // afterwards.
          deleteTip();
          tips.remove(tableTips.convertRowIndexToModel(tableTips.getSelectedRow()));
          model.removeTip(currTip, tableTips.convertRowIndexToModel(tableTips.getSelectedRow()));
          switchEditMode(false);
        } else {
          action_cancel();
        }
      }

    }

  }


  /**
   * Leaves edit mode and, if the current tip carries a lock, clears lockedBy and lockedAt and
   * persists that so other clients can edit it again.
   */
  private void action_cancel()
  {
    // Bearbeitung wird abgebrochen freigeben
    if (currTip != null) {
      if (currTip.isLocked()) {
        currTip.setLockedBy("");
        currTip.setLockedAt(0L);
        saveOrUpdateTip();
        model.updateTip(currTip, tableTips.convertRowIndexToModel(tableTips.getSelectedRow()));
        // The tip returned by saveOrUpdateTip replaces the list entry at the same model index.
        tips.set(tableTips.convertRowIndexToModel(tableTips.getSelectedRow()), currTip);
      }
    }
    switchEditMode(false);
  }


  /**
   * Persists the editor text into currTip, creating a new Tip(0) when currTip is null, then
   * appends or replaces it in both tips and the model.
   */
  private void action_save()
  {
    boolean add = false;
    // just Body, if <html> inside

    String in = getTaEditor().getText();
    in = HTMLConverter.getBodyContent(in);
    // Empty body content is refused with message TX25 and the editor stays in edit mode.
    if (in.isEmpty()) {
      JOptionPane.showMessageDialog(this, bundle.getString("Tips.TX25"));
      return;
    }
    if (currTip == null) {
      currTip = new Tip(0);
      add = true;
    }
    currTip.setContent(in);
    currTip.setLastEditedBy(API.getClientAPI().getConnectionAPI().getCurrentOperator().getName());
    // Skipped when no language is selected, as happens when the tip's locale was not found among
    // localValues.
    if (cbLanguage.getSelectedIndex() >= 0)
      currTip.setLocale(localValues.elementAt(cbLanguage.getSelectedIndex()));
    // Saving always clears the lock set by action_edit.
    currTip.setLockedAt(0L);
    currTip.setLockedBy("");

    // The active time is the full millis of calendarVon, or 0 when unticked; a 0 time is shown as
    // "---" by convertToDate.
    if (cbActive.isSelected()) {
      currTip.setActive(calendarVon.getTimeInMillis());
    } else {
      currTip.setActive(0L);
    }

    saveOrUpdateTip();
    if (add) {
      tips.add(currTip);// vielleicht nicht so gut, besser neu laden
      model.addTip(currTip);
      resizeRows(tableTips);
    } else {
      model.updateTip(currTip, tableTips.convertRowIndexToModel(tableTips.getSelectedRow()));
      tips.set(tableTips.convertRowIndexToModel(tableTips.getSelectedRow()), currTip);
    }
    switchEditMode(false);

  }


  /**
   * Clears the editor and nulls currTip so the next save creates a new tip.
   */
  private void action_new()
  {
    getTaEditor().setText("");
    currTip = null;
    switchEditMode(true);
  }


  /**
   * Switches the whole panel between viewing and editing. In edit mode Save and Cancel replace
   * Edit and Delete, the table is disabled, and a "EditMod" marker is put in the Repository while
   * Misc's modal dialog mode is turned on. View mode removes the marker and turns that mode off.
   */
  private void switchEditMode(boolean edit)
  {
    rightBtPn.removeAll();
    middleBtPn.removeAll();
    if (edit) {
      rightBtPn.add(getbCancel());
      middleBtPn.add(getBSave());
      getTaEditor().setEditable(true);
      getTaEditor().requestFocus();
      cbLanguage.setEnabled(true);
      cbActive.setEnabled(true);
      jComboVonJahr.setEnabled(true);
      jComboVonMonat.setEnabled(true);
      jComboVonTag.setEnabled(true);
      // Defaults to active with the calendar shown; an existing tip then overrides this from its
      // own active state.
      cbActive.setSelected(true);
      calenderpanel.setVisible(true);
      labelCalender.setVisible(true);
      if (currTip != null) {
        if (currTip.isActive())
          setsCalender(currTip.getActiveAt());
        else {
          cbActive.setSelected(false);
          calenderpanel.setVisible(false);
          labelCalender.setVisible(false);
        }
        // A locale missing from localValues gives index -1, which leaves no language selected.
        cbLanguage.setSelectedIndex(localValues.indexOf(currTip.getLocale()));
        labelLocked.setVisible(currTip.isLocked());
        labelLockedBy.setVisible(currTip.isLocked());
        labelLockedBy.setText(currTip.getLockedBy());
      }
      Repository.putObject("EditMod", "EditMod");
      Misc.enableModalDialog(true);
      tableTips.setEnabled(false);
      bSave.setEnabled(true);
      getbDelete().setEnabled(false);
      bNew.setEnabled(false);
    } else { // no edit
      rightBtPn.add(getbDelete());
      middleBtPn.add(getBedit());
      getTaEditor().setText("");
      getTaEditor().setEditable(false);
      cbLanguage.setEnabled(false);
      cbActive.setEnabled(false);
      jComboVonJahr.setEnabled(false);
      jComboVonMonat.setEnabled(false);
      jComboVonTag.setEnabled(false);
      cbActive.setSelected(false);
      // Leaving edit mode forgets the current tip, so later table clicks load a fresh one through
      // showTip.
      currTip = null;
      calenderpanel.setVisible(false);
      getTaEditor().setText("");
      labelCalender.setVisible(false);
      calenderpanel.setVisible(false);
      labelLocked.setVisible(false);
      labelLockedBy.setVisible(false);
      labelLockedBy.setText("");
      tableTips.setEnabled(true);
      tableTips.clearSelection();

      // The marker check keeps disableModalDialog paired with the enableModalDialog call made when
      // edit mode was entered.
      if (Repository.hasObject("EditMod")) {
        Repository.removeObject("EditMod");
        Misc.disableModalDialog();
      }
      bDelete.setEnabled(false);
      bEdit.setEnabled(false);
      bNew.setEnabled(true);
    }
    // Redraws the holders after their buttons were swapped.
    middleBtPn.updateUI();
    rightBtPn.updateUI();

  }


  /**
   * Finds a tip by comparing the first three model columns of row i with content, formatted
   * activation date and last editor; returns the first match or null.
   */
  @Deprecated
  private Tip getTipFromRow(int i)
  {

    for (final Tip tip : tips) {
      if (tableTips.getModel().getValueAt(i, 0).equals(tip.getContent())
          && tableTips.getModel().getValueAt(i, 1).equals(convertToDate(tip.getActiveAt()))
          && tableTips.getModel().getValueAt(i, 2).equals(tip.getLastEditedBy())) {
        return tip;
      }
    }
    return null;
  }


  private void showTips()
  {

    final Vector<Tip> data = new Vector<Tip>();

    for (final Tip t : tips) {
      data.add(t);
    }
    setTableTips(data);
  }


  /**
   * Returns "---" for 0, otherwise the date as yyyy-MM-dd in the default time zone.
   */
  @Deprecated
  private String convertToDate(long activeAt)
  {
    if (activeAt == 0)
      return "---";
    final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    final Date d = new Date(activeAt);
    return df.format(d);
  }


  /**
   * A table click loads the selected tip read-only; a checkbox click shows or hides the date
   * inputs to match the tick.
   */
  public void mouseClicked(MouseEvent e)
  {
    if (e.getSource().equals(tableTips)) {
      showTip();
    } else if (e.getSource().equals(cbActive)) {
      calenderpanel.setVisible(cbActive.isSelected());
      labelCalender.setVisible(cbActive.isSelected());
    }
  }


  /**
   * Older edit path that indexes tips by the view row directly, without converting through the row
   * sorter.
   */
  @Deprecated
  private void loadTipToEditor()
  {
    if (tableTips.isEnabled() && tips.size() > 0) {
      currTip = tips.get(tableTips.getSelectedRow());
      getTaEditor().setText(currTip.getContent());
      getTaEditor().setEditable(true);
      getTaEditor().requestFocus();
      getCbLanguage().setEnabled(true);
      getCbActivated().setEnabled(true);
      jComboVonJahr.setEnabled(true);
      jComboVonMonat.setEnabled(true);
      jComboVonTag.setEnabled(true);

      getCbActivated().setSelected(currTip.isActive());
      getCalenderPanel().setVisible(currTip.isActive());
      labelCalender.setVisible(currTip.isActive());
      if (currTip.isActive())
        setsCalender(currTip.getActiveAt());
      tableTips.setEnabled(false);
      getBSave().setEnabled(true);
      getBNew().setEnabled(false);
      getbDelete().setEnabled(false);
      cbLanguage.setSelectedIndex(localValues.indexOf(currTip.getLocale()));
      Repository.putObject("EditMod", "EditMod");
      Misc.enableModalDialog(true);

    }

  }


  /**
   * Shows the selected tip read-only and enables Edit and Delete; it does nothing while the table
   * is disabled during editing.
   */
  private void showTip()
  {
    if (tableTips.isEnabled() && tips.size() > 0) {
      currTip = tips.get(tableTips.convertRowIndexToModel(tableTips.getSelectedRow()));
      getTaEditor().setText(currTip.getContent());
      cbActive.setSelected(currTip.isActive());
      calenderpanel.setVisible(currTip.isActive());
      labelCalender.setVisible(currTip.isActive());
      labelLocked.setVisible(currTip.isLocked());
      labelLockedBy.setVisible(currTip.isLocked());
      labelLockedBy.setText(currTip.getLockedBy());
      if (currTip.isActive())
        setsCalender(currTip.getActiveAt());
      bEdit.setEnabled(true);
      bDelete.setEnabled(true);
      cbActive.setEnabled(false);
      cbLanguage.setSelectedIndex(localValues.indexOf(currTip.getLocale()));
    }

  }


  /**
   * Replaces tips with what storeTips returns, without rebuilding the table model.
   */
  @Deprecated
  public void datatransfer()
  {
    tips = TipsClientExtension.storeTips(tips);
  }


  /**
   * The returned tip replaces currTip, so later updates to tips and the model use the object
   * returned by the store.
   */
  public void saveOrUpdateTip()
  {
    currTip = TipsClientExtension.saveOrUpdateTip(currTip);
  }


  public Tip getTip(int tipId)
  {
    return TipsClientExtension.getTip(tipId);

  }


  public void deleteTip()
  {
    TipsClientExtension.deleteTip(currTip);

  }


  public void mousePressed(MouseEvent e)
  {
  }


  public void mouseReleased(MouseEvent e)
  {
  }


  public void mouseEntered(MouseEvent e)
  {
  }


  public void mouseExited(MouseEvent e)
  {
  }


  /**
   * Builds the whole layout; the table and the editor controls exist only after this call.
   */
  public void initGUI()
  {
    bDimension = new Dimension(buttonWidth, buttonHeight);

    setLayout(new BorderLayout());

    add(getSpMainTipSplitPanel(), BorderLayout.CENTER);

    setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
    this.setVisible(true);
    setEnabled(true);
  }


  /**
   * Each call creates a new split pane and, through getScrollTableTips, a new table that replaces
   * tableTips, dropping any model set on the old one.
   */
  public JSplitPane getSpMainTipSplitPanel()
  {
    final JSplitPane spMainTipSplitPanel = new JSplitPane();
    spMainTipSplitPanel.setOrientation(JSplitPane.VERTICAL_SPLIT);
    // A weight of 0.5 shares extra height equally between the table and the editor area.
    spMainTipSplitPanel.setResizeWeight(0.5);

    spMainTipSplitPanel.setTopComponent(getScrollTableTips());
    spMainTipSplitPanel.setBottomComponent(getButtomComponent());

    spMainTipSplitPanel.setContinuousLayout(true);

    return spMainTipSplitPanel;

  }


  /**
   * Built lazily once; holds the button row below the editor and settings tabs.
   */
  private JPanel getButtomComponent()
  {
    if (pEditor == null) {
      pEditor = new JPanel();

      pEditor.setLayout(new BorderLayout());

      pEditor.add(getSouthPanel(), BorderLayout.SOUTH);
      pEditor.add(getTabbedPane(), BorderLayout.CENTER);

    }
    return pEditor;
  }


  public JScrollPane getScrollTableTips()
  {
    final JScrollPane scrollTableTips = new JScrollPane();
    scrollTableTips.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    scrollTableTips.setBackground(LayoutFactory.getLayout().getColor("PANEL_BACKGROUND"));
    scrollTableTips.setViewportView(getTableTips());

    return scrollTableTips;
  }


  /**
   * The cell renderer is registered for Object.class, so it applies to every column whose class is
   * not more specific.
   */
  private JTable getTableTips()
  {
    tableTips = new JTable();
    tableTips.removeMouseListener(this);

    tableTips.setDefaultRenderer(Object.class, new TipTableCellRenderer());

    tableTips.setBackground(LayoutFactory.getLayout().getColor("BACKGROUND"));

    tableTips.setRowSelectionAllowed(true);
    tableTips.addMouseListener(this);

    return tableTips;
  }


  /**
   * Each button sits in its own BorderLayout holder inside a centered flow row, so switchEditMode
   * can swap single buttons in place.
   */
  private JPanel getSouthPanel()
  {

    leftBtPn.setLayout(new BorderLayout());
    leftBtPn.add(getBNew());

    middleBtPn.setLayout(new BorderLayout());
    middleBtPn.add(getBedit());

    rightBtPn.setLayout(new BorderLayout());
    rightBtPn.add(getbDelete());

    final JPanel buttonPn = new JPanel();
    buttonPn.setLayout(new FlowLayout(FlowLayout.CENTER));
    buttonPn.add(leftBtPn);
    buttonPn.add(middleBtPn);
    buttonPn.add(rightBtPn);

    return buttonPn;
  }


  private JTabbedPane getTabbedPane()
  {

    final JTabbedPane tabbedpane = new JTabbedPane();
    tabbedpane.add(bundle.getString("Tips.TX2"), getTaEditor().getMainPanel());
    tabbedpane.add(getSettingsTab(), bundle.getString("Tips.TX9"));

    tabbedpane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
    return tabbedpane;
  }


  /**
   * Two-column grid with labels in column 0 and controls in column 1, which takes the extra width.
   * The rows are language, active flag, activation date and lock owner. The grid is placed NORTH
   * so it stays at the top.
   */
  private JPanel getSettingsTab()
  {
    final JPanel settings = new JPanel();

    final JPanel panel = new JPanel();
    settings.setLayout(new BorderLayout());
    panel.setLayout(new GridBagLayout());

    final JLabel labelLanguage = new JLabel(bundle.getString("Tips.TX21"));

    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(10, 5, 0, 10);
    c.gridx = 0;
    c.gridy = 0;
    c.anchor = GridBagConstraints.WEST;
    panel.add(labelLanguage, c);

    c = new GridBagConstraints();
    c.insets = new Insets(10, 5, 0, 0);
    c.gridx = 1;
    c.gridy = 0;
    c.weightx = 1.0;
    c.anchor = GridBagConstraints.WEST;

    panel.add(getCbLanguage(), c);

    final JLabel labelActivate = new JLabel(bundle.getString("Tips.TX18"));

    c = new GridBagConstraints();
    c.insets = new Insets(0, 5, 0, 0);
    c.gridx = 0;
    c.gridy = 1;
    c.anchor = GridBagConstraints.WEST;
    panel.add(labelActivate, c);

    c = new GridBagConstraints();
    c.insets = new Insets(0, 5, 0, 0);
    c.gridx = 1;
    c.gridy = 1;
    c.weightx = 1.0;
    c.anchor = GridBagConstraints.WEST;
    panel.add(getCbActivated(), c);

    labelCalender = new JLabel(bundle.getString("Tips.TX3"));
    c = new GridBagConstraints();
    c.insets = new Insets(0, 5, 0, 0);
    c.gridx = 0;
    c.gridy = 2;
    c.anchor = GridBagConstraints.WEST;
    panel.add(labelCalender, c);

    c = new GridBagConstraints();
    c.insets = new Insets(0, 5, 0, 0);
    c.gridx = 1;
    c.gridy = 2;
    c.weightx = 1.0;
    c.anchor = GridBagConstraints.WEST;
    panel.add(getCalenderPanel(), c);

    labelLocked = new JLabel(bundle.getString("Tips.TX28"));

    c = new GridBagConstraints();
    c.insets = new Insets(10, 5, 0, 10);
    c.gridx = 0;
    c.gridy = 3;
    c.anchor = GridBagConstraints.WEST;
    panel.add(labelLocked, c);

    labelLockedBy = new JLabel();

    c = new GridBagConstraints();
    c.insets = new Insets(10, 5, 0, 10);
    c.gridx = 1;
    c.gridy = 3;
    c.weightx = 1.0;
    c.anchor = GridBagConstraints.WEST;
    panel.add(labelLockedBy, c);

    settings.add(panel, BorderLayout.NORTH);

    settings.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));

    return settings;
  }


  /**
   * Lazily creates calendarVon and the three combos, registers this as their listener and fills
   * them with today's date via setsCalender; they are shown in day, month, year order.
   */
  private JPanel getCalenderPanel()
  {
    if (calenderpanel == null) {
      calenderpanel = new JPanel();
      calendarVon = new GregorianCalendar();
      jComboVonJahr = new JComboBox();
      jComboVonJahr.addActionListener(this);

      jComboVonTag = new JComboBox();
      jComboVonTag.addActionListener(this);

      jComboVonMonat = new JComboBox();
      jComboVonMonat.addActionListener(this);

      setsCalender(System.currentTimeMillis());
      final FlowLayout flowLayout = new FlowLayout();
      flowLayout.setAlignment(FlowLayout.LEFT);
      calenderpanel.setLayout(flowLayout);
      // Limits the day combo's maximum width.
      jComboVonTag.setMaximumSize(new Dimension(10, 0));
      calenderpanel.add(jComboVonTag);
      calenderpanel.add(jComboVonMonat);
      calenderpanel.add(jComboVonJahr);

    }
    return calenderpanel;

  }


  /**
   * Loads time into calendarVon and refills all three combos: years 2000 to 2100, months 01 to 12,
   * and days up to the length of the month of today's date, taken from the separate calendar.
   */
  private void setsCalender(long time)
  {
    final GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(new Date());
    calendarVon.setTimeInMillis(time);
    final int vonJahr = calendarVon.get(Calendar.YEAR);
    final int vonMonat = calendarVon.get(Calendar.MONTH) + 1;

    final int vonTag = calendarVon.get(Calendar.DATE);
    fillTag(jComboVonTag, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    fillJahr(jComboVonJahr, 2000, 2100);
    setSelectedItem(jComboVonJahr, vonJahr);

    fillMonat(jComboVonMonat);
    setSelectedItem(jComboVonMonat, vonMonat);
    setSelectedItem(jComboVonTag, vonTag);

  }


  /**
   * Combo items are zero-padded strings, so numbers below 10 get a leading "0"; for example 7
   * selects "07" and 12 selects "12".
   */
  private void setSelectedItem(JComboBox combo, int item)
  {
    if (item < 10)
      combo.setSelectedItem("0" + item);
    else
      combo.setSelectedItem(item + "");
  }


  /**
   * Fills "01" up to maxTag in the same two-digit form, so that setSelectedItem can match the
   * entries.
   */
  private void fillTag(JComboBox combo, int maxTag)
  {
    combo.removeAllItems();
    for (int i = 1; i <= maxTag; i++) {
      if (i < 10) {
        combo.addItem("0" + i);
      } else
        combo.addItem("" + i);
    }

  }


  /**
   * Years are unpadded, for example "2000" to "2100" inclusive.
   */
  private void fillJahr(JComboBox combo, int minjahr, int maxjahr)
  {
    combo.removeAllItems();
    for (int i = minjahr; i <= maxjahr; i++) {
      combo.addItem("" + i);
    }
  }


  private void fillMonat(JComboBox combo)
  {
    combo.removeAllItems();
    for (int i = 1; i <= 12; i++) {
      if (i < 10)
        combo.addItem("0" + i);
      else
        combo.addItem("" + i);
    }
  }


  /**
   * Lazily creates the editor, registers this panel as a copy-or-move drop target on its editor
   * pane and adds the hyperlink listener.
   */
  private IEditorContainer getTaEditor()
  {
    if (taEditor == null) {
      taEditor = EditorFactory.getEditorContainer(true);
      new DropTarget(taEditor.getEditorPane(), DnDConstants.ACTION_COPY_OR_MOVE, this, true, null);

      Misc.addHyperLinkListener(taEditor.getEditorPane());

      // hide the hyperlink and image buttons of the editor toolbar
      if (taEditor.getToolBar() != null)
        for (int i = 0; i < taEditor.getToolBar().getComponentCount(); i++) {
          final Component c = taEditor.getToolBar().getComponent(i);
          if (c instanceof JButton && c.getName() != null) {
            if (c.getName().equals("btnHyperlink"))
              ((JButton) c).setVisible(false);
            if (c.getName().equals("btnAddImage"))
              ((JButton) c).setVisible(false);

          }

        }

    }
    return taEditor;

  }


  /**
   * Each call builds a new model and row sorter over data, then sizes the rows to their content;
   * views map back to model rows through the sorter.
   */
  public void setTableTips(Vector<Tip> data)
  {

    model = new TipsTableModel(data, columnNames);
    tableTips.setModel(model);
    final TableRowSorter<TableModel> rowSorter = new TableRowSorter<TableModel>(model);
    tableTips.setRowSorter(rowSorter);
    resizeRows(tableTips);

    tableTips.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

  }


  /**
   * Uses a mouse listener instead of an action listener, so mouseClicked toggles the calendar's
   * visibility.
   */
  private JCheckBox getCbActivated()
  {
    if (cbActive == null) {
      cbActive = new JCheckBox();
      cbActive.setSelected(false);
      cbActive.setPreferredSize(bDimension);
      cbActive.setMinimumSize(bDimension);
      cbActive.addMouseListener(this);

    }
    return cbActive;
  }


  private JButton getBNew()
  {
    if (bNew == null) {
      bNew = new JButton(bundle.getString("Tips.TX10"));
      bNew.setToolTipText(bundle.getString("Tips.TX11"));
      bNew.setIcon(LayoutFactory.getLayout().getIcon("NEW_MAIL"));

      bNew.setPreferredSize(bDimension);
      bNew.setMinimumSize(bDimension);
      bNew.addActionListener(this);

    }
    return bNew;
  }


  private JButton getBSave()
  {
    if (bSave == null) {
      bSave = new JButton(bundle.getString("Tips.TX12"));
      bSave.setIcon(LayoutFactory.getLayout().getIcon("OK_SMALL"));
      bSave.setRolloverIcon(LayoutFactory.getLayout().getIcon("OK_OVER_SMALL"));

      bSave.setToolTipText(bundle.getString("Tips.TX13"));
      bSave.setMinimumSize(bDimension);
      bSave.setPreferredSize(bDimension);

      bSave.addActionListener(this);

    }
    return bSave;
  }


  private JButton getbCancel()
  {
    if (bCancel == null) {
      bCancel = new JButton(bundle.getString("Tips.TX19"));
      bCancel.setIcon(LayoutFactory.getLayout().getIcon("CANCEL"));
      bCancel.setRolloverIcon(LayoutFactory.getLayout().getIcon("CANCEL_OVER"));

      bCancel.setToolTipText(bundle.getString("Tips.TX19"));
      bCancel.setMinimumSize(bDimension);
      bCancel.setPreferredSize(bDimension);

      bCancel.addActionListener(this);

    }
    return bCancel;
  }


  private JButton getbDelete()
  {
    if (bDelete == null) {
      bDelete = new JButton(bundle.getString("Tips.TX16"));
      bDelete.setIcon(LayoutFactory.getLayout().getIcon("DELETE"));
      bDelete.setRolloverIcon(LayoutFactory.getLayout().getIcon("DELETE_OVER"));

      bDelete.setToolTipText(bundle.getString("Tips.TX17"));
      bDelete.setMinimumSize(bDimension);
      bDelete.setPreferredSize(bDimension);

      bDelete.addActionListener(this);

    }
    return bDelete;
  }


  private JButton getBedit()
  {
    if (bEdit == null) {
      bEdit = new JButton(bundle.getString("Tips.TX26"));
      bEdit.setIcon(LayoutFactory.getLayout().getIcon("EDIT"));
      bEdit.setRolloverIcon(LayoutFactory.getLayout().getIcon("EDIT_OVER"));

      bEdit.setToolTipText(bundle.getString("Tips.TX26"));
      bEdit.setMinimumSize(bDimension);
      bEdit.setPreferredSize(bDimension);

      bEdit.addActionListener(this);

    }
    return bEdit;
  }


  /**
   * Builds the combo from the available locales and, in parallel, localValues, for example
   * "de_DE". The bundle's current locale is selected initially, falling back to index 0.
   */
  private JComboBox getCbLanguage()
  {
    if (cbLanguage == null) {
      localValues = new Vector<String>();
      int selected = 0;
      int i = 0;
      final Iterator<Locale> itt = MediatrixClientBundle.getAvailableLocales().iterator();
      while (itt.hasNext()) {
        final Locale item = itt.next();
        if (MediatrixClientBundle.getLocale().equals(item))
          selected = i;
        localValues.add(item.getLanguage() + "_" + item.getCountry());
        i++;
      }
      cbLanguage = new JComboBox(MediatrixClientBundle.getAvailableLocales().toArray());
      cbLanguage.setRenderer(new IconBoxRenderer());
      cbLanguage.setSelectedIndex(selected);

    }
    return cbLanguage;
  }


  /**
   * this renderer is used to renderer icons combobox.
   */
  public class IconBoxRenderer extends JLabel implements ListCellRenderer
  {
    private static final long serialVersionUID = 2682307431681560854L;


    public IconBoxRenderer()
    {
      setOpaque(true);
      setHorizontalAlignment(CENTER);
      setVerticalAlignment(CENTER);
    }


    /*
     * This method finds the image & text corresponding to the selected value
     * and returns the label, set up to display the text and image.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
        boolean cellHasFocus)
    {
      final JLabel label = new JLabel();
      final Locale item = (Locale) value;

      if (isSelected) {
        label.setBorder(BorderFactory.createLineBorder(Color.BLUE));
      } else {
        label.setBorder(null);
      }

      label.setHorizontalAlignment(JLabel.LEFT);
      label.setForeground(Color.BLUE);
      label.setBackground(Color.WHITE);

      label.setIcon(LayoutFactory.getLayout().getIcon("LANG_" + item.getLanguage().toUpperCase()));
      label.setText(item.getCountry() + " " + item.getDisplayLanguage(item));

      return label;
    }
  }


  /**
   * Each row gets the largest of the table's default row height and every cell's preferred
   * renderer height plus 4; a cell preferring 40 pixels gives 44. Heights are only set when they
   * differ.
   */
  private void resizeRows(JTable table)
  {
    for (int r = 0; r < table.getRowCount(); r++) {
      int height = table.getRowHeight();

      for (int c = 0; c < table.getColumnCount(); c++) {
        TableCellRenderer renderer = table.getCellRenderer(r, c);
        Component comp = table.prepareRenderer(renderer, r, c);
        int h = comp.getPreferredSize().height + 4;
        height = Math.max(height, h);
      }
      if (table.getRowHeight(r) != height)
        table.setRowHeight(r, height);
    }
  }


  public void dragEnter(DropTargetDragEvent dtde)
  {

  }


  public void dragExit(DropTargetEvent dte)
  {
  }


  /**
   * Reads the dragged string on every dragOver and keeps it in dropedText. Drags without a string
   * flavor, and reads that throw, are rejected with dropedText set to null.
   */
  public void dragOver(DropTargetDragEvent dtde)
  {
    if (dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
      try {
        Transferable t = dtde.getTransferable();
        t.getTransferDataFlavors();
        dropedText = (String) dtde.getTransferable().getTransferData(DataFlavor.stringFlavor);
        dtde.acceptDrag(dtde.getDropAction());
      } catch (Exception e) {
        e.printStackTrace();
        dropedText = null;
        dtde.rejectDrag();
      }
    } else
      dtde.rejectDrag();

  }


  public void dropActionChanged(DropTargetDragEvent dtde)
  {
  }


  /**
   * Inserts the text cached during dragOver at the caret, not at the drop point, and rejects the
   * drop when no text was cached.
   */
  public void drop(DropTargetDropEvent dtde)
  {
    if (dropedText != null) {
      getTaEditor().insert(dropedText, getTaEditor().getCaretPosition());
      dtde.dropComplete(true);
    } else
      dtde.rejectDrop();
  }
}
