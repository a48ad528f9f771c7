package org.xx.armory.web.dispatchers.routing;

import org.apache.commons.lang3.StringUtils;

/**
 * Literal route segment matched case-insensitively against the URL at a given position; the token
 * name is always empty.
 */
final class RouteText
	extends RouteToken
{
	private final String content1;

	public RouteText(final String contentA) {
		super("", RouteTokenType.TEXT);
		content1=(contentA==null) ? "" : contentA;
	}

	public String getContent() {
		return content1;
	}

	@Override
	final String match(final String url, final int pos) {
		assert url!=null;

		// substring clamps to the URL end, so pt may be shorter than content1 near the end of the
		// URL.
		final String pt=StringUtils.substring(url, pos, (pos+content1.length()));
		final int cl=content1.length();
		final boolean mo;

		// 配置表达式以斜杠结尾时, URL 可以省略结尾的斜杠
		if ((cl>0)&&(pt.length()==(cl-1))&&(content1.charAt(cl-1)=='/')) {
			mo=StringUtils.equalsIgnoreCase(pt+'/', content1);
		} else {
			mo=StringUtils.equalsIgnoreCase(pt, content1);
		}
		// Returns the text actually consumed, so callers advance by pt.length(), not
		// content1.length().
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

		return StringUtils.equals(content1, other.content1);
	}

	@Override
	public int hashCode() {
		return content1.hashCode();
	}
}
