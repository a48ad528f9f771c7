package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;

/**
 * Declare variable in page scripts.
 */
public abstract class APageVar extends BaseTagHandler {

	private static final long serialVersionUID = 1L;

	private String name = "";

	protected APageVar() {}

	/**
	 * Get the variable name.
	 * @return variable name.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * [required]Set the variable name.
	 * @param value variable name.
	 */
	public final void setName(final String value) {
		name = value == null ? "" : value.trim();
	}

	@SuppressWarnings("unchecked")
	@Override
	public int doStartTag() throws JspException {
		// The page is expected to have placed this list in page scope before any page variable tag
		// runs.
		final ScriptArray scripts = (ScriptArray) pageContext.getAttribute(PageContextKeys.PAGE_SCRIPTS);
		// The name and value are inserted verbatim, so value() must return a valid script
		// expression.
		scripts.add("var " + getName() + " = " + value() + ";");

		return super.doStartTag();
	}

	protected abstract String value();
}
