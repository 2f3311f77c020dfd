/*
 * Embeds the editor of a local office installation in a Swing dialog that acts as the letter view
 * for answering a question. With a question and answer email, the constructor builds a visible
 * editor frame. It restores any earlier document from the question's "OpenOffice" meta information
 * through a temp .odt file. Without them, it only pre-starts the shared office application using a
 * throwaway document. Saving resolves MX tags in the document text, stores the document to a temp
 * file, copies its bytes into meta information and deletes the file. Most interface methods are
 * empty or return fixed values.
 */
package de.zalronix.mediatrix.modules.openoffice;

import ag.ion.bion.officelayer.NativeView;
import ag.ion.bion.officelayer.application.IApplicationAssistant;
import ag.ion.bion.officelayer.application.ILazyApplicationInfo;
import ag.ion.bion.officelayer.application.IOfficeApplication;
import ag.ion.bion.officelayer.application.OfficeApplicationRuntime;
import ag.ion.bion.officelayer.desktop.IDesktopService;
import ag.ion.bion.officelayer.desktop.IFrame;
import ag.ion.bion.officelayer.document.DocumentDescriptor;
import ag.ion.bion.officelayer.document.IPersistenceService;
import ag.ion.bion.officelayer.internal.application.ApplicationAssistant;
import ag.ion.bion.officelayer.text.ITextDocument;
import ag.ion.noa.NOAException;
import ag.ion.noa.frame.IDispatchDelegate;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.MetaInformationFactory;
import de.zalronix.mediatrix.api.interfaces.IEditorContainer;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.ILetterView;
import de.zalronix.mediatrix.api.interfaces.ITextObjectDocumentParent;
import de.zalronix.mediatrix.client.dialog.objects.answer.AnswerEmail;
import de.zalronix.mediatrix.client.dialog.objects.answer.CannotResolveMXTagsException;
import de.zalronix.mediatrix.client.dialog.objects.answer.MailParserClient;
import de.zalronix.mediatrix.client.dialog.operate.QuestionAnswer;
import de.zalronix.mediatrix.client.util.ActionCodes;
import de.zalronix.mediatrix.client.util.Misc;
import de.zalronix.mediatrix.client.util.Repository;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.MXTagTable;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Acts as an ILetterView only for the office document; the e-mail fields of the interface are not
 * kept here.
 */
public class OpenOffice extends JDialog implements ILetterView {
	
	/**************************************************************************
	 *                       Definition der Variablen                         *
	 *************************************************************************/

	// Parentobjekt
	private JFrame parentStart;
	
	// Interne Objekte		
	public static IOfficeApplication officeApplication = null;	
	/**
	 * Set by constructOOOFrame inside fillNOAPanel and used there to disable commands and attach
	 * dispatch delegates.
	 */
	private IFrame            officeFrame        = null;
	/**
	 * Stays null until fillNOAPanel creates it, and is set back to null by shutdown and after the
	 * pre-start, so setOOOText and getOOOText may only run between those points.
	 */
	private ITextDocument     document           = null;	
	/**
	 * Holds the native view the office frame draws into; the constructor adds it to the content
	 * pane before fillNOAPanel fills it.
	 */
	private final JPanel 	noaPanel 		   = new JPanel();

	// Variablen belegt aus den System-Properties, sonst aus der GLOBAL konfiguration
	static final String tempPath= System.getProperty("oop.path.temp", API.getClientAPI().getServiceCenterAPI().getGlobalString("oop.path.temp",""));
	/**
	 * A system property wins over the global configuration; if both are missing the value is
	 * empty, paraCheck fails and the constructor sets up nothing.
	 */
	final String libPath= System.getProperty("oop.path.lib", API.getClientAPI().getServiceCenterAPI().getGlobalString("oop.path.lib",""));
	final String installPath= System.getProperty("oop.path.install", API.getClientAPI().getServiceCenterAPI().getGlobalString("oop.path.install",""));
	
	/**
	 * Needed by saveAction for variable resolution and by getAnswer; may be null in the pre-start
	 * case.
	 */
	AnswerEmail awem=null;// Antwortobjekt fuer Basis-Info 
	public Question question = null;
	private final ResourceBundle bundle	= MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/openoffice/Openoffice", ERPSUtil.myClassLoader);
	/**
	 * Only created in the visible branch, so getEditorContainer returns null after a pre-start.
	 */
	OpenOfficeEditor editor = null;

	// Kennzeichnet den Vorstart des OOO ohne Dokument
	private boolean preStart = false; 
		
	/**************************************************************************
	 *                          Standard-Konstruktor                          *
	 *************************************************************************/	
	/**
	 * @param parent das parentobj.
	 * @param currentQuestion Question Vater des Dialoges
	 * @param ae AntwortEmail Vater der Antwort in Email-Form
	 */
	public OpenOffice(final JFrame parent , Question currentQuestion, AnswerEmail ae){
		super(parent);
		this.setIconImage(LayoutFactory.getLayout().getImage("ICON"));
		this.setAntwortEmail(ae);
		this.setQuestion(currentQuestion);
		// With any of the three paths blank, the dialog stays empty and only the answer email and
		// question are stored.
		if (paraCheck(tempPath,installPath,libPath)) {
			// Either argument missing means pre-start: the office application is loaded ahead of
			// time without a lasting document.
			if (currentQuestion == null || ae == null) {
				preStart = true;
				this.setFocusable(false);
				this.setUndecorated(true);
				this.setModal(false);
				parentStart = parent;
				this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
				this.getContentPane().setLayout(new GridLayout());
				this.setTitle(" ");	
				this.getContentPane().add(noaPanel);
				// Zero size, no decoration and an off-screen location keep the dialog out of view
				// although fillNOAPanel makes it visible.
				this.setSize(0,0);
				this.setEnabled(false);
				this.setLocation(999999,9999999);
				
				// wenn die zwei Parameter nicht gesetzt sind, wird das OOO
				// ohne erzeugtes Dokument gestartet!
				fillNOAPanel(null);
				// Relies on parentStart set above to place its notice dialog.
				startUp();
				if (document != null) {
					document.close();
				}
				document = null;
				this.setVisible(false);			
				
			}else{	
				preStart = false;
				this.setFocusable(true);		
				this.setModal(false);
				parentStart = parent;
				this.getContentPane().setLayout(new GridLayout());
				this.setTitle("RE: "+ currentQuestion.getSubject());				
				this.getContentPane().add(noaPanel);
				this.setSize(500,450);				
				// The window listener below handles closing, so the dialog is not disposed by the
				// window system.
				this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
				this.addWindowListener(new WindowAdapter(){
					// Closing the window without the save button tells the QuestionAnswer dialog
					// to cancel its answer, so both views stay consistent.
					public void windowClosing(WindowEvent evt) {
						// Falls die speichernbutton nicht
						// angeklickt wurde, wird der editor geschlossen, und
						// dies muss auf dem antwort_faListe auch passieren!
						if ((!preStart) && Repository.hasObject("OperatorModus")){
							Object operatorModus = Repository.getObject("OperatorModus");
							if (operatorModus instanceof QuestionAnswer){
								QuestionAnswer fa = ((QuestionAnswer)operatorModus);
								fa.jb_cancel_proxy(false);
							}						
						}					
					}
					public void windowClosed(WindowEvent evt) {	
					}
				});
				// Hidden first, then fillNOAPanel shows the dialog again once the office frame
				// exists.
				this.setVisible(false);
				fillNOAPanel(currentQuestion);
				// Created after the panel is filled so the editor container wraps a dialog that
				// already has its document.
				editor = new OpenOfficeEditor(this);			
			}
		}
	}	
		
	/**************************************************************************
	 *                          Getter, Setter und Build                      *
	 *************************************************************************/	

	/** Schreibt den Text in das Dokument
	* @param text der reinzuschreibende Text
	* @param actioncode ob text aus AC kommt boolean
	*/	
	public void setOOOText(String text , Boolean actioncode) {
        // Appends with a space when the document holds more than one character and the text is not
        // from an action code; otherwise replaces everything. Example: "Hi" plus "there" gives "Hi
        // there"; with actioncode true the result is "there".
        if (((document.getTextService().getText().getText().length()) > 1) && (!actioncode)){
        	document.getTextService().getText().setText(document.getTextService().getText().getText()+" "+text);
        }else{        
        	document.getTextService().getText().setText(text);
        }
	}
	
	/** Holt Text in Document
	 * @return String der Text in Dokument
	 */	
	public String getOOOText() {
		return document.getTextService().getText().getText();
	}
		
	/**
	 * Zerstoert den OOO fuer die aktuelle Question
	 */
	private void shutdown() {
		// Uses the current question to rebuild the same temp path saveAction writes, so a leftover
		// file is removed.
		Question quest = getQuestion(); 
		if (document != null){
			document.close();
		}		
        String destination =tempPath+"VID"+quest.getCaseId()+"FID"+quest.getId()+".odt";
		deleteOOPfile(destination);
		document = null;
		setVisible(false);
	}

	/** Bereitet das OOO fuer das Erscheinen vor
	* @param frage Question oder null
	* @return JPanel Panel mit OOO
	*/
	public JPanel fillNOAPanel(Question frage){		
        try {
  			// The static application is started once and shared by all dialogs of this class.
  			if (officeApplication == null){        		
  				officeApplication = startOOO();  
  			}    			
    		setVisible(true);
    		officeFrame = constructOOOFrame(officeApplication, noaPanel);
    		// nicht gewuenschte Befehle deaktivieren
			officeFrame.disableDispatch(".uno:CloseDoc");
			officeFrame.disableDispatch(".uno:SaveAs");
			officeFrame.disableDispatch(".uno:Quit");
			officeFrame.disableDispatch(".uno:CloseWin");
			officeFrame.disableDispatch(".uno:NewDoc");
			officeFrame.disableDispatch(".uno:AddDirect");
			officeFrame.disableDispatch(".uno:AutoPilotMenu");
			officeFrame.disableDispatch(".uno:RecentFileList");
			officeFrame.disableDispatch(".uno:Navigator");
			officeFrame.disableDispatch(".uno:SendMail");

			// Open is redirected to the MX tag dialog for the current question, which is null in
			// the pre-start case.
			officeFrame.addDispatchDelegate(".uno:Open", new IDispatchDelegate(){
	            public void dispatch(Object[] objects)
	         	{
	                   new OpenOfficeMxTag(OpenOffice.this,frage);
	            }});        					

			if (frage != null){   						
				// Save is routed to the QuestionAnswer dialog's "speichern" button, so saving
				// always takes that dialog's path, which can reach saveAction.
				officeFrame.addDispatchDelegate(".uno:Save", new IDispatchDelegate(){
		            public void dispatch(Object[] objects)
		         	{
		            	Object modus = Repository.getObject("OperatorModus");
	        			
	        			if (modus instanceof QuestionAnswer){
	        				QuestionAnswer fa = ((QuestionAnswer)modus);
	        				((JButton) fa.getButton("speichern")).doClick();
	        			}
		            }});			
    						
				// Needed after adding delegates so the frame uses the disabled and redirected
				// commands.
				officeFrame.updateDispatches();			
				document = (ITextDocument) officeApplication.getDocumentService().constructNewDocument(officeFrame,"Text Document", DocumentDescriptor.DEFAULT);
				// A stored document is written to "<tempPath>VID<caseId>FID<id>.odt" and then
				// inserted; e.g. tempPath "/tmp/", case 12, question 34 gives
				// "/tmp/VID12FID34.odt".
				if (frage.getMetaInformation("OpenOffice") != null){						
			        String destination =tempPath+"VID"+frage.getCaseId()+"FID"+frage.getId()+".odt";
					loadMetainfo(destination,frage);

					if (fileCheck(destination)){
						getVorlage(destination);
					}							
				}						
			} else {
				// Without a question only a blank document is made, with no Save delegate.
				document = (ITextDocument) officeApplication.getDocumentService().constructNewDocument(officeFrame,"Text Document",
				DocumentDescriptor.DEFAULT);				
			}		
            noaPanel.setVisible(true);            
			return noaPanel;			  
        } catch (Throwable  throwable) {        		
            Log.exceptionThrowable(throwable);
            noaPanel.add(new JLabel(  "An error occured while creating the NOA panel: "+ throwable.getMessage()));        	   
			return noaPanel;			            
        }
	}
	
	/** Startet die lokale OpenOffice-Installation
	* @throws Throwable
	* @return IOfficeApplication
	*/
	private IOfficeApplication startOOO() throws Throwable  {
	    	// The native library path must be set before the assistant and native views are
	    	// created.
	    	System.setProperty("noa.native.lib.path",libPath);
	    	IApplicationAssistant applicationAssistant = new ApplicationAssistant(libPath);
	    	ILazyApplicationInfo[] appInfos  = applicationAssistant.getLocalApplications();
    		setVisible(true);
	    	// An empty list only prints a message; startup continues with the configured install
	    	// path.
	    	if (appInfos.length < 1){
	    		System.err.println("Fehler kann das nicht laden!");
	    	}    	
			// A "local" application rooted at installPath; activate launches it and returns once
			// it is ready for use.
			final HashMap<String, String> configuration = new HashMap<String, String>();
			configuration.put("home", installPath);
			configuration.put("type", "local");
			IOfficeApplication officeAplication = OfficeApplicationRuntime.getApplication(configuration);
			officeAplication.setConfiguration(configuration);				
			officeAplication.activate();
	    	return officeAplication;	
	}
	
	/** Setzt Klasse in zu fuellendes Panel
	* @param officeApplication OOO
	* @param parent JPanel
	* @throws Throwable
	* @return IFrame
	*/
	private IFrame constructOOOFrame(IOfficeApplication officeApplication,final JPanel parent) throws Throwable  {		
		System.setProperty("noa.native.lib.path",libPath);
		// The native view is sized 5 pixels smaller than the panel in each direction, once now and
		// again on every resize by the listener.
		final NativeView nativeView = new NativeView(libPath);
		parent.add(nativeView);		

		// Im Layout muss die größe verändert werden
		parent.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {					
				nativeView.setPreferredSize(new Dimension( (parent.getWidth() - 5) , (parent.getHeight() - 5)));
				parent.getLayout().layoutContainer(parent);	
			}
		});
				
		nativeView.setPreferredSize(new Dimension( (parent.getWidth() - 5) , (parent.getHeight() - 5)));		
		parent.getLayout().layoutContainer(parent);
		
		// Main mittels Desktop erzeugen		
		final IFrame mOfficeFrame = officeApplication.getDesktopService().constructNewOfficeFrame(nativeView);
		parent.setEnabled(true);
		parent.validate();
		
		return mOfficeFrame;
	}

	/**
	* Terminiert das Programm.
	*/
	private void terminate() {		
		// The document is closed and its temp file removed before the shared application is
		// terminated; failures there are only logged.
		shutdown();
		try {	
			IDesktopService desktopService = officeApplication.getDesktopService();
			desktopService.terminate();
		} catch(Exception ex) {
			Log.exception(ex);
		}
	}

	/**************************************************************************
	 *                          Methoden                                      *
	 *************************************************************************/	

	/** Laedt Datei in OOO
	 * @param url Pfad zur zu oeffnenden Datei
	 */
	public void getVorlage(String url) {
		try {
			// Clears the text first, then inserts the file at the start, so the document holds
			// only the file's content.
			setOOOText("", false);
			document.getViewCursorService().getViewCursor().getTextCursorFromStart().insertDocument(url);
		} catch (NOAException e) {	
			Log.exception(e);
		}	
	}
	
	/** Ueberprueft ob die Datei existiert
	 * @param filePath
	 * @return boolean
	 */
	public boolean fileCheck(String filePath){
		// True only when the path exists, whether file or directory.
		boolean check=false;
		File fileToCheck = new File(filePath);
		if(fileToCheck.exists()){
			check=true;
		}else{
			return check;
		}
		return check;
	}

	public boolean paraCheck(String tempPath , String installPath, String libPath){
		 // Each path is trimmed, so a value of only spaces counts as missing, e.g. tempPath "  "
		 // returns false.
		 if ((tempPath.trim().length()==0)||(installPath.trim().length()==0)||(libPath.trim().length()==0)){
			 Log.message("Open Office wird nicht gestartet !!!");		
			 Log.message("tmpPath : "+tempPath);
			 Log.message("installpath : "+installPath);
			 Log.message("libpath : "+libPath);
			 return false;
		 }else {
			 Log.message("tmpPath : "+tempPath);
			 Log.message("installpath : "+installPath);
			 Log.message("libpath : "+libPath); 
			 return true;
			 }
	}
	
	/**
	* Loest die MX-Tags im Dokument auf, speichert es als temporaere Datei ab
	* und aktualisiert damit die Meta-Info der Frage
	* @param faSaveAction Boolean für Übergabe mittel QA
	*/
	public void saveAction(boolean faSaveAction){
	
		try {
			// Order matters: tags are resolved into the document before it is stored, so the saved
			// file and meta information hold the resolved text.
			Question quest = getQuestion(); 
			if(quest !=null){
				mxParse(quest, getOOOText());
                // parse die MX-Variablen
				ActionCodes.resolveVariables(getAntwortEmail());
		        IPersistenceService persistenceService = this.document.getPersistenceService(); 
		        String destination =tempPath+"VID"+quest.getCaseId()+"FID"+quest.getId()+".odt";
		        persistenceService.store(destination);
				saveMetainfo(destination,quest);
				// When called from the QuestionAnswer save, that dialog stores the question;
				// otherwise it is stored, marked saved, given the operator login and logged here.
				if (!faSaveAction){	
					API.getClientAPI().getQuestionAPI().store(quest);
					quest.setAnswerSaved(true);
					quest.setOperator(API.getClientAPI().getConnectionAPI().getCurrentOperator().getLogin());
					API.getClientAPI().getQuestionAPI().saveInLog(quest);
				}
				// Skipped when an earlier step throws, since the exception jumps to the catch.
				deleteOOPfile(destination);
				Log.message(" finished saveAction ! ");
			}		
		} catch (Exception e) {
			Log.exception(e);
		}
	}	

	/** Saves the OOO-Template in MetaInformation	 
	*  @param destination Name der Datei
	*  @param quest Question Container der MetaInfo
	*  @throws Exception
	*/
	public void saveMetainfo (String destination, Question quest) throws Exception{
		// Reads the stored file into a buffer of the file's length and saves it under the
		// "OpenOffice" key; the question is stored here whatever faSaveAction is.
		File tmpFile = null;
		FileInputStream fis = null;
		byte [] buffer =null ;

		tmpFile = new File(destination);
		fis = new FileInputStream(tmpFile);
		buffer = new byte [(int)tmpFile.length()];
		fis.read(buffer);
		MetaInformationInt metainfo = MetaInformationFactory.createMetaInformation("OpenOffice");
		metainfo.setContent(buffer);
		fis.close();
		metainfo.setEmailId(quest.getEmailId());
		quest.setMetaInformation(metainfo);
		API.getClientAPI().getQuestionAPI().store(quest);  
	}
	
	/** Ladet Datei fuer OOO
	 * @param pfad der Pfad des zu speichernden Speicherortes
	 * @param quest Question Container fuer Metainfo
	 * @throws Exception Exception
	 */
	public void loadMetainfo (String pfad, Question quest) throws Exception{
		// Overwrites the file at pfad with the binary content of the question's "OpenOffice" meta
		// information.
		FileOutputStream fos = null;
		byte [] buffer = null;

		MetaInformationInt metainfo = MetaInformationFactory.createMetaInformation("OpenOffice");
       	metainfo = quest.getMetaInformation("OpenOffice");         			
		File tmpFile = new File(pfad);
		fos = new FileOutputStream(pfad);
		buffer = metainfo.getBinaryContent();
		fos.write(buffer);
		fos.close();
	}
	
	/** Loescht OOO bezogene temp. Datei
	* @param filePath Pfad der zu loeschenden Datei
	*/
	public void deleteOOPfile(String filePath){
		// Deletes only paths that exist; the result of delete is ignored.
		if (fileCheck(filePath)){
			File fileToDelete = new File(filePath);
			fileToDelete.delete();
		}
	}
	
	
	
	
	// Parst statt des Editor-Inhaltes den Inhalt des OOO-Textes
	void mxParse(Question quest, String text) {
		// The replacement table is filled from operator, question, case and customer; a case id of
		// 0 skips case and customer.
		MXTagTable mXTagTable = new MXTagTable(Misc.getCustomerBasisBundle());
		mXTagTable.initOperator(API.getClientAPI().getConnectionAPI().getCurrentOperator());
		mXTagTable.initQuestion(quest, true);
		Customer kunde = null;
		int vorgangid = 0;
		if (quest != null) {
			vorgangid = quest.getCaseId();
		}
		if (vorgangid != 0) {
			Case vorgang = API.getClientAPI().getCaseAPI().load(vorgangid);
			mXTagTable.initCase(vorgang);
			if (vorgang != null) {
				kunde = API.getClientAPI().getCustomerAPI().load(vorgang.getCustomerId());
				mXTagTable.initCustomer(kunde);
			}
		}
		// A parser with an empty question works on the document text; if tags cannot be resolved,
		// the error is logged and the original text is written back.
		MailParserClient m = new MailParserClient(new Question());
		m.setMail(text);
		m.setReplacements(mXTagTable.getReplacementsTable());
		String newText = text;
		
		try {
			newText = m.getMail(parentStart, false);
		} catch (CannotResolveMXTagsException e) {
			Log.exception(e);
		}		
		// actioncode true makes setOOOText replace the whole text instead of appending.
		setOOOText(newText, true);
	}
	
	public void startUp(){
		// Shows a notice dialog whose button disposes it; it stays on top of other windows.
		final JDialog jStartUp		= new JDialog();
		jStartUp.setIconImage(LayoutFactory.getLayout().getImage("ICON"));
		final JButton jB 			= new JButton(bundle.getString("Notify.MX1"));
		final JPanel jP 			= new JPanel();		
		final JPanel jPbt 			= new JPanel();
		final JLabel message		= new JLabel(bundle.getString("Notify.MX2"));
		
		jB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jStartUp.dispose();
			}
		});	
		jP.setLayout(new GridBagLayout());
		jStartUp.getContentPane().add(jP,BorderLayout.CENTER);
		jStartUp.setResizable(false);
		jPbt.setLayout(new FlowLayout(FlowLayout.CENTER) );
		jPbt.add(jB);		
		jP.add(message, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5),0, 0));		
		jP.add(jPbt,    new GridBagConstraints(0, 2, 0, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));		
		jStartUp.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		jStartUp.setAlwaysOnTop(true);	
		
		// The notice's top-left corner is placed at the parent's center: a parent at (100,50)
		// sized 800x600 gives (500,350).
		int x = new Double(parentStart.getLocation().getX()).intValue();
		int y = new Double(parentStart.getLocation().getY()).intValue();
		jStartUp.setSize(250,100);		
		x += parentStart.getWidth()/2;
		y += parentStart.getHeight()/2;
		jStartUp.setLocation(x, y);
		jStartUp.setVisible(true);
	}
	
	/** Setzt das Antwortobjekt
	 * @param ae Antwortobjekt (Email)
	 */
	private void setAntwortEmail(AnswerEmail ae){
		awem=ae;
	}

	/** Holt das Antwortobjekt
	 * @return Antwortobjekt (Email)
	 */
	public AnswerEmail getAntwortEmail(){
		return awem;
	}
	
	/**
	 * Wird hier nicht benötigt, nur wegen Kompilerfähigkeit vorhanden
	 * 
	 * @param atts 
	 */
	@Override
	public void addAttachments(List<Attachment> atts) {
	}

	/**
	 * Diese Methode wird nicht benötigt, wird nur wegen Kompilerfähigkeit benötigt
	 */	
	@Override
	public void addKeywords(List<Keyword> schlw) {
	}

	/**
	 * Comes from the answer email, not from a stored field.
	 */
	public Answer getAnswer() {
		return getAntwortEmail().getAnswer();
	}
	
	@Override
	public Vector<Attachment> getAttachments() {
		// No attachments are kept in this view, so null is returned.
		return null;
	}

	@Override
	public IEditorContainer getEditorContainer() {
		// Null unless the visible branch of the constructor ran.
		return editor;
	}

	public Email getEmail() {
		return null;
	}

	public Question getQuestion(){
		return question;
	}
	
	public int getQuestionId() {
		return 0;
	}

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public ITextObjectDocumentParent getITextObjectDocumentParent() {
		return null;
	}

	@Override
	public HashMap<String, Object> getLocalRepository() {		
		return null;
	}

	@Override
	public void insertText(String text) {
	}

	public boolean isTextAreaEnable() {
		return true;
	}

	public void setAnswer(Answer antwort) {
	}

	public void setButtonEnable(boolean b) {
	}

	public void setQuestion(Question sfrage) {
		question = sfrage;
	}

	public boolean setSubject(String subject) {
		return true;
	}

	public String getBCC() {
		return null;
	}

	public String getCC() {
		return null;
	}

	public void copy(IEmail iface) {
	}

	@Override
	public String getBody() {
		return null;
	}

	@Override
	public int getEmailId() {
		return 0;
	}

	@Override
	public String getFrom() {
		return null;
	}

	@Override
	public String getSubject() {
		return null;
	}

	@Override
	public String getTo() {
		return null;
	}

	@Override
	public boolean setFrom(String from) {
		return false;
	}

	@Override
	public boolean setTo(String to) {
		return false;
	}

	/* (non-Javadoc)
	 * @see de.zalronix.mediatrix.api.interfaces.IEmail#setBCC(java.lang.String)
	 */
	@Override
	public boolean setBCC(String bcc) {
		return false;
	}

	/* (non-Javadoc)
	 * @see de.zalronix.mediatrix.api.interfaces.IEmail#setCC(java.lang.String)
	 */
	@Override
	public boolean setCC(String cc) {
		return false;
	}
	
	
	/**
	 * Schliesst das Dokument (0) oder beendet das OOO (1)
	*  @param state int   currentsessionstate
	*/	
	@Override
	public void close(int state) {	
		// 0 closes the document and removes the temp file, 1 also terminates the shared
		// application, other values do nothing.
		if(0==state) {		
			shutdown();
		}else if(1==state) {
			terminate();
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Component#isShowing()
	 */
	@Override
	public boolean isShowing() {
		return super.isShowing();
	}
	
	@Override
	public void setAttachments(List<Attachment> atts) {
	}

	@Override
	public boolean setBody(String text) {
		return false;
	}

	public void setCustomer(Customer kunde) {
	}

	@Override
	public Customer getCustomer() {
		return null;
	}

	@Override
	public boolean setEmailId(int id) {
		return true;
	}

	@Override
	public void resetKeywords() {
	}
}
