package org.xx.armory.web.dispatchers.routing;

import org.apache.commons.lang3.StringUtils;

/**
 * Literal route segment matched case-insensitively against the URL at a given position; the token
 * name is always empty.
 */
final class RouteText
	extends RouteToken
{
	private final String content;

	public RouteText(final String content) {
		super("", RouteTokenType.TEXT);
		this.content=(content==null) ? "" : content;
	}

	public String getContent() {
		return content;
	}

	@Override
	final String match(final String url, final int pos) {
		assert url!=null;

		// substring clamps to the URL end, so pt may be shorter than content near the end of the
		// URL.
		final String pt=StringUtils.substring(url, pos, (pos+content.length()));
		final int cl=content.length();
		final boolean mo;

		// 配置表达式以斜杠结尾时, URL 可以省略结尾的斜杠
		if ((cl>0)&&(pt.length()==(cl-1))&&(content.charAt(cl-1)=='/')) {
			mo=StringUtils.equalsIgnoreCase(pt+'/', content);
		} else {
			mo=StringUtils.equalsIgnoreCase(pt, content);
		}
		// Returns the text actually consumed, so callers advance by pt.length(), not
		// content.length().
		return mo ? pt : null;
	}

	@Override
	public String toString() {
		return String.format("\"%s\"", getContent());
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj==this)
			return true;
		if (obj==null)
			return false;
		if (obj.getClass()!=this.getClass())
			return false;
		final RouteText other=(RouteText)obj;

		return StringUtils.equals(content, other.content);
	}

	@Override
	public int hashCode() {
		return content.hashCode();
	}
}
