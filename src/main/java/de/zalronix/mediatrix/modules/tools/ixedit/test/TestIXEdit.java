/*
 * Manual test frame for the editor container made by EditorFactory. The editor fills the centre,
 * and a bevelled panel at the bottom holds two buttons. The first button reads the editor's text,
 * logs it and writes it straight back, so the editor re-parses its own output; the second ends the
 * program. main installs a client API pointing at a local server before the frame is built and
 * shown.
 */
package de.zalronix.mediatrix.modules.tools.ixedit.test;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.EditorFactory;
import de.zalronix.mediatrix.api.interfaces.IEditorContainer;
import de.zalronix.mediatrix.client.connect.MediatrixClientAPI;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class TestIXEdit extends JFrame 
{
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	IEditorContainer ixPanel;
	JButton jButton1 = new JButton();
	JButton jButton2 = new JButton();

	public TestIXEdit() throws HeadlessException 
	{
		// A failure while creating the editor or laying out the frame is only logged, so the frame
		// may still be packed and shown without its editor.
		try
		{
			ixPanel = EditorFactory.getEditorContainer(null);
			jbInit();
		}
		catch (Exception e)
		{
			Log.exception(e,true);
		}
	}
	
	private void jbInit() throws Exception 
	{
		this.getContentPane().setLayout(borderLayout1);
		jPanel1.setBorder(BorderFactory.createRaisedBevelBorder());
		jButton1.setText("jButton1");
		jButton1.addActionListener(new TestIXEdit_jButton1_actionAdapter(this));
		jButton2.setText("jButton2");
		jButton2.addActionListener(new TestIXEdit_jButton2_actionAdapter(this));
		getContentPane().add(jPanel1, BorderLayout.SOUTH);
		getContentPane().add(ixPanel.getMainPanel(), BorderLayout.CENTER);
		jPanel1.add(jButton1, null);
		jPanel1.add(jButton2, null);
	}

	void jButton1_actionPerformed(ActionEvent e) 
	{
		// The text read here is passed unchanged to setText, so a later read shows what one
		// parse-and-serialise cycle does to it.
		String html = ixPanel.getText();
		Log.message("" + html);
		ixPanel.setText(html);
		
	}

	void jButton2_actionPerformed(ActionEvent e) 
	{
		// Terminates the whole JVM with exit status 1.
		System.exit(1);
	}
	
	public static void main(String[] args) throws MalformedURLException  
	{
		API.setClientAPI(new MediatrixClientAPI("http://127.0.0.1:8888/mediatrix/mediatrix"));
		
		TestIXEdit frame = new TestIXEdit();
		frame.pack();
		frame.setVisible(true);
	}
}
