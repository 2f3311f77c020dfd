/*
 * Shows a small dialog with two text fields, one for the dialed number and one for the caller. On
 * OK it sends a single plain-text CALL request over TCP to a listener on the local machine at port
 * 8181. Closing the window instead only records RET_CANCEL and sends nothing. Either way the
 * dialog is hidden and disposed, and getReturnStatus then reports which path closed it. The main
 * method opens it as a standalone modal window that ends the JVM on close.
 */
package de.zalronix.mediatrix.modules.cti.dialog;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class CallClient extends javax.swing.JDialog
{

  private static final long serialVersionUID = -2755445330770171749L;


  /** A return status code - returned if the dialog has been closed without OK */
  public static final int RET_CANCEL = 0;

  /** A return status code - returned if OK button has been pressed */
  public static final int RET_OK = 1;


  /**
   * With modal true, setVisible(true) blocks the caller until doClose hides the dialog, so
   * getReturnStatus can be read right afterwards.
   */
  public CallClient(java.awt.Frame parent,boolean modal)
  {
    super(parent,modal);
    initComponents();
  }


  /**
   * @return the return status of this dialog - one of RET_OK or RET_CANCEL
   */
  public int getReturnStatus()
  {
    return returnStatus;
  }


  private void initComponents()
  {
    // Labels come from the Telefonkontakt bundle; a missing key makes getString throw
    // MissingResourceException while the dialog is being built.
    ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/cti/Telefonkontakt",ERPSUtil.myClassLoader);
    

    okButton = new javax.swing.JButton(  );
    jLabel1 = new javax.swing.JLabel(  );
    jLabel2 = new javax.swing.JLabel(  );
    tonr = new javax.swing.JTextField(  );
    fromnr = new javax.swing.JTextField(  );

    // Closing through the window frame is routed to doClose(RET_CANCEL), so no call request is
    // sent.
    addWindowListener( new java.awt.event.WindowAdapter(  )
                       {
                         public void windowClosing( java.awt.event.WindowEvent evt )
                         {
                           closeDialog( evt );
                         }
                       } );

    getContentPane(  ).setLayout( new java.awt.GridBagLayout(  ) );

    okButton.setText( "OK" );
    okButton.addActionListener( new java.awt.event.ActionListener(  )
                                {
                                  public void actionPerformed( java.awt.event.ActionEvent evt )
                                  {
                                    okButtonActionPerformed( evt );
                                  }
                                } );

    // Places OK in column 2, row 3, anchored bottom right; weighty 1.0 hands all spare vertical
    // space to this row, which pushes the button down.
    java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints(  );
    gridBagConstraints1.gridx = 2;
    gridBagConstraints1.gridy = 3;
    gridBagConstraints1.anchor = java.awt.GridBagConstraints.SOUTHEAST;
    gridBagConstraints1.weighty = 1.0;
    getContentPane(  ).add( okButton,gridBagConstraints1 );

    jLabel1.setText( bundle.getString("Telefonkontakt.DIALEDNUMBER") );
    getContentPane(  ).add( jLabel1,new java.awt.GridBagConstraints(  ) );

    jLabel2.setText( bundle.getString("Telefonkontakt.CALLER") );
    java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints(  );
    gridBagConstraints4.gridx = 0;
    gridBagConstraints4.gridy = 1;
    getContentPane(  ).add( jLabel2,gridBagConstraints4 );

    // tonr, the dialed-number field, spans two columns and stretches horizontally, but without
    // weightx it claims no extra width.
    java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints(  );
    gridBagConstraints3.gridwidth = 2;
    gridBagConstraints3.fill = java.awt.GridBagConstraints.HORIZONTAL;
    getContentPane(  ).add( tonr,gridBagConstraints3 );

    // fromnr, the caller field, sits in column 1 of row 1; weightx 1.0 lets it take the spare
    // width when the dialog grows.
    java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints(  );
    gridBagConstraints2.gridx = 1;
    gridBagConstraints2.gridy = 1;
    gridBagConstraints2.gridwidth = 2;
    gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints2.weightx = 1.0;
    getContentPane(  ).add( fromnr,gridBagConstraints2 );

    pack(  );
  }


  private void okButtonActionPerformed( java.awt.event.ActionEvent evt )
  {
    doClose( RET_OK );
  }


  /** Closes the dialog */
  private void closeDialog( java.awt.event.WindowEvent evt )
  {
    doClose( RET_CANCEL );
  }


  /** Sends the call request to the local CTI listener when the status is RET_OK, and closes the dialog */
  private void doClose( int retStatus )
  {
    // Only the OK path contacts the listener; a failed connect or write is logged, and the dialog
    // still closes with RET_OK.
    if ( retStatus == RET_OK )
    {
    Socket s = new Socket(  );
    try
    {
    s.connect( new InetSocketAddress( "127.0.0.1",8181 ) );
      // For caller 12 and number 34 this writes CALL[FROM:12][TO:34], encoded with the platform
      // default charset; the field text is inserted as typed, with no trimming or validation.
      s.getOutputStream(  ).write( ("CALL[FROM:" + fromnr.getText(  ) + "][TO:" + tonr.getText(  ) + "]").getBytes(  ) );

    }
    catch ( IOException e )
    {
      Log.exception( e );
    }
    finally
    {
      // Closing in finally releases the socket even when connect or write fails.
      try
      {
        s.close(  );
      }
      catch ( IOException e )
      {
        Log.exception( e );
      }
    }
    }
    returnStatus = retStatus;
    setVisible( false );
    dispose(  );
  }


  /**
   * @param args
   *          the command line arguments
   */
  public static void main( String args[] )
  {
    // Builds the dialog on the event dispatch thread. The listener added here exits the JVM on
    // close, after the dialog's own listener has already run doClose(RET_CANCEL).
    java.awt.EventQueue.invokeLater( new Runnable(  )
                                     {
                                       public void run()
                                       {
                                         CallClient dialog = new CallClient( new javax.swing.JFrame(  ),true );
                                     dialog.addWindowListener( new java.awt.event.WindowAdapter(  )
                                     {
                                       public void windowClosing( java.awt.event.WindowEvent e )
                                       {
                                         System.exit( 0 );
                                           }
                                     } );
                                         dialog.setVisible( true );
                                       }
                                     } );
  }

  private int returnStatus = RET_CANCEL;
  private JTextField fromnr;
  private JLabel jLabel1;
  private JLabel jLabel2;
  private JButton okButton;
  private JTextField tonr;


}
