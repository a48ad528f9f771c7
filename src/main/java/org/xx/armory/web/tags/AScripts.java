/*
 * Writes one script tag per JavaScript path, then an inline script that sets the root url, the
 * image url and a server-time function. The paths come from srcs when it is set. Otherwise they
 * are read line by line from a profile text file under the theme's javascripts path, named after
 * the proposal.
 */
package org.xx.armory.web.tags;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.servlet.jsp.JspException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.xx.armory.web.Paths;

/**
 * Scripts.
 */
public final class AScripts extends BaseTagHandler {

	private static final long serialVersionUID = 1L;

	private static final String SPLIT_CHARS = ";, ";
	private static final String DEFAULT_PROPOSAL = "default";

	private String proposal = DEFAULT_PROPOSAL;
	private String srcs = "";

	/**
	 * Proposal script bundle.
	 * @return proposal script bundle.
	 */
	public final String getPro() {
		return proposal;
	}

	/**
	 * [required]Proposal script bundle.
	 * @param value proposal script bundle.
	 */
	public final void setPro(final String value) {
		// Null falls back to the default, but a blank value stays "", which gives the profile name
		// ".txt".
		proposal = value == null ? DEFAULT_PROPOSAL : value.trim();
	}

	/**
	 * Javascript resources, if specified them ignore proposal.
	 * @return Javascript resources.
	 */
	public final String getSrcs() {
		return srcs;
	}

	/**
	 * [optional]Javascript resources, if specified them ignore proposal.
	 * You can separate above resources by comma(,) or semicolon(;) or space.
	 * @param value Javascript resources.
	 */
	public void setSrcs(final String value) {
		srcs = value == null ? "" : value.trim();
	}

	@Override
	public int doStartTag() throws JspException {
		super.doStartTag();

		getRenderer().comment("Scripts goes here");

		final String[] lines;
		if (!getSrcs().isEmpty()) {
			// Every character of SPLIT_CHARS is a separator and empty tokens are dropped, e.g.
			// "a.js, b.js" gives ["a.js", "b.js"].
			lines = StringUtils.split(getSrcs(), SPLIT_CHARS);
		} else {
			final String profile = TagUtils.evalThemeUrl(pageContext, Paths.JAVASCRIPTS, getPro() + ".txt");

			// 获取脚本简介文件里记载的Javascript文件路径列表
			final InputStream ins = pageContext.getServletContext().getResourceAsStream(profile);
			// A missing profile resource renders no script tags rather than failing.
			if (ins != null) {
				try {
					lines = IOUtils.readLines(ins, "UTF-8").toArray(new String[0]);
				} catch (final IOException e) {
					throw new JspException(e);
				} finally {
					// The stream is closed whether reading succeeded or threw.
					IOUtils.closeQuietly(ins);
				}
			} else {
				lines = new String[0];
			}
		}

		for (final String line : lines) {
			// Empty lines in the profile, such as a trailing blank line, are skipped.
			if (line != null && !line.isEmpty()) {
				getRenderer().newline();
				getRenderer().setAttribute("type", "text/javascript");
				getRenderer().setAttribute("src", TagUtils.evalRelThemeUrl(pageContext, Paths.JAVASCRIPTS, line));
				getRenderer().startTag("script", false);
				getRenderer().endTag();
			}
		}

		final String relRootUrl = TagUtils.evalRelUrl(pageContext, "/");
		final String relImagesUrl = TagUtils.evalRelThemeUrl(pageContext, Paths.IMAGES);

		getRenderer().newline();
		getRenderer().setAttribute("type", "text/javascript");
		getRenderer().startTag("script", false);
		getRenderer().newline();
		getRenderer().writeRaw("Sys.setRootUrl('" + relRootUrl + "');\n");
		getRenderer().writeRaw("Sys.setImageUrl('" + relImagesUrl + "');\n");
		final Date now = new Date();
		// The timestamp is taken at render time, so serverTime() returns a Date fixed to that
		// server moment; e.g. getTime() 1000 emits r.setTime(1000).
		getRenderer().writeRaw("var serverTime = function() { var r = new Date(); r.setTime(" + now.getTime() + "); return r; };\n");
		getRenderer().endTag();

		return SKIP_BODY;
	}

}
