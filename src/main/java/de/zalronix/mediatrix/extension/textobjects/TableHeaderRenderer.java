/*
 * Renders table header cells by first asking the header's default renderer for its label, then
 * adjusting that label. Columns whose name is a key in the name-to-icon map are shown as a centred
 * icon only. Every other column shows an up or down arrow, driven by two boolean flags. Each flag
 * has a setter that fires a property change, so other code can listen to it.
 */
package de.zalronix.mediatrix.extension.textobjects;

import de.zalronix.layout.api.LayoutFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public final class TableHeaderRenderer extends DefaultTableCellRenderer
{

	private static final long	serialVersionUID		= -3145450578578885251L;

	/** Eigenschaft gegen empfindliche Komponenten. */
	public final static String	SORTED_PROPERTY			= "sorted";
	public final static String	ASCENDING_PROPERTY		= "ascending";

	private boolean				sorted;
	private boolean				ascending;

	private final Icon			ascendingIcon;
	private final Icon			descendingIcon;

	/**
	 * Maps a column name to the icon that replaces that header's text; an entry here takes
	 * precedence over any sort arrow.
	 */
	private final Map<String,Icon> stringSet = new HashMap<String,Icon>();
	
	public TableHeaderRenderer()
	{
		super();
		ascending = false;
		sorted = false;
		ascendingIcon = LayoutFactory.getLayout().getIcon("MX_ARROW_UP_GIF");
		descendingIcon = LayoutFactory.getLayout().getIcon("MX_ARROW_DOWN_GIF");
	}



	/**
	 * {@inheritDoc}
	 */
	public Component getTableCellRendererComponent(final JTable table, final Object value,
			final boolean isSelected, final boolean hasFocus, final int row, final int column)
	{
		// Reusing the header's own default renderer keeps the look-and-feel styling, and this
		// class only changes alignment, text and icon on the label it returns.
		final JLabel renderer = (JLabel) table.getTableHeader().getDefaultRenderer()
				.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		renderer.setHorizontalTextPosition(SwingConstants.LEFT);
		renderer.setHorizontalAlignment(SwingConstants.LEFT);
		renderer.setToolTipText((String) value);
	
		// The lookup goes by column name, not index, so a column keeps its icon wherever it is
		// moved. The preferred size is the icon size plus 4 pixels, so a 16x16 icon gives 20x20.
		if( stringSet.containsKey(table.getColumnName(column)) )
		{

			renderer.setToolTipText((String) value);
			renderer.setIcon(stringSet.get(table.getColumnName(column)));
			renderer.setText("");
			renderer.setHorizontalAlignment(SwingConstants.CENTER);
			renderer.setPreferredSize( new Dimension(renderer.getIcon().getIconWidth() + 4, renderer.getIcon().getIconHeight() + 4));
			return renderer;
		}
		else
		{
			// The arrow shows only while sorted is true. Ascending picks the up icon, otherwise
			// the down icon is used, and an unsorted header gets no icon.
			if(sorted && ascending)
			{
				renderer.setIcon(ascendingIcon);
			}
			else if(sorted && !ascending)
			{
				renderer.setIcon(descendingIcon);
			}
			else
			{
				renderer.setIcon(null);
			}
	
			return renderer;
		}
	}

	/**
	 * The old value is captured before the assignment so listeners receive both the old and the
	 * new state.
	 */
	public void setSorted(boolean newValue)
	{
		final Boolean oldV = new Boolean(sorted);
		sorted = newValue;
		firePropertyChange(SORTED_PROPERTY, oldV, new Boolean(sorted));
	}

	public void setAscending(boolean newValue)
	{
		final Boolean oldV = new Boolean(ascending);
		ascending = newValue;
		firePropertyChange(ASCENDING_PROPERTY, oldV, new Boolean(ascending));
	}

}
