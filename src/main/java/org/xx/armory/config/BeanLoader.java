package org.xx.armory.config;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.ReflectUtils;

/**
 * Load beans according to configuration corresponded.
 */
public class BeanLoader {

	private static final String CLASS_NAME_KEY = "class";

	private static class BeanType {

		private final int id;

		private final Map<String, String> props;

		/**
		 * new instance
		 */
		public BeanType(int id, Map<String, String> props) {

			this.id = id;
			this.props = props == null ? Collections.emptyMap() : new HashMap<>(props);

		}

		/**
		 * @return the id
		 */
		public final int getId() {
			return this.id;
		}

		/**
		 * @return the props
		 */
		public final Map<String, String> getProps() {
			return Collections.unmodifiableMap(props);
		}

		/**
		 * @return the class name of the bean, empty if not configured
		 */
		public final String getClassName() {
			return this.props.getOrDefault(CLASS_NAME_KEY, "");
		}

		/**
		 * @return whether a class name is configured
		 */
		public final boolean isValid() {
			return !getClassName().isEmpty();
		}

	}

	private BeanLoader() {
	}

	/**
	 * Load bean according to configuration corresponded.
	 * @param <T>
	 * @param config class map.
	 * @param clazz base class for the bean
	 * @return never null
	 */
	public static <T> Collection<? extends T> load(Map<String, String> config, Class<T> clazz) {

		// Keys are read as "<id>.<property>". A key with no dot, or with a part before the dot
		// that is not a number, maps to -1 and is dropped, so ids must be zero or more.
		return config.keySet().stream() // Key (String)
		        .map(key -> {

			        return NumberUtils.toInt(//
			                StringUtils.left(key, key.indexOf('.')), //
			                -1);

		        }) // id (int)
		        .filter(id -> id >= 0).distinct().sorted()//
		        .map(id -> {

			        // The dot in the prefix stops id 1 from also picking up keys of id 10 or 11.
			        String prefix = id + ".";

			        Map<String, String> props = //
			                config.entrySet().stream() // Map.Entry<String, String>
			                        .filter(entry -> StringUtils.startsWith(entry.getKey(), prefix))
			                        .collect(Collectors.toMap(//
			                                entry -> StringUtils.substring(entry.getKey(), prefix.length()), //
			                                entry -> entry.getValue()//
			                        )); // Map<String, String>

			        return new BeanType(id, props); // BeanType

		        })//
		        .filter(BeanType::isValid)//
		        .map(beanType -> {

			        String className = beanType.getClassName();

			        try {

				        Class<?> beanClazz = Class.forName(className);

				        Object bean = beanClazz.newInstance();

				        // The setters run on a parallel stream, so the order in which properties
				        // are applied is not fixed.
				        beanType.getProps().entrySet()// Map.Entry<String, String>
				                .parallelStream()//
				                .filter(entry -> !entry.getKey().isEmpty() && !entry.getKey().equalsIgnoreCase(CLASS_NAME_KEY))
				                .forEach(entry -> setBeanField(bean, entry));

				        return clazz.cast(bean);

			        } // try
			        catch (ClassCastException ex) {

				        throw ex;

			        } // catch
			        catch (Exception ex) {

				        // Any other failure, such as an unknown class, no public no-argument
				        // constructor, or a bad property, is logged and that bean is left out of
				        // the result.
				        logWarn("cannot create bean of id = " + beanType.getId(), ex);

				        return null;

			        } // catch

		        })//
		        .filter(Objects::nonNull)//
		        .collect(Collectors.toList());

	}

	/**
	 * Set a property of the bean from a configuration entry.
	 * @param bean the bean to be set
	 * @param entry property name and value
	 */
	private static void setBeanField(Object bean, Map.Entry<String, String> entry) {

		ReflectUtils.setProperty(bean, entry.getKey(), entry.getValue());

	}

	/**
	 * Log a warning message.
	 * @param message the message
	 * @param t the cause, may be <code>null</code>
	 */
	private static void logWarn(String message, Throwable t) {

		Log logger = LogFactory.getLog(BeanLoader.class);

		if (logger.isWarnEnabled()) {

			if (t != null) {

				logger.warn(message, t);

			} // if
			else {

				logger.warn(message);

			} // if

		} // if

	}

}
