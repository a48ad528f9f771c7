package org.xx.armory.web.tags;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.jsp.JspException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.web.Paths;

/**
 * CSS resources for the web app.
 */
public final class ACsss extends BaseTagHandler {

	private static final long serialVersionUID = 1L;

	private static final String SPLIT_CHARS = ";, ";
	private static final String DEFAULT_PROPOSAL = "default";

	private String proposal = DEFAULT_PROPOSAL;
	private String srcs = "";

	/**
	 * Proposal css bundle.
	 * @return proposal css bundle.
	 */
	public final String getPro() {
		return proposal;
	}

	/**
	 * [required]Proposal css bundle.
	 * @param value proposal css bundle.
	 */
	public final void setPro(final String value) {
		final String v = Validators.checkString(value);
		// A blank value falls back to the default bundle, so the tag always has a bundle name to
		// look up.
		proposal = v.isEmpty() ? DEFAULT_PROPOSAL : v;
	}

	/**
	 * CSS resources, if specified them ignore proposal.
	 * @return CSS resources.
	 */
	public final String getSrcs() {
		return srcs;
	}

	/**
	 * [optional]CSS resources, if specified them ignore proposal.
	 * You can separate above resources by comma(,) or semicolon(;) or space.
	 * @param value CSS resources.
	 */
	public void setSrcs(final String value) {
		srcs = Validators.checkString(value);
	}

	@Override
	public int doStartTag() throws JspException {
		super.doStartTag();

		getRenderer().comment("CSS goes here");

		final String[] lines;
		// Explicit sources win over the bundle; the bundle file is read only when no sources are
		// given.
		if (!getSrcs().isEmpty()) {
			lines = StringUtils.split(getSrcs(), SPLIT_CHARS);
		} else {
			// 获取CSS简介文件里记载的CSS文件路径列表
			final InputStream ins = pageContext.getServletContext().getResourceAsStream(TagUtils.evalThemeUrl(pageContext, Paths.CSS, getPro() + ".txt"));
			// A missing bundle file is not an error; the tag then renders no links.
			if (ins != null) {
				try {
					lines = IOUtils.readLines(ins, "UTF-8").toArray(new String[0]);
				} catch (final IOException e) {
					throw new JspException(e);
				} finally {
					// The stream is closed whether reading succeeds or throws.
					IOUtils.closeQuietly(ins);
				}
			} else {
				lines = new String[0];
			}
		}

		for (final String line : lines) {
			// Blank lines in the bundle file are skipped, so the file may contain spacing.
			if (line != null && !line.isEmpty()) {
				getRenderer().newline();
				getRenderer().setAttribute("rel", "Stylesheet");
				getRenderer().setAttribute("type", "text/css");
				getRenderer().setAttribute("href", TagUtils.evalRelThemeUrl(pageContext, Paths.CSS, line));
				getRenderer().startTag("link");
				getRenderer().endTag();
			}
		}

		return SKIP_BODY;
	}

}
