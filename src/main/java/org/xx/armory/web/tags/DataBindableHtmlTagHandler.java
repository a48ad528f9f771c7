package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;

/**
 * Base class for HTML tag which can bind the data to the views.
 */
public abstract class DataBindableHtmlTagHandler extends BaseHtmlTagHandler implements DataBindable {

	private static final long serialVersionUID = 1L;

	private String value = "";

	protected DataBindableHtmlTagHandler() {}

	@Override
	public final String getValue() {
		return value;
	}

	@Override
	public final void setValue(final String value) {
		this.value = value == null ? "" : value.trim();
	}

	@Override
	public int doStartTag() throws JspException {
		// 有值(仅当非空串)
		if (!getValue().isEmpty()) {
			if (!TagUtils.isDynamicExpression(getValue())) {
				setValue("value", getValue());
			} else {
				// Only two-way handlers get ng-model; the others get a read-only ng-bind.
				setValue(isTwoWay() ? "ng-model" : "ng-bind", TagUtils.getDynamicExpression(getValue()));
			}
		}

		return super.doStartTag();
	}

	/**
	 * If data on view changed, set value to data model.
	 * @return true (if changed update the model data).
	 */
	protected boolean isTwoWay() {
		return false;
	}

}
