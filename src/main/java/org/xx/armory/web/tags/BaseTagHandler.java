/*
 * Base for tags that share a stack of renderers, kept in the page context under RENDERERS_KEY. The
 * first access seeds the stack with a renderer over the page's writer. pushRenderer and
 * popRenderer bracket output into a pushed body so a tag can capture what was written between
 * them. setAllAttributes copies the id and stored values onto the current renderer before a start
 * tag, and doEndTag registers the id.
 */
package org.xx.armory.web.tags;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.io.IOUtils;
import org.xx.armory.web.response.JspRenderer;

/**
 * Basic class of all tags.
 */
public abstract class BaseTagHandler extends TagSupport {

	/**
	 * Backed by a list whose last element is the top; pop and peek throw IllegalStateException
	 * when empty.
	 */
	private static class RendererStack {
		private List<JspRenderer> data = new ArrayList<JspRenderer>();

		public final JspRenderer pop() {
			final int li = data.size() - 1;
			if (li < 0) {
				throw new IllegalStateException("Empty stack");
			}
			return data.remove(li);
		}

		public final JspRenderer peek() {
			final int li = data.size() - 1;
			if (li < 0) {
				throw new IllegalStateException("Empty stack");
			}
			return data.get(li);
		}

		public final void push(final JspRenderer renderer) {
			data.add(renderer);
		}
	}

	private static final long serialVersionUID = 1L;

	public static final String RENDERERS_KEY = "__jsp_renderers__";

	/**
	 * Absent or null values come back as "" instead of null.
	 */
	protected final String getStringValue(final String key) {
		final Object ret = getValue(key);
		return ret == null ? "" : String.valueOf(ret);
	}

	public int doEndTag() throws JspException {
		TagUtils.addId(pageContext, getId());

		return EVAL_PAGE;
	}

	/**
	 * Each push must be matched by popRenderer in reverse order, because both this stack and the
	 * page body stack are last-in first-out.
	 */
	protected final void pushRenderer() {
		getRenderers().push(new JspRenderer(pageContext.pushBody()));
	}

	protected final String popRenderer() {
		final JspRenderer renderer = getRenderers().pop();
		final JspWriter pw = renderer.getWriter();
		// The writer is taken before the renderer is closed, and its text is read after popBody.
		IOUtils.closeQuietly(renderer);
		pageContext.popBody();

		// A body from pushBody is a BodyContent, so its buffered text is returned; any other
		// writer yields "".
		return pw instanceof BodyContent ? ((BodyContent) pw).getString() : "";
	}

	protected final JspRenderer getRenderer() {
		return getRenderers().peek();
	}

	private final RendererStack getRenderers() {
		// Stored in page scope, so nested tags on one page share a single stack.
		RendererStack renderers = (RendererStack) pageContext.getAttribute(RENDERERS_KEY);
		if (renderers == null) {
			final RendererStack nrenderers = new RendererStack();
			nrenderers.push(new JspRenderer(pageContext.getOut()));
			pageContext.setAttribute(RENDERERS_KEY, nrenderers);
			renderers = nrenderers;
		}

		return renderers;
	}

	protected void setAllAttributes() {
		if (getId() != null) {
			getRenderer().setAttribute("id", getId());
		}
		// Every value stored through setValue becomes an attribute; null values are skipped.
		final Enumeration<String> keys = getValues();
		while (keys != null && keys.hasMoreElements()) {
			final String key = keys.nextElement();
			final Object value = getValue(key);
			if (value != null) {
				getRenderer().setAttribute(key, value.toString());
			}
		}
	}
}
