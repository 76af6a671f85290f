package com.renreria.afpmobile.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Entities;

public class HTML {

	private static final Pattern ENTITY = Pattern.compile("&(?:#([0-9]{1,7})|#[xX]([0-9a-fA-F]{1,6})|([A-Za-z][A-Za-z0-9]*));");
	private static final String MARKUP = "<>&\"'";

	/**
	 * Turns the character entities of a page into the characters themselves. Entities of markup
	 * characters (&lt; &gt; &amp; &quot; &apos;) and of the characters listed in keep stay as they are,
	 * so the result is still the same markup. Unknown entities stay too.
	 */
	public static String htmlEntityDecode(String html, String keep) {
		Matcher m = ENTITY.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String c = null;
			if (m.group(3) != null) {
				if (Entities.isNamedEntity(m.group(3)))
					c = Entities.getByName(m.group(3));
			} else {
				int cp = m.group(1) != null ? Integer.parseInt(m.group(1)) : Integer.parseInt(m.group(2), 16);
				if (cp > 0 && Character.isValidCodePoint(cp))
					c = new String(Character.toChars(cp));
			}
			if (c == null || MARKUP.contains(c) || keep.contains(c))
				c = m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(c));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
