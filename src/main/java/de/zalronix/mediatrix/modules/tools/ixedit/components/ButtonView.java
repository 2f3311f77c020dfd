/*
 * Renders one element of the editor's HTML document as a Swing button whose label is the element's
 * name attribute. Clicking the button asks for new text in an input dialog. It then replaces the
 * element's whole span in the HTMLDocument with that text, tagged as an mxembedded element whose
 * value is the new text, and logs the document afterwards.
 */
package de.zalronix.mediatrix.modules.tools.ixedit.components;

import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

public class ButtonView extends ComponentView
{
    public ButtonView(Element elem, Email email)
    {
        super(elem);
    }

       /**
        * The element must carry a name attribute, because its toString is called directly. The
        * constructor label is replaced at once by that name.
        */
       protected Component createComponent()
       {
        JButton button = new JButton("KLICK ME");
        button.setText(getElement().getAttributes().getAttribute(HTML.Attribute.NAME).toString());
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String tx = JOptionPane.showInputDialog("Neuer Text", getElement().getAttributes().getAttribute(HTML.Attribute.NAME).toString());
                // A cancelled dialog returns null, and returning here leaves the document
                // untouched.
                if (tx == null)
                {
                    return;
                }

                SimpleAttributeSet           attrs  = new SimpleAttributeSet();
                attrs.addAttribute("value", tx);
                attrs.addAttribute(StyleConstants.NameAttribute, "mxembedded");

                // The length is end minus start. For example, an element spanning offsets 10 to 11
                // gives length 1, so exactly that one character is swapped for the new text. A
                // failing replace is only logged, and the entered text is then lost.
                try
                {
                    ((HTMLDocument)getElement().getDocument()).replace(getElement().getStartOffset(), getElement().getEndOffset() - getElement().getStartOffset(), tx, attrs);
                    
                }
                catch (Exception ex)
                {
                    Log.exception(ex);
                }
                Log.message("document: " + getElement().getDocument().toString());
            }
        });
        return button;

       }
}
