package org.xx.armory.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default {@link ConfigurationProvider} implementation, based on
 * {@link Properties}.
 */
public final class PropertiesConfigurationProvider implements ConfigurationProvider {

	private Log logger = LogFactory.getLog(PropertiesConfigurationProvider.class);

	private static final String INNER_CONFIG_LOCATION = "armory-default.properties";

	private final Map<String, String> props;

	private PropertiesConfigurationProvider(Properties props) {

		// check props
		if (props == null) {

			throw new NullPointerException("props");

		} // if

		// A LinkedHashMap keeps the order returned by propertyNames(), which getSection then
		// follows.
		Map<String, String> p = new LinkedHashMap<>();

		// propertyNames() also lists the keys from the defaults chain, so values that fall back to
		// the defaults are copied into the flat map here.
		for (Enumeration<?> e = props.propertyNames(); //
		        e.hasMoreElements(); ) {

			String key = (String) e.nextElement();

			// check key
			if (key == null) {

				continue;

			} // if

			p.put(//
			        key, // key
			        props.getProperty(key, "")//
			); // value

		} // for

		this.props = p;

	}

	/**
	 * Create a provider from the given properties.
	 * @param props the properties
	 * @return the new provider
	 */
	public static ConfigurationProvider load(Properties props) {

		return new PropertiesConfigurationProvider(props);

	}

	/**
	 * Configure user specified properties.
	 * @param userConfigStream <code>null</code> if not present.
	 * @see InputStream
	 */
	public static void configure(InputStream userConfigStream) {

		// load default properties
		Properties defaults = new Properties();

		// open inner properties stream
		InputStream innerConfigStream = ConfigurationProvider.class.getResourceAsStream(INNER_CONFIG_LOCATION);

		try {

			// load inner properties
			if (LogFactory.getLog(ConfigurationProvider.class).isDebugEnabled()) {

				LogFactory.getLog(ConfigurationProvider.class).debug("Loading default properties ...");

			} // if

			// If the resource is missing the stream is null, and load throws NullPointerException,
			// which the IOException catch below does not handle.
			defaults.load(innerConfigStream);

		} // try
		catch (IOException e) {

			if (LogFactory.getLog(PropertiesConfigurationProvider.class).isErrorEnabled()) {

				LogFactory.getLog(PropertiesConfigurationProvider.class).error("Cannot load default properties", e);

			} // if

		} // catch
		finally {

			IOUtils.closeQuietly(innerConfigStream);

		} // finally

		// user properties fall back to the defaults
		Properties props = new Properties(defaults);

		try {

			// load user properties
			if (userConfigStream != null) {

				if (LogFactory.getLog(ConfigurationProvider.class).isDebugEnabled()) {

					LogFactory.getLog(ConfigurationProvider.class).debug("Loading user properties ...");

				} // if

				props.load(userConfigStream);

			} // if

		} // try
		catch (IOException e) {

			if (LogFactory.getLog(PropertiesConfigurationProvider.class).isErrorEnabled()) {

				LogFactory.getLog(PropertiesConfigurationProvider.class).error("Cannot load user properties", e);

			} // if

		} // catch

		if (LogFactory.getLog(ConfigurationProvider.class).isDebugEnabled()) {

			LogFactory.getLog(ConfigurationProvider.class).debug("Loaded properties");

		} // if

		// config instance
		ConfigurationProviders.setInstance(new PropertiesConfigurationProvider(props));

	}

	/*
	 * (non-Javadoc)
	 * @see org.xx.armory.config.ConfigurationProvider#getSection(java.lang.String)
	 */
	@Override
	public Map<String, String> getSection(String sectionName) {

		Map<String, String> ret = new LinkedHashMap<>();

		// The trailing dot keeps "a.b" from matching keys under "a.bc". Each key in the result has
		// the prefix removed, for example "a.b.key1" becomes "key1".
		String prefix = sectionName + "."; // $NON-NLS-1$

		for (Map.Entry<String, String> entry : this.props.entrySet()) {

			if (entry.getKey().startsWith(prefix)) {

				ret.put(//
				        entry.getKey().substring(prefix.length()), //
				        entry.getValue()//
				); // put

			} // if

		} // for

		return ret;

	}

}
