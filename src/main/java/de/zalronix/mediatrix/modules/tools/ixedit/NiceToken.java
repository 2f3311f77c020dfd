package de.zalronix.mediatrix.modules.tools.ixedit;

/**
 * 
 * HTML-Token
 * 
 */
public class NiceToken {
    
    /** normal Codierung */
    public final static int NORMAL = 1;
    /** HTML-Token */
    public final static int HTML = 2;
    /** HTML-Escape (Entity) */
    public final static int ESCAPE = 3;
    
    /**
     * Konstruktor
     */
    public NiceToken() {
        // Tokens default to NORMAL with no text until setText.
        type = NORMAL;
        content = null;
    }
    
    /**
     * set Type of token
     * 
     * @param t
     */
    public void setType ( int t ) {
        type = t;
    }
    
    /**
     * get Type of Token
     * 
     * @return
     */
    public int getType () {
        return type;
    }
    
    /**
     * set text for token
     * 
     * @param s
     */
    public void setText ( String s ) {
        content = s;
    }
    
    /**
     * get text of a token
     * 
     * @return
     */
    public String getText () {
        return content;
    } 
    
    /**
     * @return String representation of the NiceToken
     */
    public String toString() {
        // Debug output. A null content appears as "null", and an unknown type prints UNKNOWN
        // without a line break.
        StringBuffer sb = new StringBuffer ();
        sb.append ( "Type = " );
        switch ( type ) {
            case NiceToken.NORMAL:
                sb.append( "Text\n" );
                break;
            case NiceToken.HTML:
                sb.append( "Token\n" );
                break;
            case NiceToken.ESCAPE:
                sb.append( "Escape\n" );
                break;
            default :
                sb.append( "UNKNOWN" );
            break;    
        }
        sb.append( "->\n" );
        sb.append( content );
        sb.append( "\n<-\n" );
        return sb.toString();
    }
    
    // Datenelement
    private int type; 
    private String content;
    
}
