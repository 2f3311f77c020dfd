/*
 * Makes DefaultStyledDocument's protected read and write lock methods public so outside callers
 * can hold the document lock; each lock call needs its matching unlock.
 */
package de.zalronix.mediatrix.modules.tools.ixedit;

import javax.swing.text.DefaultStyledDocument;

/**
 * 
 * Erweiterung des Document-Objektes
 */
public class LockStyledDocument extends DefaultStyledDocument
{
    public void doWriteLock ()
    {
        writeLock();
    }

    public void doWriteUnlock ()
    {
        writeUnlock();
    }
    
   public void doReadLock(){
   	readLock();
   }
   
   public void doReadUnlock(){
   	readUnlock();
   }
}
