package org.xx.armory.config;

import java.util.Map;

/**
 * <p>
 * The provider to access the system/module configuration.
 * </p>
 * <strong>How to build or load ?</strong><br>
 * <em><strong>Armory default implementation</strong></em><br>
 * {@link PropertiesConfigurationProvider} is the default implementation
 * provided by <em>Armory</em>.<br>
 * <em><strong>build parameters</strong></em><br>
 * No parameters for default implementation.<br>
 * <em><strong>thread-safety</strong></em><br>
 * All implementations for this interface must be thread-safe.<br>
 * @see ConfigurationProviders
 * @see PropertiesConfigurationProvider#configure(java.io.InputStream)
 */
public interface ConfigurationProvider {

	/**
	 * Get configuration section according to a given <code>sectionName</code>.
	 * Like:
	 * <p>
	 * The properties contained in the configuration section are:
	 * </p>
	 * <ul>
	 * <li><code>aModule.anInterface[0].key1 = value1</code></li>
	 * <li><code>aModule.anInterface[0].key2 = value2</code></li>
	 * <li><code>aModule.anInterface[1].key3 = value3</code></li>
	 * <li><code>aModule.otherInterface[23].key2 = value2</code></li>
	 * </ul>
	 * And <code>sectionName</code> is the name of the configuration section. The program
	 * gets the value <code>value1</code> via the following codes:
	 * <ul>
	 * <li><code>provider.getSection("aModule.anInterface[0]").get("key1")</code></li>
	 * </ul>
	 * @param sectionName
	 * @return the properties of the section, with the section prefix removed
	 * @throws RuntimeException if other errors occur.
	 */
	public Map<String, String> getSection(String sectionName);

}
