/*
 * Splits an HTML fragment into a list of NiceToken at construction, then hands them out through
 * hasMoreTokens and nextToken. parse is a character state machine: mode 0 starts a token, 1 reads
 * an angle tag, 2 an entity, 3 plain text, 5 checks whether '[' begins "mx:" or "/mx:", and 6
 * reads an mx tag up to ']'. Angle tags that contain "mx" become text tokens and bracket mx tags
 * become tag tokens. When a token ends on a character that belongs to the next one, pointer is
 * stepped back so that character is read again.
 */
package de.zalronix.mediatrix.modules.tools.ixedit;

import java.util.Vector;

/**
 * 
 * Tokenizer for HTML fragments
 *
 */
public class HTMLTokenizer {

    /**
     * Constructor
     * 
     * @param s html-text
     */
    public HTMLTokenizer ( String s ) {
        // All tokens are built here, before any is read.
        html = s;
        parse();
    }
    
    /**
     * workhorse 
     */
    private void parse(){
        int mode = 0;
        // Counts '<' inside an angle tag, so "<a <b>>" stays one token until the count returns to
        // 0.
        int gt = 0;
        
        StringBuffer newToken = null;
        // mxpointer is how many characters of "mx:" have matched after '[' (or "[/").
        String mx = "mx:";
        int mxpointer = 0;
        tokens = new Vector();
        
        while( pointer < html.length()){
            char c = html.charAt(pointer++);
            switch ( mode ){
                case 0:
                    // Searching for a HTML-token
                    if ( c == '<' ) { 
                        mode = 1;
                        gt = 1;
                    } else if ( c == '&' ) mode = 2;
                      else 
                          if ( c == '[' ) {
                              mode = 5;
                              mxpointer = 0;
                          }
                        else mode = 3;
                    // The first character opens the buffer, so tokens keep their '<', '&' or '['.
                    newToken = new StringBuffer();
                    newToken.append( c );
                    break;
                case 1:
                    // HTML-token
                    newToken.append(c);
                    if ( c == '>' ){
                        if ( --gt == 0 ) {
                            mode = 0;
                            NiceToken token = new NiceToken();
                            // Any tag containing "mx", such as "<mx>", is marked as text rather
                            // than as a tag.
                            if ( newToken.toString().indexOf("mx") > -1) {
                                token.setType( NiceToken.NORMAL );
                                token.setText( newToken.toString() );
                                tokens.addElement( token );
                            } else {
                                token.setType( NiceToken.HTML );
                                token.setText( newToken.toString() );
                                tokens.addElement(token);
                            }
                        }
                    } else if ( c == '<' ) gt++;
                    break;
                // Collects up to ']' and emits a tag token, e.g. "[mx:html]" or "[/mx:html]".
                case 6 :
                    // inside an [mx:...] tag, collect up to ']'
                    if ( c == ']' ){
                        mode = 0;
                        newToken.append( c );
                        NiceToken token = new NiceToken();
                        token.setType( NiceToken.HTML );
                        token.setText( newToken.toString() );
                        tokens.addElement(token);
                    } else newToken.append( c ); 
                    break;
                case 2:
                    // ESCAPED TOKEN
                    if ( !( Character.isLetterOrDigit( c ) || c == '#' || c == ';' ) ) {
                        // Not an entity: continue as plain text, this character is read again.
                        mode = 3;
                        pointer--;
                        break;
                    }
                    // Letters, digits and '#' build the entity and ';' ends it, e.g. "&amp;"
                    // becomes one escape token.
                    newToken.append( c );
                    if ( c == ';') {
                        mode = 0;
                        NiceToken token = new NiceToken();
                        token.setType( NiceToken.ESCAPE );
                        token.setText( newToken.toString() );
                        tokens.addElement(token);
                    }
                    break;
                // A '/' is allowed only right after '['; any mismatch turns the token into text
                // and rereads the character, so "[b]" ends up as the text "[b]".
                case 5 :
                    // checking whether '[' starts an [mx: or [/mx: tag
                    if ( c =='/' && mxpointer == 0 ) newToken.append( c );
                        else
                        if ( mx.charAt( mxpointer ) == c ){ 
                                mxpointer++;
                                if ( mxpointer >= mx.length() ) mode = 6;
                                newToken.append( c );
                            } else {
                                mode = 3;
                                pointer--;
                            }
                    break;
                case 3:
                    // NORMAL TEXT (W/O
                    // TAGS)

                    if ( !( ( c == '<')
                            || ( c=='&' )
                            || ( c=='['))) newToken.append( c );
                    else {
                        // The stop character is read again in mode 0, where it starts the next
                        // token.
                        mode = 0;
                        pointer--;
                        NiceToken token = new NiceToken();
                        token.setType( NiceToken.NORMAL );
                        token.setText( newToken.toString() );
                        tokens.addElement(token);
                    }
            }
        }
        // Whatever is still open at the end, such as "&amp" without ';' or an unclosed tag,
        // becomes a text token. newToken is always set when mode is not 0.
        if ( mode != 0 ){
            NiceToken token = new NiceToken();
            token.setType( NiceToken.NORMAL );
            token.setText( newToken.toString() );
            tokens.addElement(token);
        }
        // Resets reading to the first token.
        tokenPointer = 0;
    }
    
    /**
     * are there more Tokens in this input?
     *
     * @return <code>true</code> if there is another token in this
     *         HTMLTokenizer.
     */
    public boolean hasMoreTokens(){
        return tokenPointer < tokens.size();
    }

    /**
     * get the next token
     * 
     * @return the next NiceToken
     */
    public NiceToken nextToken(){
        // There is no bounds check; call hasMoreTokens first, since Vector.get throws past the
        // end.
        return (NiceToken) tokens.get( tokenPointer++ );
    }
    
    // actual position of character
    private String html;
    /**
     * Read position in html, used only while parsing.
     */
    private int pointer = 0;
    
    // collected tokens 
    private Vector tokens;
    private int tokenPointer = 0;
    
    
    /**
     * Demo that tokenizes a sample and discards the tokens.
     */
    public static void main( String s[]){
        HTMLTokenizer ht = new HTMLTokenizer("<HTML><BR>\n<mx></BODY>");
        while ( ht.hasMoreTokens()){
            ht.nextToken();
        }
    }
}
