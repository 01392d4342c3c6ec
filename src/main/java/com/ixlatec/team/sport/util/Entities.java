package com.ixlatec.team.sport.util;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Escapes and unescapes the entities of a markup language; XML is the one in use.
 */
public class Entities {
	public static final Entities XML = new Entities();

	public String escape(String text) {
		return StringEscapeUtils.escapeXml(text);
	}

	public String unescape(String text) {
		return StringEscapeUtils.unescapeXml(text);
	}
}
