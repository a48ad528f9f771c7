package org.xx.armory.web.res;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;

/**
 * 
 * A utility class to fetch embedded resources.
 * 
 * 
 */

public final class EmbeddedRes {
	/**
	 * Constructor.
	 * 
	 */

	private EmbeddedRes() {
	}

	/**
	 * get content of given resource
	 * 
	 * @param resName
	 *            resource name
	 * @return resource content, or null if error occurs
	 */

	public static byte[] content(String resName) {
		// Resource names are a fixed alias table, matched case-insensitively after trimming, e.g.
		// "JS1 " maps to angular.js.
		resName = Validators.checkString(resName, "resName");
		// The table is rebuilt on each call.
		Map<String, String> resMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		resMap.put("js1", "/org/xx/armory/web/res/angular.js");
		resMap.put("js2", "/org/xx/armory/web/res/my.js");
		resMap.put("js3", "/org/xx/armory/web/res/rpc.js");

		final String path = resMap.get(resName.trim());
		if (path == null) {
			return null;
		}
		InputStream stream = EmbeddedRes.class.getResourceAsStream(path);
		try {
			return MiscUtils.read(stream);
		} catch (IOException e) {
			if (getLog().isErrorEnabled()) {
				getLog().error("cannot read embeded resource \"" + resName + "\"", e);
			}
			// Read failures are logged and reported as null rather than thrown.
			return null;
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}

	/**
	 * 
	 * Get logger
	 * 
	 * @return logger of this class
	 */

	private static Log getLog() {
		return LogFactory.getLog(EmbeddedRes.class);
	}
}
