package de.zalronix.mediatrix.extension.textobjects.viewer.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers of the text viewer: time display and HTML to plain text. */
public final class Tools {

	private static final Pattern LINK = Pattern.compile("(?is)<a\\s[^>]*href\\s*=\\s*[\"']?([^\"'\\s>]+)[\"']?[^>]*>(.*?)</a>");

	private static final String TEXT_LINK = "textobj://";

	private Tools() {
	}

	/** Date and time of a point in milliseconds; 0 or less gives an empty string. */
	public static String toFullTime(long time) {
		if (time <= 0) {
			return "";
		}
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(time));
	}

	/**
	 * Turns HTML into plain text. A link is written as its text followed by its address in brackets;
	 * a link to a text (textobj://id) is written as the template with "$1" replaced by the id. Line
	 * breaks and paragraphs become new lines.
	 */
	public static String htmlToPlain(String linkTemplate, String html) {
		if (html == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		Matcher m = LINK.matcher(html);
		while (m.find()) {
			String address = m.group(1);
			String link = address;
			if (address.startsWith(TEXT_LINK) && linkTemplate != null) {
				link = linkTemplate.replace("$1", address.substring(TEXT_LINK.length()));
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(2) + " (" + link + ")"));
		}
		m.appendTail(sb);
		String text = sb.toString();
		text = text.replaceAll("(?is)<(script|style|head)[^>]*>.*?</\\1>", "");
		text = text.replaceAll("(?i)<br\\s*/?>", "\n");
		text = text.replaceAll("(?i)</(p|div|li|tr|h[1-6])>", "\n");
		text = text.replaceAll("<[^>]*>", "");
		text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&");
		text = text.replaceAll("[ \\t]+\\n", "\n").replaceAll("\\n{3,}", "\n\n");
		return text.trim();
	}
}
