/*
 * A read-only JTable that lists text objects for the owning panel. Rows come from the panel's
 * persistence layer and are filtered and merged with integration texts by prepareShowData before
 * the model gets them. Column moves are mirrored into the model's static column map, which the
 * cell renderer reads to find the logical column. A double click or the space key opens the
 * selected object. The context-menu key or a popup trigger checks release permissions for every
 * selected row before offering a multi-release menu.
 */
package de.zalronix.mediatrix.extension.textobjects;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.client.dialog.Start;
import de.zalronix.mediatrix.client.util.Misc;
import de.zalronix.mediatrix.extension.textobjects.viewer.SelfServicePanel;
import de.zalronix.mediatrix.extension.textobjects.viewer.dialog.MultiReleaseAction;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.CursorUtil;
import de.zalronix.mediatrix.util.ERPSUtil;
import de.zalronix.mediatrix.util.EmbeddedImageManager;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableColumnModel;

public class TextObjectTable extends JTable implements MouseListener
{

	private static final long		serialVersionUID	= 825032451823821060L;

	private static ResourceBundle	bundle				= null;

	private SelfServicePanel		parent				= null;
	private TextObjectTableModel	ttm					= null;

	public TextObjectTable( SelfServicePanel parent )
	{
		bundle = MediatrixClientBundle.getBundle(
				"de/zalronix/mediatrix/modules/textobjects/viewer/dialog/Dialog",
				ERPSUtil.myClassLoader );

		this.parent = parent;

		// Passing -1 and an empty string is also what refreshTable passes when no category is
		// chosen.
		List<ITextObject> textObjects = this.parent.getPersistence().getAllTextObjects( -1, "" );
		prepareShowData( textObjects );

		ttm = new TextObjectTableModel( textObjects, parent.getProjectNames() )
		{
			public boolean isCellEditable( int row, int column )
			{
				return false;
			}
		};

		setColumnModel( new DefaultTableColumnModel()
		{
			public void moveColumn( int columnIndex, int newIndex )
			{
				// Swaps the two logical column indices in the shared static map so that view index
				// still resolves to the right data column after the move. The check skips the swap
				// when a column is dropped where it started.
				if( columnIndex != newIndex )
				{
					int tmpOldIndex = ( (Integer) TextObjectTableModel.columnht
							.get( columnIndex ) ).intValue();
					int tmpNewIndex = ( (Integer) TextObjectTableModel.columnht.get( newIndex ) )
							.intValue();
					TextObjectTableModel.columnht.put( newIndex, tmpOldIndex );
					TextObjectTableModel.columnht.put( columnIndex, tmpNewIndex );
				}
				super.moveColumn( columnIndex, newIndex );
			}
		} );

		setModel( ttm );

		setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		addKeyListener( new KeyAction() );

		// The row height equals the default font's point size.
		setRowHeight( UIManager.getFont( "defaultFont" ).getSize() );
	}

	private class KeyAction extends KeyAdapter
	{

		public void keyReleased( KeyEvent e )
		{
			if( Misc.isContextMenu( e ) )
			{
				showPopup( e );
			}
			if( e.getKeyCode() == KeyEvent.VK_SPACE )
			{
				EmbeddedImageManager.deleteTmp();
				showTextObject( e );
			}

		}
	}

	public void showTextObject( InputEvent e )
	{
		CursorUtil.setWait( this, true, "" );
		// This resets the wait cursor after either path. Because a null event fails the instanceof
		// test, the popup branch is reached only for a non-null mouse popup trigger while the
		// table is disabled.
		if( e != null && isEnabled() )
		{
			int selectedRow = getSelectedRow();
			if( selectedRow != -1 )
			{
				TextObjectTableModel totm = (TextObjectTableModel) getModel();
				parent.showTextObject( totm.getDataAt( selectedRow ) );
				repaint();
			}
		}
		else if( e instanceof MouseEvent && ( (MouseEvent) e ).isPopupTrigger() )
		{
			showPopup( e );
		}
		CursorUtil.setWait( this, false, "" );
	}

	public void fireChangedAll()
	{
		ttm.fireChangedAll();
	}

	public void setData( List<ITextObject> list )
	{
		parent.getSearchPanel().checkSelection( list );

		if( ttm != null )
		{
			ttm.setData( list );
		}

		repaint();
	}

	public List<ITextObject> getData()
	{
		return ttm.getData();
	}

	public void refresh()
	{
		repaint();
	}

	public void refreshTable()
	{
		int catId = parent.getCategoryTreePanel().getCategoryID();

		// A category ID of 0 is turned into -1, so it loads the same as the constructor does.
		List<ITextObject> textObjects = parent.getPersistence().getAllTextObjects(
				catId != 0 ? catId : -1, "" );
		prepareShowData( textObjects );
		ttm.setData( textObjects );
		repaint();
	}

	/**
	 * Edits the list in place: it drops objects whose ID also appears in the integration map,
	 * drops project objects the user may not view, appends the integration texts and then sorts by
	 * ascending ID.
	 */
	private void prepareShowData( List<ITextObject> textObjects )
	{
		HashMap<Integer,ITextObject> isTexte = new HashMap<Integer,ITextObject>();
		if( parent.isIntegration() )
		{
			isTexte = parent.loadISTexte();
		}

		Iterator<ITextObject> i = textObjects.iterator();
		while( i.hasNext() )
		{
			ITextObject iTextObject = i.next();
			// Integration versions replace persisted objects with the same ID. Objects with a
			// project ID of 0 or less are always kept.
			if (isTexte.containsKey( iTextObject.getId() )) {
				i.remove();
			} else if (iTextObject.getProjectId() > 0) {
				if (!parent.canViewTextObject( iTextObject.getProjectId() )) 
					i.remove();
			}
		}

		textObjects.addAll( isTexte.values() );

		Collections.sort( textObjects, new Comparator<ITextObject>()
				{
					public int compare( final ITextObject o1, final ITextObject o2 )
					{
						return  o1.getId() - o2.getId();
					}
				} );

		parent.getSearchPanel().checkSelection( textObjects );
	}

	/**
	 * Copies lock owner and lock time onto every loaded object with a matching ID. It does not
	 * repaint or fire model events, so callers must refresh the display.
	 */
	public void changeSperre( ITextObject obj )
	{
		Iterator<ITextObject> iterator = ttm.getData().iterator();
		while( iterator.hasNext() )
		{
			ITextObject itObj = iterator.next();
			if( itObj.getId() == obj.getId() )
			{
				itObj.setLockedBy( obj.getLockedBy() );
				itObj.setLockedAt( obj.getLockedAt() );
			}
		}
	}

	public void mouseClicked( MouseEvent e )
	{
		// A count of 2 or more opens the object. The temporary embedded images are deleted first,
		// as on the space-key path.
		if( e.getClickCount() > 1 )
		{
			EmbeddedImageManager.deleteTmp();
			showTextObject( e );
		}
	}

	public void mouseEntered( MouseEvent e )
	{
	}

	public void mouseExited( MouseEvent e )
	{
	}

	/**
	 * Popup triggers are checked on both press and release because platforms differ on which event
	 * reports the trigger.
	 */
	public void mousePressed( MouseEvent e )
	{
		if( e.isPopupTrigger() )
		{
			showPopup( e );
		}
	}

	private void showPopup( InputEvent e )
	{
		// While in integration mode without integration release rights, no popup is shown at all.
		if(parent.isIntegration() && !parent.integrationRelease())
		{
			Log.debug("Keine Freigaben aus Integration erlaubt!");
			return;
		}
		if( getSelectedRowCount() > 0 )
		{
			TextObjectTableModel totm = (TextObjectTableModel) getModel();
			int[] rows = getSelectedRows();
			List<ITextObject> texts = new ArrayList<ITextObject>();
			for( int i = 0; i < rows.length; i++ )
			{
				// A single row without data cancels the whole popup, not just that row.
				ITextObject itObj = totm.getDataAt( rows[i] );
				if( itObj == null )
					return;

				Log.debug("ISX:> Text: " + itObj.getId() + "/ Projekt: " + itObj.getProjectId());
				Log.debug("ISX:> Integration: " + parent.isIntegration());
				Log.debug("ISX:> Emailtext: " + itObj.isEmailText() );
				Log.debug("ISX:> SelfService: " + itObj.isSelfService() );
				Log.debug("ISX:> EmailFreigeben: " + parent.canEmailReleaseTextObject(itObj.getProjectId()));
				Log.debug("ISX:> SelfServiceFreigeben: " + parent.canSelfServiceReleaseTextObject(itObj.getProjectId()));
				Log.debug("ISX:> IntegrationFreigeben: " + parent.integrationRelease());

				// An email text needs email release rights, and a self-service text needs
				// self-service release rights, both for its project. The first selected row that
				// fails either check shows an information dialog and cancels the popup.
				if(!parent.isIntegration()||(parent.isIntegration()&&parent.integrationRelease()))
					if( ( itObj.isEmailText() && !parent.canEmailReleaseTextObject( itObj
							.getProjectId() ) )
							|| ( itObj.isSelfService() && !parent
									.canSelfServiceReleaseTextObject( itObj.getProjectId() ) ) )
					{
						JOptionPane.showMessageDialog( parent, bundle
								.getString( "TextObjectTable.MX1" ), bundle
								.getString( "TextObjectTable.MX4" ), JOptionPane.INFORMATION_MESSAGE );
						return;
					}
				texts.add( itObj );
			}
			createPopup( e, texts );
		}
	}

	private void createPopup( InputEvent e, List<ITextObject> texts )
	{
		if( texts.size() == 0 )
			return;
		try
		{
			JPopupMenu popup = new JPopupMenu();
			JMenuItem release = new JMenuItem( bundle.getString( "TextObjectTable.MX3" ) );
			Point p = parent.getLocation();
			final MultiReleaseAction mrAction = new MultiReleaseAction( texts, Start.getInstance(),
						p, parent );
			release.setAction( mrAction );
			popup.add( release );
			popup.addPopupMenuListener( new PopupMenuListener(){

				public void popupMenuWillBecomeVisible( PopupMenuEvent paramPopupMenuEvent )
				{
				}

				// The release runs each time the menu is hidden, whether or not the item was
				// chosen.
				public void popupMenuWillBecomeInvisible( PopupMenuEvent paramPopupMenuEvent )
				{
					mrAction.releaseTextObjects();
					
				}

				public void popupMenuCanceled( PopupMenuEvent paramPopupMenuEvent )
				{
				}

			});
			// Any exception while building or showing the menu is reported to the user in a dialog
			// with its message.
			Misc.showPopup( popup, e.getComponent(), e );
		}
		catch( Exception ex )
		{
			JOptionPane.showMessageDialog( parent, ex.getMessage() );
		}
	}

	public void mouseReleased( MouseEvent e )
	{
		if( e.isPopupTrigger() )
		{
			showPopup( e );
		}
	}

}
