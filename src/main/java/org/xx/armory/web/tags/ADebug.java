package org.xx.armory.web.tags;

import javax.servlet.jsp.JspException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xx.armory.commons.ReflectUtils;
import org.xx.armory.web.RequestKeys;

/**
 * Render Debug infomation.
 */
public final class ADebug extends BaseTagHandler {

	private static final long serialVersionUID = 1L;

	private static final int PRETTY_INDENT = 2;

	private String name = "";

	/**
	 * Get the data source name.
	 * you can render data through this name in your page.
	 * @return the data source name.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * [optional]Set the data source name.
	 * @param value the data source name.
	 */
	public final void setName(final String value) {
		name = value == null ? "" : value.trim();
	}

	@Override
	public int doStartTag() throws JspException {
		// This tag never pushes a renderer, so the dump goes straight into the current output.
		final String name = getName();

		getRenderer().comment("Debug" + (name.isEmpty() ? "" : " " + name));
		getRenderer().newline();
		getRenderer().startTag("pre");

		Object v = pageContext.getRequest().getAttribute(RequestKeys.VIEW_DATA);

		if (!name.isEmpty()) {
			v = ReflectUtils.getProperty(v, name);
		}

		getRenderer().newline();

		// Objects and arrays are pretty-printed with two spaces; other values use their plain
		// string form.
		final Object jo = JSONObject.wrap(v);
		final String so;
		if (jo instanceof JSONObject) {
			so = ((JSONObject) jo).toString(PRETTY_INDENT);
		} else if (jo instanceof JSONArray) {
			so = ((JSONArray) jo).toString(PRETTY_INDENT);
		} else {
			so = String.valueOf(jo);
		}
		getRenderer().write(so);

		getRenderer().newline();
		getRenderer().endTag();

		return SKIP_BODY;
	}

}
