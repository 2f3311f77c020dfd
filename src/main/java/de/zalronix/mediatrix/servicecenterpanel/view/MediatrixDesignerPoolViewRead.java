/*
 * Builds the table for the designer pool view: a sortable table with column control and with
 * renderers for dates and numbers. A left double click on a row locks that pool and opens a viewer
 * whose parameter field cannot be edited. The click is passed on to editDocument only if the
 * viewer reports a save.
 */
package de.zalronix.mediatrix.servicecenterpanel.view;

import de.zalronix.contex.dbo.designer.Designer_documentpool;
import de.zalronix.contex.servicecenter.interfaces.IDesignerPoolController;
import de.zalronix.contex.servicecenter.interfaces.IRefreshPanelView;
import de.zalronix.contexdesigner.servicecenter.DocumentPoolViewerSC;
import de.zalronix.contexdesigner.servicecenter.view.DefaultDesignerPoolView;
import de.zalronix.layout.api.ui.ContexTable;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.StringValues;

public class MediatrixDesignerPoolViewRead extends DefaultDesignerPoolView {
	
	private static final long serialVersionUID = 8094202753602177999L;

	public MediatrixDesignerPoolViewRead(IDesignerPoolController controller, IRefreshPanelView refreshView) {
		super(controller, refreshView);
	}

	/**
	 * Creates the table on the first call and returns the same instance afterwards, so the
	 * renderers and the mouse listener are attached only once.
	 */
	protected JTable getTable(){
      if (table == null) {
    	   table = new ContexTable();
    	   table.setColumnControlVisible(true);
    	   table.setSortable(true);
    	
    	   table.setDefaultRenderer(Date.class, new DefaultTableRenderer(DATE_TO_STRING));
    	   table.setDefaultRenderer(Number.class, new DefaultTableRenderer(StringValues.NUMBER_TO_STRING, SwingConstants.LEADING));
    	   table.addMouseListener(new MouseAdapter() {
    	      public void mouseReleased(MouseEvent e) {
    	         // open the document viewer on a left double click into an active row
    	         final int selectedRow = table.getSelectedRow();
    	         // The row check rejects -1, which getSelectedRow returns when no row is selected.
    	         if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && selectedRow >= 0 && selectedRow < table.getRowCount()) {
    	            // Because sorting is on, the view row is mapped back to the model index before
    	            // the pool list is read. For example, if sorting shows model row 5 first, view
    	            // row 0 yields pools.get(5).
    	            Designer_documentpool docPool = controller.getModel().getPools().get(table.convertRowIndexToModel(selectedRow));
    	            controller.lockDocument(docPool);
    	            DocumentPoolViewerSC docViewer = new DocumentPoolViewerSC(controller.getModel().getFullDocPool(), controller.getModel()
    	                  .getContainer());
    	            docViewer.getTxParameterValue().setEditable(false);
    	            // When the lock result reports already, the viewer's save button is turned
    	            // off.
    	            if (controller.getModel().getLockResult().already()) {
    	               docViewer.setSaveButtonEnabled(false);
    	            }
    	            docViewer.setVisible(true);
    	            // The save flag is read after setVisible returns. editDocument receives the
    	            // original mouse event and the pool taken from the list.
    	            if (docViewer.save) {
    	               controller.editDocument(e, docPool);
    	            } 
    	         }
    	      }
    	   });
      }
      return table;
   }

}
