package org.xx.armory.web.tags;

import java.util.Map;

import javax.servlet.jsp.JspException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xx.armory.commons.ReflectUtils;
import org.xx.armory.web.RequestKeys;

/**
 * Data source of web page.
 */
public class ADataSource extends BaseTagHandler {

	private static final long serialVersionUID = 1L;

	private String name = "";

	/**
	 * Get the data source name.
	 * you can visit data through this name in your page.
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
		super.doStartTag();
		// Output from here on goes to a pushed body, which doEndTag collects instead of writing to
		// the page.
		pushRenderer();

		// 将视图数据(view-data)绑定到数据源里
		final Object viewData = pageContext.getRequest().getAttribute(RequestKeys.VIEW_DATA);

		// name有值则输出数据源指定内容，否则输出整个viewData
		final Object jo = JSONObject.wrap(getName().isEmpty() ? viewData : ReflectUtils.getProperty(viewData, getName()));
		// A missing view-data or property wraps to NULL and yields an empty scope.
		if (JSONObject.NULL.equals(jo)) {
			getRenderer().writeRaw(String.format("$scope = {};\n"));
		} else if (jo instanceof JSONArray) {
			getRenderer().writeRaw(String.format("$scope.items = %s;\n", jo));
		} else if (jo instanceof JSONObject) {
			final JSONObject obj = (JSONObject) jo;
			// Each top-level key becomes its own scope entry; keys are quoted so any string is a
			// valid index.
			for (final String key : obj.keySet()) {
				getRenderer().writeRaw(String.format("$scope[%s] = %s;\n", JSONObject.quote(key), JSONObject.valueToString(obj.get(key))));
			}
		} else {
			getRenderer().writeRaw(String.format("$scope.value = %s;\n", jo));
		}

		return SKIP_BODY;
	}

	@Override
	public int doEndTag() throws JspException {
		// Must pair with the push in doStartTag, or the renderer stack and page body get out of
		// step.
		final String content = popRenderer();

		// 保存scripts内容
		@SuppressWarnings("unchecked")
		final Map<String, Object> scripts = (Map<String, Object>) pageContext.getAttribute(PageContextKeys.DATASOURCE_SCRIPTS);
		// Keyed by name, so a second data source with the same name lands under the same key in
		// the map.
		scripts.put(getName(), content);

		return super.doEndTag();
	}

}
