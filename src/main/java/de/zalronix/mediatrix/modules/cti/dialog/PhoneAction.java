/*
 * Opens the phone-contact window, an AnswerCallDialog listing the projects in which the current
 * operator holds the telefonkontakt_annehmen permission and is responsible. It is triggered as a
 * Swing action or through run(). The global setting telefon.modal, true by default, picks the
 * mode. In modal mode a JDialog is shown between operatorPause and operatorReStart, with
 * StartAction interruption and stop time recorded around it. Otherwise a single always-on-top
 * JFrame is shown, and it disables the Start window until it is closed. Window position and size
 * are kept in the user profile under phonecontact.
 */
package de.zalronix.mediatrix.modules.cti.dialog;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.main.ExceptionHandler;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.client.dialog.StartAction;
import de.zalronix.mediatrix.client.dialog.singlemode.CustomerDataUpdate;
import de.zalronix.mediatrix.client.util.Repository;
import de.zalronix.mediatrix.data.Permission;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.cti.extension.PhoneContactClientExtension;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class PhoneAction extends AbstractAction implements Runnable
{

  private static final long serialVersionUID = -7036763698257324226L;
  /**
   * Static, so it is shared by every instance. It holds the one non-modal window, lets dialogs
   * refuse to open a second while it is visible, and serves as the parent for error dialogs, even
   * when it is null.
   */
  private static javax.swing.JFrame frame = null;
  /**
   * These are the caller and dialed numbers passed to initKunde; both stay null with the
   * no-argument constructor.
   */
  protected String fromDN;
  protected String toDN;
  protected java.util.ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/cti/Telefonkontakt",ERPSUtil.myClassLoader);



  public PhoneAction()
  {

    // Both constructors register Ctrl+A and the command TELEFON; they differ only in the stored
    // numbers and the icon, which is PHONE_SMALL here and PHONE in the other.
    putValue(
      ACCELERATOR_KEY,
      KeyStroke.getKeyStroke(
        java.awt.event.KeyEvent.VK_A,
        java.awt.event.InputEvent.CTRL_MASK));

    putValue(ACTION_COMMAND_KEY, "TELEFON");

    putValue(MNEMONIC_KEY, new Integer(java.awt.event.KeyEvent.VK_A));
    putValue(NAME, bundle.getString("Telefonkontakt.ACTION.Name"));
    putValue(SHORT_DESCRIPTION, bundle.getString("Telefonkontakt.ACTION.Name"));
    putValue(LONG_DESCRIPTION, bundle.getString("Telefonkontakt.ACTION.Name"));
    putValue(SMALL_ICON, LayoutFactory.getLayout().getIcon("PHONE_SMALL"));

    enabled = true;
  }

  public PhoneAction(String fromnr, String tonr)
  {
    fromDN = fromnr;
    toDN = tonr;
    putValue(
      ACCELERATOR_KEY,
      KeyStroke.getKeyStroke(
        java.awt.event.KeyEvent.VK_A,
        java.awt.event.InputEvent.CTRL_MASK));

    putValue(ACTION_COMMAND_KEY, "TELEFON");

    putValue(MNEMONIC_KEY, new Integer(java.awt.event.KeyEvent.VK_A));
    putValue(NAME, bundle.getString("Telefonkontakt.ACTION.Name"));
    putValue(SHORT_DESCRIPTION, bundle.getString("Telefonkontakt.ACTION.Name"));
    putValue(LONG_DESCRIPTION, bundle.getString("Telefonkontakt.ACTION.Name"));
    putValue(SMALL_ICON, LayoutFactory.getLayout().getIcon("PHONE"));

    enabled = true;
  }
 
  @Override
  public void run()
  {
     actionPerformed( null );
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    // The non-modal window does not block, so no pause, restart or stop time is recorded on this
    // path.
    if( !API.getClientAPI().getServiceCenterAPI().getGlobalBoolean( "telefon.modal",true ) )
    {
      dialogs( false );
      return;
    }
    long stopanfang= System.currentTimeMillis();
    // When preArbeitunterbrechen returns false, nothing is opened and postArbeitunterbrechen is
    // not called.
    if( !StartAction.preArbeitunterbrechen() ) return;
    try
    {
      // The Question under dieFrage takes precedence over one under Frage_Sperrung; with neither,
      // subproject 0 and zero ids are used. Each branch pauses the operator and stores the
      // subproject id as a string under operatorPause, for example "12" for subproject 12. It then
      // blocks in the modal dialog, and only after the dialog closes does it restart with the same
      // subproject, question id and type and remove the marker.
      if( Repository.hasObject( "dieFrage" ) )
      {
        int teilprojektid = ( (Question) Repository.getObject( "dieFrage" ) ).getSubprojectId();
        int frageid = ( (Question) Repository.getObject( "dieFrage" ) ).getId();
        int eMailTyp = ( (Question) Repository.getObject( "dieFrage" ) ).getType();
        API.getClientAPI().getOperatorAPI()
          .operatorPause( teilprojektid );
        Repository.putObject( "operatorPause",
          "" + teilprojektid );
        dialogs( true );
        API.getClientAPI().getOperatorAPI()
          .operatorReStart( teilprojektid, frageid, eMailTyp );
        Repository.removeObject( "operatorPause" );
      }
      else if( Repository.hasObject( "Frage_Sperrung" ) )
      {
        int teilprojektid = ( (Question) Repository.getObject( "Frage_Sperrung" ) )
          .getSubprojectId();
        int frageid = ( (Question) Repository.getObject( "Frage_Sperrung" ) ).getId();
        int eMailTyp = ( (Question) Repository.getObject( "Frage_Sperrung" ) ).getType();
        API.getClientAPI().getOperatorAPI()
          .operatorPause( teilprojektid );
        Repository.putObject( "operatorPause",
          "" + teilprojektid );
        dialogs( true );
        API.getClientAPI().getOperatorAPI()
          .operatorReStart( teilprojektid, frageid, eMailTyp );
        Repository.removeObject( "operatorPause" );
      }
      else
      {
        API.getClientAPI().getOperatorAPI()
          .operatorPause( 0 );
        Repository.putObject( "operatorPause", "0" );
        dialogs( true );
        API.getClientAPI().getOperatorAPI()
            .operatorReStart( 0, 0, 0 );
        Repository.removeObject( "operatorPause" );
      }
    }
    catch( Exception ex )
    {
      ExceptionHandler.displayException( frame, ex );
      de.zalronix.mediatrix.modules.tools.logger.Log.exception( ex, true );
    }  
    // The stop time and postArbeitunterbrechen also run after a caught exception.
    CustomerDataUpdate.addStopTime(stopanfang);
    StartAction.postArbeitunterbrechen();
  }

  private void dialogs(boolean modal)
  {
    java.awt.Window pr = null;
    try
    {
      AnswerCallDialog telDiag = null;
      List<ProjectInfo> all_projects = API.getClientAPI().getProjectAPI().loadProjectInfos();
      java.util.List<ProjectInfo> projektListe = new ArrayList<ProjectInfo>();
      if(modal)
      {
        // On the modal path, pr.setVisible(true) below blocks until the dialog closes, which is
        // what lets actionPerformed restart the operator afterwards.
        JDialog d = new JDialog();
        pr=d;
        d.setTitle(bundle.getString("Telefonkontakt.TITLE"));
        d.setModal(true);
        d.setIconImage(LayoutFactory.getLayout().getImage("ICON"));
        telDiag = new AnswerCallDialog(d);
        d.getContentPane().add(telDiag, java.awt.BorderLayout.CENTER);
        d.pack();
      }
      else
      {
        // A second non-modal request while the frame is visible returns at once without creating a
        // window.
        if(frame!=null && frame.isVisible()) return;
        frame=new JFrame();
        // The Start window stays disabled while the frame exists; windowClosed, fired on disposal
        // through DISPOSE_ON_CLOSE or an explicit dispose, enables it again.
        de.zalronix.mediatrix.client.dialog.Start.getInstance().setEnabled(false);
        pr=frame;
        frame.setAlwaysOnTop(true);
        frame.addWindowListener(new WindowAdapter()
        {
          @Override
          public void windowClosed(WindowEvent e)
          {
            de.zalronix.mediatrix.client.dialog.Start.getInstance().setEnabled(true);
          }
         
        });
        frame.setTitle(bundle.getString("Telefonkontakt.TITLE"));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setIconImage(LayoutFactory.getLayout().getImage("ICON"));
        telDiag = new AnswerCallDialog(frame);
        frame.getContentPane().add(telDiag, java.awt.BorderLayout.CENTER);
        frame.pack();
      }
      // Keeps projects where the operator has the project-scoped permission and is also
      // responsible. For example, permission in projects 3 and 5 but responsibility only in 5
      // leaves [5].
      for(ProjectInfo projekt : all_projects)
      {
        int currentProjectId = projekt.getId(  );
        Permission r = new Permission( "telefonkontakt_annehmen",true,currentProjectId );
        if( API.getClientAPI().getConnectionAPI().getCurrentOperator().hasPermission( r ) )
        {
          if( !API.getClientAPI().getConnectionAPI().getCurrentOperator()
            .isResponsibleInProject( currentProjectId ) )
            continue;
          projektListe.add(projekt);
        }
      }
      telDiag.setProjektListe(projektListe);
      // Without the permission in any project, the operator sees an information message, and the
      // still-hidden window is disposed.
      if(!API.getClientAPI().getConnectionAPI().getCurrentOperator()
         .hasAnyPermission( new String[]{"telefonkontakt_annehmen"}))
      {
        JOptionPane.showMessageDialog( de.zalronix.mediatrix.client.dialog.Start.getInstance(),bundle.getString("Telefonkontakt.PERMISSION"),"Information",JOptionPane.INFORMATION_MESSAGE );
        pr.dispose();
        return;
      }
      // The first permitted project is preselected and the window is shown
      for(Iterator<ProjectInfo> projektIt = projektListe.iterator();projektIt.hasNext();)
      {
        ProjectInfo p =  projektIt.next();
        Permission r = new Permission( "telefonkontakt_annehmen",true,p.getId(  ) );
        if( API.getClientAPI().getConnectionAPI().getCurrentOperator().hasPermission( r ) )
        {
          // This repeats the filter's permission test, so in practice the loop stops at the first
          // listed project. init(p) runs only when no dialed number is given or that project's
          // config answers it; initKunde and showing the window happen either way.
          if(toDN==null || ( PhoneContactClientExtension.getClientAPI().getConfig( p ).answersDN( toDN ) ) )
            telDiag.init(p);
          telDiag.initKunde( fromDN,toDN );
          setSize(pr);
          pr.setVisible(true);
          return;
        }                
      }
      // This is reached when no listed project passed the test; a project id of 0 from the dialog
      // then closes the unused window.
      if(telDiag.getProjectId()==0)
      {
        pr.dispose();
        return;
      }
      telDiag.initKunde( fromDN,toDN );
      setSize(pr);
      telDiag.setVisible(true);
    }
    catch( Exception e )
    {
      // Errors are logged and shown with the static frame as parent, and any created window is
      // disposed.
      de.zalronix.mediatrix.modules.tools.logger.Log.exception( e,true );
      ExceptionHandler.displayException( frame, e );
      if(pr!=null) pr.dispose();
    }  
    return;
  }

  private void setSize( java.awt.Window window )
  {
    java.awt.Point p = de.zalronix.base.client.UserProfile.getUserProfile().getLocation( "phonecontact" );
    java.awt.Dimension d = de.zalronix.base.client.UserProfile.getUserProfile().getSize( "phonecontact" );
    de.zalronix.base.client.UserProfile.getUserProfile().correctLocationAndSize( p, d );
    // A location is applied only when both coordinates are non-zero, so a saved point (0, 250) is
    // ignored; a size likewise needs both width and height non-zero.
    if(p.x != 0 && p.y != 0)window.setLocation( p );
    if(d.width != 0 && d.height != 0)window.setSize(d);
    // Saves size and location when the user closes the window; a programmatic dispose does not
    // fire windowClosing, so nothing is saved then.
    window.addWindowListener( new java.awt.event.WindowAdapter()
    {
      @Override
      public void windowClosing( java.awt.event.WindowEvent e )
      {
        de.zalronix.base.client.UserProfile.getUserProfile().setSize( "phonecontact", e.getWindow().getSize() );
        de.zalronix.base.client.UserProfile.getUserProfile().setLocation( "phonecontact", e.getWindow().getLocation() );
      }
    } );
  }

  /** The action always stays enabled, whatever state is requested. */
  public void setEnabled( boolean b )
  {
    // The argument is ignored, and assigning the inherited field directly fires no property change
    // event.
    enabled = true;
  }
}
