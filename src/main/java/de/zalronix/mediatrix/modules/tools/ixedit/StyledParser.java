/*
 * Converts the text of a Swing StyledDocument into an HTML page, turning character attributes into
 * HTML tags and copying MxML tags through largely unchanged. The constructor runs createHTML,
 * which calls parseText; parseText walks the string one char at a time while a document offset
 * follows along, and for each char asks getStyle whether bold, italic, underline, size or
 * foreground differ from the previous char. getStyle keeps that previous state in instance fields
 * and pushes the closing tag for each tag it opens onto a shared stack, which closeStyle and
 * createHTML empty. Two static switches, read once from global settings, choose FONT tags or span
 * styles and decide whether every space becomes &nbsp;.
 */
package de.zalronix.mediatrix.modules.tools.ixedit;

import de.zalronix.mediatrix.api.API;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

/**
 * This class is used to parse the MxML. MxML tagas will be translated
 * as HTML-tags. Non-tag text will be tested for available styles. While styles
 * change forward, the styles will be closed for the text preceding the style
 * change and a new HTML Tag will be opened for the new style.
 */
public class StyledParser {
  /**
   * Source of the character attributes; parseText reads it at offsets that advance with each char
   * of the text except '\r', so the text is expected to line up with the document content.
   */
  private final StyledDocument sd;
  /**
   * Bit flags added into getStyle's change mask; the mask is only tested against zero, so they
   * just record that something changed.
   */
  private final static int const_bold = 1;
  private final static int const_italic = 2;
  private final static int const_underline = 4;
  private final static int const_size = 8;
  private final static int const_foreground = 16;

  /**
   * When true, sizes are dropped and colours are written as span styles instead of FONT tags; it
   * is static, so it affects every parser in the process.
   */
  public static boolean nofont = false;
  /**
   * When true, initEscapeHash maps every plain space to &nbsp;.
   */
  public static boolean autoLinebreak = false;

  private String html = null;

  /**
   * Creating a StyledParser with the specified text and and the given
   * StyledDocument.
   *
   * @param sd the StyledDocument containing the styles and MxML
   * @param text the text to be colored (bold, colours, etc.)
   */
  public StyledParser(StyledDocument sd, String text){
    this.sd=sd;
    this.html=createHTML(text);
  }

  /**
   * Returns the parsed text
   *
   * @return parsed text
   */
  public String getText(){
    return this.html;
  }

  /**
   * Attribute state of the previous char, compared by getStyle with the current char; reset by
   * initEscapeHash and closeStyle.
   */
  private boolean oldbold = false;
  private boolean olditalic = false;
  private boolean oldunderline = false;
  /**
   * -1 means no size seen; dosize says whether a FONT SIZE is currently open.
   */
  private int oldsize = -1;
  private boolean dosize = false;
  /**
   * Black is the baseline: black text never opens a colour tag, and doforeground marks whether one
   * is open.
   */
  private Color oldforeground = Color.black;
  private boolean doforeground = false;

  /**
   * Maps each attribute's name string to its key object, so attributes can be looked up by name
   * whatever key class the document uses.
   */
  Hashtable access = new Hashtable();
  /**
   * Holds the closing tags of the currently open style tags; getStyle, closeStyle and createHTML
   * append them as they pop them.
   */
  AttributStack stack = new AttributStack();

  /**
   * Returns "" when the char at off has the same style as the previous one; otherwise it closes
   * every open tag and reopens all active ones in the order B, U, I, FONT or span. Example: a
   * plain char, then a bold char gives "<B>"; then a bold italic char gives "</B><B><I>".
   */
  private String getStyle(int off){
    StringBuffer sb = new StringBuffer();
    Element el = sd.getCharacterElement(off);
    AttributeSet as = el.getAttributes();
    Enumeration enumerate = as.getAttributeNames();
    Object key = null;
    access.clear();
    int value = 0;

    // Load list of attributes
    while(enumerate.hasMoreElements()){
      key = enumerate.nextElement();
      access.put(key.toString(), key);
    }

    // A missing attribute counts as off: if the previous char had it, that is a change and the
    // state is cleared.
    if(access.containsKey("bold")){
      Boolean fat = (Boolean)as.getAttribute(access.get("bold"));
      if(fat.booleanValue() != oldbold){
        oldbold = fat.booleanValue();
        value = value + StyledParser.const_bold;
      }
    }else{
      if(oldbold){
        value = value + StyledParser.const_bold;
        oldbold = false;
      }
    }

    if(access.containsKey("italic")){
      Boolean italic = (Boolean)as.getAttribute(access.get("italic"));
      if(italic.booleanValue() != olditalic){
        olditalic = italic.booleanValue();
        value = value + StyledParser.const_italic;
      }
    }else{
      if(olditalic){
        value = value + StyledParser.const_italic;
        olditalic = false;
      }
    }

    if(access.containsKey("underline")){
      Boolean underline = (Boolean)as.getAttribute(access.get("underline"));
      if(underline.booleanValue() != oldunderline){
        oldunderline = underline.booleanValue();
        value = value + StyledParser.const_underline;
      }
    }else{
      if(oldunderline){
        value = value + StyledParser.const_underline;
        oldunderline = false;
      }
    }

    // A size change marks dosize, so the FONT tag carries SIZE; a missing size clears it.
    if(access.containsKey("size")){
      int size = ((Integer)as.getAttribute(access.get("size"))).intValue();
      if(oldsize != size){
        oldsize = size;
        dosize = true;
        value = value + StyledParser.const_size;
      }
    }else{
      if(dosize){
        value = value + StyledParser.const_size;
        dosize = false;
        oldsize = -1;
      }
    }

    if(access.containsKey("foreground")){
      Color foreground = (Color)as.getAttribute(access.get("foreground"));
      // Compares by value, so a new Color object with the same RGB is not a change.
      if(!oldforeground.equals(foreground)){
        oldforeground = foreground;
        doforeground = true;
        value = value + StyledParser.const_foreground;
      }
    }else{
      if(doforeground){
        value = value + StyledParser.const_foreground;
        doforeground = false;
        oldforeground = Color.black;
      }
    }

    // Rebuilding all tags on any change keeps nesting valid, since the stack is emptied before
    // anything reopens.
    if(value != 0){
      while(stack.hasMore())
        sb.append(stack.pop());
      if(oldbold){
        sb.append("<B>");
        stack.push("</B>");
      }
      if(oldunderline){
        sb.append("<U>");
        stack.push("</U>");
      }
      if(olditalic){
        sb.append("<I>");
        stack.push("</I>");
      }
      // With nofont set, only colour survives, as a span; a size alone then opens no tag at all.
      if(dosize||doforeground){
        if(!nofont) {
          sb.append("<FONT ");
          if(dosize){
            sb.append("SIZE=\"");
            // Maps point sizes to HTML sizes 0 to 6; any other size, such as 14, falls back to
            // "1".
            switch (oldsize){
              case  8: sb.append("0");break;
              case 10: sb.append("1");break;
              case 12: sb.append("2");break;
              case 16: sb.append("3");break;
              case 20: sb.append("4");break;
              case 24: sb.append("5");break;
              case 28: sb.append("6");break;
              default: sb.append("1");
            }
            sb.append("\" ");
          }

          if(doforeground){
            sb.append("COLOR="+"\""+makeColor(oldforeground)+"\"");
          }
          sb.append(">");
          stack.push("</FONT>");
        }else if(doforeground) {
          sb.append("<span style=\"color:"+makeColor(oldforeground)+"\">");
          stack.push("</span>");
        }
      }
    }
    return (sb.toString());
  }

  /**
   * Translates an RGB Color into a String of its hex code.
   *
   * @param c the color to be translated
   * @return the hex triplet values as a String
   */
  public String makeColor(Color c){
    // Example: Color(255, 128, 0) gives "#FF8000".
    int r = c.getRed();
    int g = c.getGreen();
    int b = c.getBlue();
    return "#"+col(r)+col(g)+col(b);
  }

  private String col(int c){
    char[] ins = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    // Splits the channel into two hex digits; 200 gives 12 and 8, so "C8". Components range 0 to
    // 255, so both indexes stay within the 16-entry table.
    int left = c / 16;
    int right= c % 16;
    return ""+ins[left]+ins[right];
  }

  Hashtable escapes = new Hashtable();

  static {
    // Runs once when the class loads; if reading the settings throws, nofont falls back to false
    // and autoLinebreak keeps its current value.
    try {
      nofont = API.getClientAPI().getServiceCenterAPI().getGlobalBoolean("ignorefontsize");
      autoLinebreak = API.getClientAPI().getServiceCenterAPI().getGlobalBoolean("autolinebreak");
    } catch (Exception exc) {
      nofont = false;
    }
  }

  /**
   * Called at the start of each parse; it refills the escape map, where put overwrites, and resets
   * the style state so the first styled char opens its tags again.
   */
  private void initEscapeHash(){
    if (autoLinebreak) {
      escapes.put(" ", "&nbsp;");
    }
    escapes.put(""+(char)160, "&nbsp;");
    escapes.put(""+(char)252, "&uuml;");   // ü
    escapes.put(""+(char)220, "&Uuml;");   // Ü
    escapes.put(""+(char)196, "&Auml;");   // Ä
    escapes.put(""+(char)228, "&auml;");   // ä
    escapes.put(""+(char)214, "&Ouml;");   // Ö
    escapes.put(""+(char) 246, "&ouml;");  // ö
    escapes.put(""+(char)223, "&szlig;");
    escapes.put(""+(char)8364, "&#8364;"); // euro sign
    escapes.put( "<", "&lt;");
    escapes.put( ">", "&gt;");
    escapes.put( "\n", "<BR>\n");
    // Carriage returns vanish; parseText also skips them when moving the document offset.
    escapes.put( "\r", "");
    escapes.put( "&", "&amp;");

    oldbold = false;
    olditalic = false;
    oldunderline = false;
    oldsize = -1;
    dosize = false;
    oldforeground = Color.black;
    doforeground = false;
  }

  private StringBuffer parseText(String text){
    initEscapeHash();
    StringBuffer realText = new StringBuffer();
    StringBuffer temp = null;
    StringBuffer tempStyle = null;
    int ptr = 0;
    int xptr = 0;
    String mx = new String("mx:html]");
    String xmx = new String("/mx:html]");
    String jmx = new String("mx:");
    int jptr = 0;
    int mode = 0;
    // Document offset of the current char, fed to getStyle.
    int element = 0;
    String http = "http://";
    int httpPointer = 0;
    // Counts open '[' brackets; links are auto-detected only while it is not positive.
    int braces = 0;
    int mxHrefPos = 0;
    for(int i = 0;i<text.length();i++){
      char c = text.charAt(i);
      char l = Character.toLowerCase(c);
      switch(mode){
        case 0:
          // Text after '[' is buffered in temp, with its styles repeated in tempStyle, until it
          // proves to be a tag or not.
          if(c=='['){
            braces++;
            mode=1;
            ptr=0;
            temp = new StringBuffer();
            tempStyle = new StringBuffer();
            String style = getStyle(element);
            temp.append(style);
            tempStyle.append(style);
            if(escapes.containsKey(""+c)){
              temp.append((String)escapes.get(""+c));
            }else{
              // A space becomes &nbsp; when another space follows, at the start of the text or
              // after a newline, because HTML would collapse it. "a  b" gives "a&nbsp; b". The
              // last two chars of the text are never converted.
              if (i+1<text.length()-1) { // preserve spaces
                if (c == ' ' && (text.charAt(i+1) == ' ' || i == 0 || text.charAt(i-1) == '\n')) {
                  temp.append("&nbsp;");
                } else temp.append(c);
              } else {temp.append(c);}
            }
          }else{
            if(escapes.containsKey(""+c)){
              realText.append(getStyle(element));
              realText.append((String)escapes.get(""+c));
            }else{
              if(l==http.charAt(0) && braces <= 0){
                mode=4;
                temp = new StringBuffer();
                tempStyle = new StringBuffer();
                String style = getStyle(element);
                temp.append(style);
                tempStyle.append(style);
                temp.append(c);
                httpPointer++;
              }else{
                realText.append(getStyle(element));
                if (i+1<text.length()-1) { // preserve spaces
                  if (c == ' ' && (text.charAt(i+1) == ' ' || i == 0 || text.charAt(i-1) == '\n'))
                    realText.append("&nbsp;");
                  else realText.append(c);
                } else {realText.append(c);}
              }
            }
          }
          break;
        /* MxML Tag found, check next few Chars for "mx:html]" and "[mx:/" or broken links */
        case 1:
          // Matching is case-insensitive, so "[MX:HTML]" also enters mode 2.
          if(l==mx.charAt(ptr)){ // still matching "mx:html]"
            ptr++;
            if(ptr>=mx.length()){
              // found [mx:html], so just keep the parsed text
              mode=2;
              // Emitting the buffered styles and then closing them keeps the tag itself outside
              // any style tag; the next styled char reopens what is needed.
              realText.append(tempStyle.toString()+closeStyle());
              realText.append("[mx:html]");
            }else{
              String style = getStyle(element);
              temp.append(style);
              tempStyle.append(style);
              if(escapes.containsKey(""+c)){
                temp.append((String)escapes.get(""+c));
              }else{
                if (i+1<text.length()-1) { // preserve spaces
                  if (c == ' ' && (text.charAt(i+1) == ' ' || i == 0 || text.charAt(i-1) == '\n'))
                    temp.append("&nbsp;");
                  else temp.append(c);
                } else {temp.append(c);}
              }
            }
          }else{
            // ptr 3 means "mx:" matched but the next char is not 'h', so it is another MxML tag.
            if(ptr==3){
              // found mx: + some other char = some other xml-tag, just ignore it and proceed
              mode=6;
              realText.append(tempStyle.toString()+closeStyle());
              realText.append("[mx:"+c);
            }else{
              if(l=='/'){
                // possibly an end-tag like [/mx:
                mode=7;
                String style = getStyle(element);
                temp.append(style);
                tempStyle.append(style);
                temp.append("/");
                jptr=0;
              }else{
                // found [ + some other char(s)
                mode=0;
                braces--;
                realText.append(temp.toString());
                realText.append(getStyle(element));
                if(escapes.containsKey(""+c)){
                  realText.append((String)escapes.get(""+c));
                }else{
                  if (i+1<text.length()-1) { // preserve spaces
                    if (c == ' ' && (text.charAt(i+1) == ' ' || i == 0 || text.charAt(i-1) == '\n'))
                      realText.append("&nbsp;");
                    else realText.append(c);
                  } else {realText.append(c);}
                }
              }
            }
          }
          break;
        /* inside mx:html] tag, so just parse the text, check for other brackets and for end-tag */
        case 2:
          // Inside mx:html chars are copied without escaping or style tags.
          if (i+1<text.length()-1) { // preserve spaces
            if (c == ' ' && (text.charAt(i+1) == ' ' || i == 0 || text.charAt(i-1) == '\n'))
              realText.append("&nbsp;");
            else realText.append(c);
          } else {realText.append(c);}
          if(c=='['){
            mode=3;
            xptr=0;
            temp = new StringBuffer();
          }
          break;
        /* probably found an other [ in the midsst of the text, so test if the end-tag follows */
        case 3:
          // Each char is buffered in temp; on a mismatch temp is written and mode 2 resumes.
          if(l==xmx.charAt(xptr)){
            xptr++;
            if(xptr>=xmx.length()){
              // found end-tag
              mode=0;
              braces--;
              realText.append(temp.toString());
              if (i+1<text.length()-1) { // preserve spaces
                if (c == ' ' && (text.charAt(i+1) == ' ' || i == 0 || text.charAt(i-1) == '\n'))
                  realText.append("&nbsp;");
                else realText.append(c);
              } else { realText.append(c);}
            }else{
              if (i+1<text.length()-1) { // preserve spaces
                if (c == ' ' && (text.charAt(i+1) == ' ' || i == 0 || text.charAt(i-1) == '\n'))
                  temp.append("&nbsp;");
                else temp.append(c);
              } else {temp.append(c);}
            }
          }else{
            // no end-tag, but other MxML
            mode=2;
            realText.append(temp.toString());
            if (i+1<text.length()-1) { // preserve spaces
              if (c == ' ' && (text.charAt(i+1) == ' ' || i == 0 || text.charAt(i-1) == '\n'))
                realText.append("&nbsp;");
              else realText.append(c);
            } else { realText.append(c);}
          }
          break;
        /* text seems to be a http link, so test chars for march with a real http link */
        case 4:
          // Example: for "hello", 'h' matched in mode 0 and 'e' fails here, so the buffered 'h' is
          // flushed and 'e' is handled again in mode 0.
          if(l==http.charAt(httpPointer)){
            httpPointer++;
            if(httpPointer>=http.length()){
              // temp restarts with just the URL; the style opened at the 'h' stays in tempStyle.
              mode=5;
              temp = new StringBuffer();
              temp.append("http://");
            }else{
              temp.append(getStyle(element));
              if (i+1<text.length()-1) { // preserve spaces
                if (c == ' ' && (text.charAt(i+1) == ' ' || i == 0 || text.charAt(i-1) == '\n'))
                  temp.append("&nbsp;");
                else temp.append(c);
              } else { temp.append(c);}
            }
          }else{
            realText.append(temp.toString());
            mode=0;
            // Steps back so this char is reprocessed in mode 0; element is lowered to cancel the
            // increment at the loop end, except for '\r', which never moves it.
            i--;
            if (c != '\r') element--;
            httpPointer=0;
          }
          break;
        /* text seems to be a http link, so create the HTML links required */
        case 5:
          // The URL ends at whitespace; escaped chars inside it, such as & becoming &amp;, appear
          // that way in both the HREF and the link text.
          if(Character.isWhitespace(c)){
            mode = 0;
            httpPointer = 0;
            int n;
            // Outside brackets a bare URL becomes <A HREF="url">url</A>; when it ends an [mx:a]
            // tag, the text before "[/mx:a]" is kept, and the end tag is written after its styles
            // are closed.
            if (braces == 0 && !temp.toString().endsWith("[/mx:a]")) {
              // automatic link recognition
              realText.append(tempStyle.toString());
              realText.append("<A HREF=\"");
              realText.append(temp.toString());
              realText.append("\">");
              realText.append(temp.toString());
              realText.append("</A>");
            } else if ((n = temp.indexOf("[/mx:a]")) > 0) {
              // link recognition without auto-format
              realText.append(tempStyle.toString());
              realText.append(temp.toString().substring(0, n));
              realText.append(closeStyle());
              realText.append("[/mx:a]");
              mxHrefPos = n + 7;
            }
            // The whitespace char that ended the URL still goes through styling and escaping.
            realText.append(getStyle(element));
            if(escapes.containsKey(""+c)){
              realText.append((String)escapes.get(""+c));
            }else{
              realText.append(c);
            }
          }else{
            if(escapes.containsKey(""+c)){
              temp.append((String)escapes.get(""+c));
            }else{
              temp.append(c);
            }
          }
          break;
        /* inside some other [mx:...] tag, copy it up to the closing bracket */
        case 6:
          // The closing ']' is copied too, and braces drops back.
          if(c==']'){
            mode = 0;
            braces--;
          }
          if (i+1<text.length()-1) { // preserve spaces
            if (c == ' ' && (text.charAt(i+1) == ' ' || i == 0 || text.charAt(i-1) == '\n'))
              realText.append("&nbsp;");
            else realText.append(c);
          } else {realText.append(c);}
          break;
        /* probably found end tag, so test for [/mx:<tag> in xml */
        case 7:
          // Unlike mode 1, this compare is case-sensitive.
          if(c==jmx.charAt(jptr)){
            jptr++;
            if(jptr>=jmx.length()){
              mode=8;
              realText.append(tempStyle.toString()+closeStyle());
              realText.append("[/mx:");
            }else{
              String style = getStyle(element);
              tempStyle.append(style);
              temp.append(style);
              if (i+1<text.length()-1) { // preserve spaces
                if (c == ' ' && (text.charAt(i+1) == ' ' || i == 0 || text.charAt(i-1) == '\n'))
                  temp.append("&nbsp;");
                else temp.append(c);
              } else {temp.append(c);}
            }
          }else{
            // "[/" not followed by "mx:" is written out as plain text.
            mode=0;
            braces--;
            realText.append(temp.toString());
            realText.append(getStyle(element));
            if(escapes.containsKey(""+c)){
              realText.append((String)escapes.get(""+c));
            }else{
              if (i+1<text.length()-1) { // preserve spaces
                if (c == ' ' && (text.charAt(i+1) == ' ' || i == 0 || text.charAt(i-1) == '\n'))
                  realText.append("&nbsp;");
                else realText.append(c);
              } else {realText.append(c);}
            }
          }
          break;
        /* found a useless tag like [/mx:a */
        case 8:
          if(c==']'){
            mode = 0;
            braces--;
          }
          if (i+1<text.length()-1) { // preserve spaces
            if (c == ' ' && (text.charAt(i+1) == ' ' || i == 0 || text.charAt(i-1) == '\n'))
              realText.append("&nbsp;");
            else realText.append(c);
          } else {realText.append(c);}
          break;
      }
      // The offset follows the text but skips '\r', matching the document content.
      if (c != '\r') element++;
    }
    // Text that ends inside a pending state is flushed: an unfinished URL is closed as a link, any
    // other mode writes out its buffer.
    if (mode != 0) {
      if (mode == 5) {
        int n;
        if (braces == 0 && !temp.toString().endsWith("[/mx:a]")) {
          // automatic link recognition
          realText.append(tempStyle.toString());
          realText.append("<A HREF=\"");
          realText.append(temp.toString());
          realText.append("\">");
          realText.append(temp.toString());
          realText.append("</A>");
        } else if ((n = temp.indexOf("[/mx:a]")) > 0) {
          // link recognition without auto-format
          realText.append(tempStyle.toString());
          realText.append(temp.toString().substring(0, n));
          realText.append(closeStyle());
          realText.append("[/mx:a]");
          mxHrefPos = n + 7;
        }
      } else {
        realText.append(temp.toString());
      }
    }
    return realText;
  }

  /**
   * Create HTML from MxML-String (including header and footer)
   *
   * @param text MxML-String
   * @return HTML-Content from MxML
   */
  public String createHTML(String text){
    // Runs only after sd is set, since parseText reads styles from it.
    StringBuffer sb = parseText(text);

    while(stack.hasMore()) sb.append(stack.pop());

    StringBuffer newText = new StringBuffer();
    String oldtext = sb.toString();

    newText.append("<HTML>\n<HEAD>\n</HEAD>\n");
    // Without nofont the body is wrapped in a size 2 sans-serif FONT tag, closed again just before
    // </BODY>.
    if(!nofont)
      newText.append("<BODY>\n<FONT size=\"2\" face=\"sans-serif\">");
    else
      newText.append("<BODY style=\"font-family: Arial; font-size: 12pt;\">");
    newText.append(oldtext);
    if(!nofont)
      newText.append("</FONT>");
    newText.append("</BODY>\n</HTML>\n");
    return newText.toString();
  }

  /**
   * Returns the closing tags for everything open and resets the state to plain black, so the next
   * getStyle call reopens each active attribute from scratch.
   */
  private String closeStyle(){
    oldbold = false;
    olditalic = false;
    oldunderline = false;
    oldsize = -1;
    dosize = false;
    oldforeground = Color.black;
    doforeground = false;
    StringBuffer sb = new StringBuffer();
    while(stack.hasMore()) sb.append(stack.pop());
    return sb.toString();
  }

}
