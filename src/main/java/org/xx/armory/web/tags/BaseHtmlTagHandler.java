package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;

import org.xx.armory.commons.Validators;

/**
 * Base class for HTML tag which has attributes.
 */
public abstract class BaseHtmlTagHandler extends BaseTagHandler {

	private static final long serialVersionUID = 1L;

	private static final String REPEAT_EXP_PREFIX = "item in ";

	private String lang = "";
	private String title = "";
	private String style = "";
	private String cssClass = "";
	private String classOdd = "";
	private String classEven = "";
	private String ifDir;
	private String itemsDir;
	private String clickEvt;

	/**
	 * The assignments repeat the field initialisers and give the same empty-string defaults.
	 */
	protected BaseHtmlTagHandler() {
		classOdd = "";
		ifDir = "";
		itemsDir = "";
		clickEvt = "";
	}

	/**
	 * Language.
	 * @return language.
	 */
	public final String getLang() {
		return lang;
	}

	/**
	 * [required]Language.
	 * @param value language.
	 */
	public final void setLang(final String value) {
		lang = Validators.checkString(value);
	}

	/**
	 * CSS classes.
	 * @return CSS classes.
	 */
	public final String getCssClass() {
		return cssClass;
	}

	/**
	 * [optional]CSS classes.
	 * @param value CSS classes.
	 */
	public final void setCssClass(final String value) {
		cssClass = value == null ? "" : value.trim();
	}

	/**
	 * CSS styles.
	 * @return CSS styles.
	 */
	public final String getStyle() {
		return style;
	}

	/**
	 * [optional]CSS styles.
	 * @param value CSS styles.
	 */
	public final void setStyle(final String value) {
		style = value == null ? "" : value.trim();
	}

	/**
	 * Title.
	 * @return title.
	 */
	public final String getTitle() {
		return title;
	}

	/**
	 * [optional]Title.
	 * @param value title.
	 */
	public final void setTitle(final String value) {
		title = value == null ? "" : value.trim();
	}

	/**
	 * CSS classes for odd.
	 * @return CSS classes.
	 */
	public final String getCssClassOdd() {
		return classOdd;
	}

	/**
	 * [optional]CSS classes for odd.
	 * @param value CSS classes.
	 */
	public final void setCssClassOdd(final String value) {
		classOdd = value == null ? "" : value.trim();
	}

	/**
	 * CSS classes for even.
	 * @return CSS classes.
	 */
	public final String getCssClassEven() {
		return classEven;
	}

	/**
	 * [optional]CSS classes for even.
	 * @param value CSS classes.
	 */
	public final void setCssClassEven(final String value) {
		classEven = value == null ? "" : value.trim();
	}

	/**
	 * Boolean condition directive of this element.
	 * @return directive expression.
	 */
	public final String getIf() {
		return ifDir;
	}

	/**
	 * [optional]Boolean condition directive of this element.
	 * then this element will(or not) display/use.
	 * @param value directive expression.
	 */
	public final void setIf(final String value) {
		ifDir = value == null ? "" : value.trim();
	}

	/**
	 * Array directive.
	 * @return array directive expression.
	 */
	public final String getItems() {
		return itemsDir;
	}

	/**
	 * [optional]Array directive.
	 * this element will be repeated by the items.
	 * @param value array directive expression.
	 */
	public final void setItems(final String value) {
		itemsDir = value == null ? "" : value.trim();
	}

	/**
	 * Click event handler.
	 * @return expression.
	 */
	public final String getClick() {
		return clickEvt;
	}

	/**
	 * [optional]Click event handler.
	 * this event will be trigered when the element's onclick event arised.
	 * @param value function name.
	 */
	public final void setClick(final String value) {
		clickEvt = value == null ? "" : value.trim();
	}

	@Override
	public int doStartTag() throws JspException {
		// 语言
		if (!getLang().isEmpty()) {
			setValue("lang", getLang());
		}

		// 标题
		if (!getTitle().isEmpty()) {
			// A dynamic title goes to "my-title" instead of "title", so the browser never shows
			// the raw expression.
			if (!TagUtils.isDynamicExpression(getTitle())) {
				setValue("title", getTitle());
			} else {
				setValue("my-title", TagUtils.getDynamicExpression(getTitle()));
			}
		}

		// 样式
		if (!getStyle().isEmpty()) {
			if (!TagUtils.isDynamicExpression(getStyle())) {
				setValue("style", getStyle());
			} else {
				setValue("ng-style", TagUtils.getDynamicExpression(getStyle()));
			}
		}

		// CSS
		if (!getCssClass().isEmpty()) {
			if (!TagUtils.isDynamicExpression(getCssClass())) {
				setValue("class", getCssClass());
			} else {
				setValue("ng-class", TagUtils.getDynamicExpression(getCssClass()));
			}
		}
		// Odd and even classes are always treated as dynamic expressions, with no static form.
		if (!getCssClassEven().isEmpty()) {
			setValue("ng-class-even", TagUtils.getDynamicExpression(getCssClassEven()));
		}
		if (!getCssClassOdd().isEmpty()) {
			setValue("ng-class-odd", TagUtils.getDynamicExpression(getCssClassOdd()));
		}

		// 显示条件(如果返回false，该元素将不显示/调用)
		if (!getIf().isEmpty()) {
			setValue("ng-if", TagUtils.getDynamicExpression(getIf()));
		}

		if (!getItems().isEmpty()) {
			// Repeated elements always bind the loop variable as "item"; for items "list" the
			// result is "item in list".
			setValue("ng-repeat", REPEAT_EXP_PREFIX + getItems());
		}

		// A static click value is put into onclick as plain script; a dynamic one becomes
		// ng-click.
		if (!getClick().isEmpty()) {
			if (!TagUtils.isDynamicExpression(getClick())) {
				setValue("onclick", getClick());
			} else {
				setValue("ng-click", TagUtils.getDynamicExpression(getClick()));
			}
		}

		// All setValue calls must come before this, since the attributes are copied to the
		// renderer only here.
		setAllAttributes();

		// The body is skipped, so these tags never render nested content.
		getRenderer().startTag(getTagName(), isEmptyContent());
		return SKIP_BODY;
	}

	@Override
	public int doEndTag() throws JspException {
		// Closes the element opened in doStartTag on the same renderer.
		getRenderer().endTag();

		return super.doEndTag();
	}

	/**
	 * Get the tag name.
	 * @return tag name, empty for ignore.
	 */
	protected abstract String getTagName();

	/**
	 * If empty content, write NBSP(Non Breaking Space "&nbsp;" character),
	 * If you want a void HTML tag, return "true" for it.
	 * @return if return false write NBSP(Non Breaking Space "&nbsp;" character).
	 */
	protected boolean isEmptyContent() {
		return true;
	}

}
