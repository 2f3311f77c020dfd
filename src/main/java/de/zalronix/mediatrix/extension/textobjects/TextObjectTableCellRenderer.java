/*
 * Renders a data cell of the text-object table as a fresh text field or label for each call. It
 * maps the view column to a logical column through the model's static column map. Colours are
 * chosen by selection, row parity, status code and expiry. The language column and locked entries
 * in column 1 get icons.
 */
package de.zalronix.mediatrix.extension.textobjects;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.data.Language;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.awt.Color;
import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Klasse für die Darstellung einer Zelle in der Result-Tabelle
 */
public class TextObjectTableCellRenderer implements TableCellRenderer
{
	
	private int tmpInt = 1; 
	
	private final ResourceBundle bundle = MediatrixClientBundle.getBundle( "de/zalronix/mediatrix/modules/textobjects/viewer/dialog/Dialog", ERPSUtil.myClassLoader );
	
	public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
	{
		// Both components are created on every call, so no state carries over between cells.
		JLabel label = new JLabel();
		JTextField field = new JTextField();
		field.setOpaque(true);
		field.setBorder(null);
		field.setBackground( Color.white );
		// The view index is replaced by the logical column from the static map that the table
		// updates on column moves. The checks for column 7 and column 1 below therefore follow the
		// data, not the screen position.
		column = ( (Integer) TextObjectTableModel.columnht.get( new Integer( column ) ) ).intValue();
		if( value instanceof String )
			field.setText( (String) value );
		else if( value instanceof Integer )
			field.setText(value.toString()); 
		ITextObject textObject = ( (TextObjectTableModel) table.getModel() ).getDataAt( row );
		if( textObject == null )
			return null;
		// A selected cell uses the layout's MARKED colour with white text, and no status colour is
		// applied.
		if( isSelected )
		{
			label.setBackground( LayoutFactory.getLayout().getColor( "MARKED" ) );
			field.setBackground( LayoutFactory.getLayout().getColor( "MARKED" ) );
			label.setForeground( Color.WHITE );
			field.setForeground( Color.WHITE );
		}
		else
		{
			// Unselected rows alternate: even rows are white and odd rows are #eeeeee, so row 3 is
			// light grey.
			label.setBackground( row % 2 == 0 ? Color.WHITE : Color.decode("#eeeeee"));
			field.setBackground( row % 2 == 0 ? Color.WHITE : Color.decode("#eeeeee"));
			// Status 2 is drawn green, 3 grey, 4 orange, and any other status black.
			if( textObject.getStatus() == 2 )			
			{
				label.setForeground( Color.decode( "#006600" ) );
				field.setForeground( Color.decode( "#006600" ) );
			}
			else if( textObject.getStatus() == 3 )
			{
				label.setForeground( Color.decode("#666666"));
				field.setForeground( Color.decode("#666666"));
			}
			else if( textObject.getStatus() == 4 )
			{
				label.setForeground( Color.decode( "#ff8800" ) );
				field.setForeground( Color.decode( "#ff8800" ) );				
			}
			else
			{
				label.setForeground( Color.BLACK );
				field.setForeground( Color.BLACK );
			}
		}
		TableColumnModel cm = table.getColumnModel();
		for( int i = 0; i < cm.getColumnCount(); i++ )
		{
			TableColumn tc = cm.getColumn( i );
			if( tc.getHeaderValue().equals( bundle.getString( "TextObjectTableModel.MX2" ) ) )
			{
				tmpInt = 1;		
				
			}
		}	
		if( column == 7 )
		{
			if(textObject.getLanguage() >= 0)
			{
				label.setIcon( LayoutFactory.getLayout().getIcon(  "LANG_"+Language.getLanguageShort( textObject.getLanguage() ).toUpperCase() ));
				label.setHorizontalAlignment( SwingConstants.CENTER );
			}
			label.setOpaque( true );
			return label;
		}
		else if( textObject.getLockedAt() > 0 && column == 1 && ((String)value).length() > 0 ) 			
		{
			// A locked object shows a lock icon on a MARKED background in logical column 1, but
			// only when the cell text is non-empty.
			label.setIcon( LayoutFactory.getLayout().getIcon( "LOCK" ));
			label.setBackground( LayoutFactory.getLayout().getColor( "MARKED" ));
			label.setOpaque( true );
			label.setHorizontalAlignment( SwingConstants.LEFT );
			return label;
		}
		else if( textObject.getValidTo() < System.currentTimeMillis() && textObject.getStatus() != 3)
		{
			// This check runs after the selection colours, so an expired object whose status is
			// not 3 turns dark red even when it is selected.
			label.setForeground( Color.red.darker() );
			field.setForeground( Color.red.darker() );
		}
		return field;
	}
}
