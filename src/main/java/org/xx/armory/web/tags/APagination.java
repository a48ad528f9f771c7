/*
 * Renders a div that carries pagination settings as attributes. Each non-blank property becomes
 * one attribute (items-count, page-size, cur-page, vi-page-count), stored with setValue before the
 * base class writes every stored value and opens the tag.
 */
package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;

/**
 * Auto generate Paginator.
 */
public final class APagination extends BaseHtmlTagHandler {

	private static final long serialVersionUID = 1L;

	private String itemsCount = "";
	private String pageSize = "";
	private String curPage = "";
	private String viPageCount = "";

	public APagination() {}

	public String getItemsCount() {
		return itemsCount;
	}

	public void setItemsCount(final String itemsCount) {
		// Setters trim and turn null into "", so doStartTag only has to test for empty.
		this.itemsCount = itemsCount == null ? "" : itemsCount.trim();
	}

	public String getPageSize() {
		return pageSize;
	}

	public void setPageSize(final String pageSize) {
		this.pageSize = pageSize == null ? "" : pageSize.trim();
	}

	public String getCurPage() {
		return curPage;
	}

	public void setCurPage(final String curPage) {
		this.curPage = curPage == null ? "" : curPage.trim();
	}

	public String getViPageCount() {
		return viPageCount;
	}

	public void setViPageCount(final String viPageCount) {
		this.viPageCount = viPageCount == null ? "" : viPageCount.trim();
	}

	@Override
	public int doStartTag() throws JspException {
		// These must be stored before super.doStartTag, which writes stored values as attributes
		// when it opens the tag; a blank setting, e.g. curPage "", adds no attribute.
		if (!getItemsCount().isEmpty()) {
			setValue("items-count", getItemsCount());
		}
		if (!getPageSize().isEmpty()) {
			setValue("page-size", getPageSize());
		}
		if (!getCurPage().isEmpty()) {
			setValue("cur-page", getCurPage());
		}
		if (!getViPageCount().isEmpty()) {
			setValue("vi-page-count", getViPageCount());
		}

		return super.doStartTag();
	}

	@Override
	protected String getTagName() {
		return "div";
	}

}
