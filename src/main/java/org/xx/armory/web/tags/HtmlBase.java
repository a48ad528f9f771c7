package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;

/**
 * BASE element.
 */
public final class HtmlBase extends BaseHtmlTagHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public int doStartTag() throws JspException {
		// The renderer quotes the attribute value itself; the trailing slash keeps the root
		// context ("") from giving an empty value.
		final String baseUrl = pageContext.getRequest().getServletContext().getContextPath() + "/";
		setValue("href", baseUrl);
		return super.doStartTag();
	}

	@Override
	protected String getTagName() {
		return "base";
	}

}
