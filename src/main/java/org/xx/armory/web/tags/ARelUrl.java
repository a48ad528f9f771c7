package org.xx.armory.web.tags;

import org.json.JSONObject;
import org.xx.armory.commons.Validators;

/**
 * Relative path of the web app.
 */
public final class ARelUrl extends APageVar {

	private static final long serialVersionUID = 1L;

	private String value = "";

	/**
	 * Get the context relative url.
	 * @return context relative url.
	 */
	public final String getValue() {
		return value;
	}

	/**
	 * [required]Set the context relative url.
	 * your value must begin with '/'(slash), the web context path will be added before it.
	 * @param value context relative url.
	 */
	public final void setValue(final String value) {
		this.value = Validators.checkString(value);
	}

	@Override
	protected String value() {
		// Prefixes the web context path to the value, which is why it has to start with a slash;
		// quoted and escaped as a script string, as the page variable takes a script expression.
		return JSONObject.quote(TagUtils.evalRelUrl(pageContext, getValue()));
	}

}
