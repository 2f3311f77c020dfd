/*
 * Draws img elements of the editor's HTML and resolves sources starting with "cid:" against the
 * attachments of the given email instead of a URL. Any other source, and any view built without an
 * email, falls back to ImageView's normal URL handling. The constructor turns off synchronous
 * loading, so images are fetched without blocking layout.
 */
package de.zalronix.mediatrix.modules.tools.ixedit.components;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Email;

import java.awt.Image;
import java.net.URL;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.ImageView;

public class EmbeddedImageView extends ImageView
{
    protected Email email;

    public EmbeddedImageView (Element element, Email email)
    {
        super(element);
        setLoadsSynchronously(false);
        this.email = email;
    }


    /**
     * ImageView shows this alternative text when it has no image to draw; it is the same for every
     * element.
     */
    public String getAltText()
    {
        return "X";
    }


    /**
     * A "cid:" source yields a null URL, so ImageView never tries to fetch it; the picture comes
     * from getImage instead.
     */
    public URL getImageURL()
    {
        String src = (String)getElement().getAttributes().getAttribute(HTML.Attribute.SRC);
        if(src == null || email == null)
        {
            return super.getImageURL();
        }
        if(!src.startsWith("cid:"))
        {
            return super.getImageURL();
        }

        return null;
    }


    /**
     * Strips the four-character prefix, so "cid:logo.png" becomes "logo.png". It then walks the
     * attachments, matching on an equal filename or on a content-transfer-encoding that contains
     * the name. The first match is loaded through the attachment API if its buffer is not full,
     * then decoded by ImageIcon. No match falls back to ImageView.
     */
    public Image getImage()
    {
        String src = (String)getElement().getAttributes().getAttribute(HTML.Attribute.SRC);
        if(src == null || email == null)
        {
            return super.getImage();
        }
        if(!src.startsWith("cid:"))
        {
            return super.getImage();
        }
        String relSrc = src.substring(4);
        // Holding the email's monitor keeps out any other code that synchronizes on the same email
        // while the attachment list is walked.
        synchronized(email)
        {
            for(Iterator iter = email.getAttachments().iterator(); iter.hasNext();)
            {
                Attachment att = (Attachment)iter.next();
                if(att.getFilename().equals(relSrc) || att.getContentTransferEncoding().indexOf(relSrc) != -1)
                {
                    if(!att.hasFullBuffer())
                    {
                        API.getClientAPI().getAttachmentAPI().load(att);
                    }
                    ImageIcon ii = new ImageIcon(att.getBuffer());
                    return ii.getImage();
                }
            }
        }

        return super.getImage();
    }
}
