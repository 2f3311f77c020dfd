package de.zalronix.mediatrix.modules.cti.dialog;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObjectInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable carrier of a project id and its text object list, as passed to storeForms.
 */
public class FormularStore implements Serializable
{
  private static final long serialVersionUID = 3347451905912773956L;
  private int projektid;
  private List<ITextObjectInfo> texte;

  public FormularStore()
  {
  }

  /**
   * @return the projektid
   */
  public int getProjektid()
  {
    return projektid;
  }

  /**
   * @param projektid the projektid to set
   */
  public void setProjektid( int projektid )
  {
    this.projektid = projektid;
  }

  /**
   * @return the texte
   */
  public List<ITextObjectInfo> getTexte()
  {
    // Null until setTexte is called. The stored list itself is returned.
    return texte;
  }

  /**
   * @param texte the texte to set
   */
  public void setTexte( List<ITextObjectInfo> texte )
  {
    this.texte = texte;
  }



}
