/*
 * Captures the tag body and stores it as a template under the id plus "_tmpl". In its place it
 * leaves an ng-include that points at that template.
 */
package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;

import org.xx.armory.commons.NameObjectBag;

/**
 * Container whose content is saved as a template and included by id.
 * @deprecated
 */
@Deprecated
public abstract class AReusableContainer extends BaseTagHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public int doStartTag() throws JspException {
		super.doStartTag();

		// The template key is built from the id, so an id is required.
		TagUtils.checkIdNotNull(this);

		pushRenderer();

		return EVAL_BODY_INCLUDE;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int doEndTag() throws JspException {
		final String content = popRenderer();

		// 保存模版内容
		final NameObjectBag tmpls = (NameObjectBag) pageContext.getAttribute(PageContextKeys.TEMPLATE_SCRIPTS);
		tmpls.put(getTemplateId(), content);

		// popRenderer ran first, so this include goes to the enclosing output, not to the captured
		// body.
		getRenderer().setAttribute("src", getTemplateId());
		getRenderer().startTag("ng-include");
		getRenderer().writeEmptyContent();
		getRenderer().endTag();
		getRenderer().newline();

		return super.doEndTag();
	}

	private final String getTemplateId() {
		return getId() + "_tmpl";
	}

}
