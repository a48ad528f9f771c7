package org.xx.armory.config;

/**
 * Get application/module configuration.
 */
public final class ConfigurationProviders {

	/**
	 * The field is volatile so a provider set on one thread is seen by threads that call
	 * getInstance later.
	 */
	private static volatile ConfigurationProvider instance;

	private ConfigurationProviders() {
		// This only runs when assertions are enabled; the private constructor already blocks
		// instantiation from outside.
		assert false;
	}

	/**
	 * Get an implementation instance of {@link ConfigurationProvider}.
	 * @return the configured instance
	 * @throws NullPointerException never configured
	 */
	public static ConfigurationProvider getInstance() {

		if (instance == null) {

			throw new NullPointerException("ConfigurationProvider has not been configured");

		} // if

		return instance;
	}

	/**
	 * Set an implementation instance of {@link ConfigurationProvider}.
	 * @param newInstance new instance to be set into.
	 * @throws NullPointerException if <code>newInstance</code> <code>null</code> given.
	 */
	static void setInstance(ConfigurationProvider newInstance) {

		// Setting null is refused, so after the first successful configure, getInstance never
		// throws again.
		if (newInstance == null) {

			throw new NullPointerException("new instance cannot be null");

		} // if

		instance = newInstance;

	}

}
