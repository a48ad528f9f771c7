package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;

import org.xx.armory.commons.Converter;

/**
 * BASE element.
 */
public final class HtmlBase extends BaseHtmlTagHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public int doStartTag() throws JspException {
		// The context path is quoted with single quotes before it is stored, so it is written as a
		// literal value.
		final String baseUrl = pageContext.getRequest().getServletContext().getContextPath();
		setValue("href", Converter.quote(baseUrl, '\''));
		return super.doStartTag();
	}

	@Override
	protected String getTagName() {
		return "base";
	}

}
