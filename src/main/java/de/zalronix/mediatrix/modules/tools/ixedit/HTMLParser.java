/*
 * Converts HTML text into styled runs in a Swing StyledDocument. HTMLTokenizer splits the input
 * into text, tag and entity tokens, and setText walks them, keeping one attribute set that b, i, u
 * and font tags change, and inserting text at an offset that grows from startOffset. Text,
 * entities and line breaks are kept only while inside the body. Blocks between [mx:html] and
 * [/mx:html] are copied literally and counted by inmx. Colors taken from font tags are gathered in
 * colorSet, which getColorSet returns after setText.
 */
package de.zalronix.mediatrix.modules.tools.ixedit;

import de.zalronix.base.client.UserProfile;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.awt.Color;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 
 * Parse HTML
 * 
 * 
 */
public class HTMLParser {
	/**
	 * Every insert writes into this document.
	 */
	private final StyledDocument styled;
	JTextPane textPane;

	/**
	 * Colors found in font tags during the last setText; setText clears it at its start.
	 */
	HashSet colorSet = new HashSet();

	/**
	 * Document position where setText starts inserting; only the offset constructor sets it to
	 * something other than 0.
	 */
	int startOffset = 0;

	public HTMLParser(StyledDocument styled) {
		startOffset = 0;
		this.styled = styled;
	}

	public HTMLParser(StyledDocument styled, int offset) {
		this(styled);
		startOffset = offset;
	}

	/**
	 * inner class
	 * to save fonts
	 */
	private class FontTuple {
		/**
		 * Size and color that were in effect before a font tag, pushed so that the matching
		 * </font> can restore them.
		 */
		int size;
		Color col;
	}

	/**
	 * 
	 * @return all used colors in the html document
	 */
	public HashSet getColorSet() {
		return colorSet;
	}

	/**
	 * Read once when the class loads, from the global boolean "ignorefontsize"; if the lookup
	 * throws, it stays false.
	 */
	public static boolean nofont = false;

	static {
		try {
			nofont = API.getClientAPI().getServiceCenterAPI().getGlobalBoolean(
					"ignorefontsize");
		} catch (Exception e) {
			nofont = false;
		}

	}

	/**
	 * 
	 * @param s
	 *            Set the HTML text into document
	 */
	public void setText(String s) {
		colorSet.clear();
		HTMLTokenizer tok = new HTMLTokenizer(s);
		Vector font = new Vector();
		// When nofont is true the base size comes from the user profile's "fontsize" (default 12),
		// otherwise it is 12; font tags can still change it afterwards.
		int fontSize = nofont ? UserProfile.getUserProfile().getNumber(
				"fontsize", 12) : 12;
		// These track the current size and color so that a pushed FontTuple records what </font>
		// must restore.
		int oldsize = fontSize;
		Color oldcolor = Color.black;

		// hot is set by <body...> and cleared by </body> or </html>; atStart marks the first text
		// token inside the body.
		boolean hot = false;
		boolean atStart = true;

		SimpleAttributeSet sas = new SimpleAttributeSet();
		StyleConstants.setFontSize(sas, fontSize);
		StyleConstants.setForeground(sas, Color.black);
		// Each insert returns the offset after its text, so successive tokens land in order.
		int offset = startOffset;
		// Nesting depth of [mx:html] blocks; while it is above 0, text keeps its line breaks and
		// tags in the body are inserted as literal text.
		int inmx = 0;

		while (tok.hasMoreTokens()) {
			NiceToken token = tok.nextToken();
			switch (token.getType()) {
			case NiceToken.NORMAL: {
				if (!hot)
					continue;
				// Only the first body text loses its leading spaces, tabs and line breaks, e.g.
				// "\nHallo" becomes "Hallo".
				if (atStart) {
					atStart = false;
					Matcher matcher = RegEx.matcher(token.getText());

					if (matcher.matches()) {
						token.setText(matcher.group(2));
					}
				}
				atStart = false;

				// Outside mx blocks, CR and LF are removed because line breaks come from <br>,
				// e.g. "Gut\n" becomes "Gut".
				if (inmx == 0) {
					offset = insert(offset, killNs(token.getText()), sas);
				} else {
					offset = insert(offset, token.getText(), sas);
				}
			}

				break;
			case NiceToken.HTML: {
				// Lowercased for case-insensitive matching; the original text is what gets
				// inserted.
				String tag = token.getText().toLowerCase();

				// Checked before the hot test, so a closing mx block tag is counted and inserted
				// even outside the body.
				if (tag.equals("[/mx:html]")) {
					inmx--;
					offset = insert(offset, token.getText(), sas);
					continue;
				}
				if ((inmx > 0) && (hot)) {
					offset = insert(offset, token.getText(), sas);
					continue;
				}

				// These flags change the shared attribute set used for the following text; there
				// is no nesting count, so one </b> ends bold even after two <b>.
				if (tag.equals("<b>")) {
					StyleConstants.setBold(sas, true);
					continue;
				}
				if (tag.equals("</b>")) {
					StyleConstants.setBold(sas, false);
					continue;
				}
				if (tag.equals("<i>")) {
					StyleConstants.setItalic(sas, true);
					continue;
				}
				if (tag.equals("</i>")) {
					StyleConstants.setItalic(sas, false);
					continue;
				}
				if (tag.equals("<u>")) {
					StyleConstants.setUnderline(sas, true);
					continue;
				}
				if (tag.equals("</u>")) {
					StyleConstants.setUnderline(sas, false);
					continue;
				}

				if (tag.equals("</i>")) {
					StyleConstants.setUnderline(sas, true);
					continue;
				}

				if (tag.equals("</html>")) {
					hot = false;
					continue;
				}
				if (tag.equals("</body>")) {
					hot = false;
					continue;
				}
				// startsWith lets a body tag with attributes such as <body bgcolor=...> count.
				if (tag.startsWith("<body")) {
					hot = true;
					continue;
				}
				if (tag.equals("<br>")) {
					if (!hot)
						continue;
					offset = insert(offset, "\n", sas);
					continue;
				}
				// Inside the body, [mx: tags other than [mx:html] are inserted literally;
				// [mx:html] opens a block and is inserted whether or not hot; other [mx: tags
				// outside the body are dropped.
				if (tag.startsWith("[mx:")) {
					if (hot && !tag.equals("[mx:html]")) {
						offset = insert(offset, token.getText(), sas);
						continue;
					}

					if (tag.equals("[mx:html]")) {
						inmx++;
						offset = insert(offset, token.getText(), sas);
					}
				} else if (tag.startsWith("[/mx")) {
					if (!hot)
						continue;
					offset = insert(offset, token.getText(), sas);
				} else if (tag.startsWith("<font")) {
					// The current values are pushed before the tag's own values apply, e.g. <font
					// size="4"> sets 20 and the matching </font> restores 12.
					FontTuple ft = new FontTuple();
					ft.size = oldsize;
					ft.col = oldcolor;
					font.add(ft);

					// Color and size change only when the tag yields a parsable value; otherwise
					// the previous ones stay.
					Color c = getColor(token.getText());
					if (c != null) {
						if (!colorSet.contains(c)) {
							colorSet.add(c);
						}
						StyleConstants.setForeground(sas, c);
						oldcolor = c;
					}
					int height = getHeight(token.getText());
					if (height != -1) {
						StyleConstants.setFontSize(sas, height);
						oldsize = height;
					}
					continue;
				} else if (tag.equals("</font>")
						&& (font.size() > 0)) { //$NON-NLS-1$
					// An unmatched </font> with an empty stack never reaches here and is ignored.
					FontTuple ft = (FontTuple) font.get(font.size() - 1);
					font.remove(font.size() - 1);
					StyleConstants.setForeground(sas, ft.col);
					StyleConstants.setFontSize(sas, ft.size);
					oldsize = ft.size;
					oldcolor = ft.col;
					continue;
				}
			}
				break;
			case NiceToken.ESCAPE:
				if (!hot)
					continue;

				// Entities are decoded by commons-lang, e.g. "&amp;" becomes "&".
				String text = getEscape(token.getText());

				offset = insert(offset, text, sas);
				break;
			default:
				Log.message("Fehler");
			}
		}
	}

	/**
	 * 
	 * @param s
	 * @return String with no new lines
	 */
	private String killNs(String s) {

		// Returns the string unchanged when it has no CR or LF.
		if (s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
			StringBuffer text = new StringBuffer();

			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == '\n')
					continue;
				if (s.charAt(i) == '\r')
					continue;

				text.append(s.charAt(i));
			}
			return text.toString();
		}
		return s;
	}

	/**
	 * 
	 * @param text
	 * @return height of html font tag
	 */
	private int getHeight(String text) {
		// After the first "size", skips to '=', then whitespace and an optional quote, and
		// collects characters until whitespace, '>' or a quote. Sizes 0 to 6 map to points and any
		// other number gives 10; no terminator or no number gives -1. E.g. <FONT SIZE="3" > gives
		// "3" and then 16.
		StringBuffer size = new StringBuffer();
		text = text.toLowerCase();
		int offset = text.indexOf("size");
		if (offset < 0)
			return -1;

		offset += 4;

		int mode = 0;
		boolean done = false;

		for (int i = offset; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (mode) {
			case 0:
				if (c == '=') {
					mode = 1;
				}
				break;
			case 1:
				if (Character.isWhitespace(c))
					break;

				if (c == '\"') {
					mode = 2;
					break;
				}
				size.append(c);
				mode = 2;
				break;
			case 2:
				if (Character.isWhitespace(c) || (c == '>') || (c == '\"')) {
					mode = 3;
					done = true;
					break;
				}
				size.append(c);
				break;
			}

		}

		if (!done)
			return -1;

		try {
			int i = Integer.parseInt(size.toString());
			switch (i) {
			case (0):
				return 8;
			case (1):
				return 10;
			case (2):
				return 12;
			case (3):
				return 16;
			case (4):
				return 20;
			case (5):
				return 24;
			case (6):
				return 28;
			}
			return 10;
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Uses the same scan as getHeight after "color", drops a leading '#', needs at least six
	 * characters and reads three hex pairs, e.g. color="#ff8000" gives 255, 128, 0.
	 */
	private Color getColor(String text) {
		StringBuffer color = new StringBuffer();
		text = text.toLowerCase();
		int offset = text.indexOf("color");
		if (offset < 0)
			return null;

		offset += 5;

		int mode = 0;
		boolean done = false;

		for (int i = offset; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (mode) {
			case 0:
				if (c == '=') {
					mode = 1;
				}
				break;
			case 1:
				if (Character.isWhitespace(c))
					break;

				if (c == '\"') {
					mode = 2;
					break;
				}
				mode = 2;
				color.append(c);
				break;
			case 2:
				if (Character.isWhitespace(c) || (c == '>') || (c == '\"')) {
					mode = 3;
					done = true;
					break;
				}
				color.append(c);
				break;
			}

		}

		if (!done)
			return null;

		String scolor = color.toString();

		if (scolor.startsWith("#")) {
			scolor = scolor.substring(1);
		}

		if (scolor.length() < 6)
			return null;

		int red = getColorPart(scolor);
		int green = getColorPart(scolor.substring(2));
		int blue = getColorPart(scolor.substring(4));

		// Only a first character outside 0-9a-f can push a part above 255, because its index is
		// 16; that makes the color null.
		if (red > 255 || green > 255 || blue > 255)
			return null;

		return new Color(red, green, blue);
	}

	/**
	 * Reads the first two characters as one hex byte by their position in the table, e.g. "80"
	 * gives 8*16+0 = 128; getColor makes sure two characters are there.
	 */
	private int getColorPart(String color) {
		char[] val = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
				'b', 'c', 'd', 'e', 'f' };
		int result = 0;
		int i = 0;

		for (i = 0; i < val.length; i++)
			if (val[i] == color.charAt(0))
				break;
		result = i * 16;

		for (i = 0; i < val.length; i++)
			if (val[i] == color.charAt(1))
				break;
		result = result + i;
		return result;
	}

	/**
	 * The offset moves on by the text length even when the insert fails and is logged.
	 */
	private int insert(int offset, String text, AttributeSet as) {
		try {
			styled.insertString(offset, text, as);
		} catch (Exception e) {
			Log.exception(e, true);
		}

		return offset + text.length();
	}

	Hashtable escapes = null;

	/**
	 * Group 1 holds the leading whitespace and group 2 the rest up to the end of the input.
	 */
	private static final Pattern RegEx = Pattern
			.compile("^([ \r\n\t]*)((.|[\r\n])*?)$");

	/**
	 * 
	 * @param escape
	 * 
	 * @return the string decoded
	 */
	private String getEscape(String escape) {
		return StringEscapeUtils.unescapeHtml(escape);

	}

	/**
	 * Demo: shows a frame and inserts a sample page at offset 0 of the pane's document.
	 */
	public static void main(String s[]) throws Exception {
		JFrame fr = new JFrame();
		JTextPane textPane = new JTextPane();

		fr.getContentPane().add(textPane);
		fr.show();
		textPane.setContentType("text/html");
		textPane
				.setText("<HTML>[mx:html]<title>test</title>[/mx:html]<BR>\n<mx></BODY>");

		HTMLParser parser = new HTMLParser(textPane.getStyledDocument());
		parser
				.setText(" <HTML>\n<HEAD>\n</HEAD>\n<BODY>\n<FONT SIZE=\"3\" >Hallo<BR>\n</FONT><B><FONT SIZE=\"3\" >Wie geht's?<BR>\n</FONT></B><FONT SIZE=\"3\" >Gut</FONT></BODY>\n</HTML>");

	}

}
