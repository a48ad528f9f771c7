/*
 * Sets and reads bean properties by name through public reflection, so callers can write text
 * values and read values back without knowing the bean's class. setProperty builds a setter name
 * with Converter.camel from "set-" and the trimmed name, then converts the string to the setter's
 * single parameter type before invoking it. getProperty looks for a no-argument "get" or "is"
 * method in the same way. Reflection failures and unsupported types are logged through logWarn and
 * logError instead of being thrown; only a null or blank name throws, from Validators.checkString.
 */
package org.xx.armory.commons;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods of reflection operations. <br>
 */
public class ReflectUtils {

    /**
     * Private constructor prevent instantiate this class. <br>
     */
    private ReflectUtils() {

    }


    /**
     * Try set a property to instance. The value will try cast to property's type. <br>
     *
     * @param bean
     *      The bean holds the property.
     * @param name
     *      The property name.
     * @param value
     *      String value.
     */
    public static void setProperty(final Object bean,
                                   final String name,
                                   String value) {

        // A null bean is ignored before the name is checked, so a null bean with a blank name does
        // not throw.
        if ( bean == null ) {
            return;
        }

        final String _name = Validators.checkString(name, "name");
        try {
            final String setterName = Converter.camel("set-" + _name.trim());

            // getMethods lists only public methods, inherited ones included. If several
            // one-argument overloads share the name, findAny may return any of them, and the
            // conversion follows that method's parameter type.
            final Optional<Method> oSetter =
                    Stream.of(bean.getClass().getMethods())
                            .filter(method -> method.getName().equals(setterName))
                            .filter(method -> method.getParameterCount() == 1)
                            .findAny();

            if ( ! oSetter.isPresent() ) {

                // A missing setter is not reported; the call simply does nothing.
                return;
            }

            final Method setter = oSetter.get();
            setter.setAccessible(true);
            final Class<?> type = setter.getParameterTypes()[0];
            // Targets that are not text have surrounding whitespace stripped before parsing, and a
            // null value reads as an empty string. CharSequence targets receive the value exactly
            // as given.
            if ( ! CharSequence.class.isAssignableFrom(type) ) {
                // From here on, value is non-null for every type that is not text, which the
                // isEmpty and charAt calls below rely on.
                value = ( value == null ? "" : value.trim() );
            }

            if ( type.equals(String.class) ) {
                // A null value reaches a String setter as an empty string, never as null.
                setter.invoke(bean, ( value == null ? "" : value ));
            } else if ( type.equals(boolean.class) ) {
                // Text that BooleanUtils does not read as true, including an empty string, gives
                // false; "yes" gives true.
                setter.invoke(bean, BooleanUtils.toBoolean(value));
            } else if ( type.equals(char.class) ) {
                // An empty value gives the char zero; "abc" gives 'a'.
                setter.invoke(bean, ( value.isEmpty() ? '\0' : value.charAt(0) ));
            } else if ( type.equals(byte.class) ) {
                // Primitive targets never receive null: unparseable text such as "abc", or an
                // empty string, becomes 0.
                setter.invoke(bean, NumberUtils.toByte(value));
            } else if ( type.equals(int.class) ) {
                setter.invoke(bean, NumberUtils.toInt(value));
            } else if ( type.equals(long.class) ) {
                setter.invoke(bean, NumberUtils.toLong(value));
            } else if ( type.equals(float.class) ) {
                setter.invoke(bean, NumberUtils.toFloat(value));
            } else if ( type.equals(double.class) ) {
                setter.invoke(bean, NumberUtils.toDouble(value));
            } else if ( type.equals(Boolean.class) ) {
                // Boxed targets map only an empty string to null. Other unparseable text still
                // goes through the same conversion as the primitive, so "abc" sets 0, not null.
                setter.invoke(bean, ( value.isEmpty() ? null : BooleanUtils.toBoolean(value) ));
            } else if ( type.equals(Character.class) ) {
                setter.invoke(bean, ( value.isEmpty() ? null : value.charAt(0) ));
            } else if ( type.equals(Byte.class) ) {
                setter.invoke(bean, ( value.isEmpty() ? null : NumberUtils.toByte(value) ));
            } else if ( type.equals(Integer.class) ) {
                setter.invoke(bean, ( value.isEmpty() ? null : NumberUtils.toInt(value) ));
            } else if ( type.equals(Long.class) ) {
                setter.invoke(bean, ( value.isEmpty() ? null : NumberUtils.toLong(value) ));
            } else if ( type.equals(Float.class) ) {
                setter.invoke(bean, ( value.isEmpty() ? null : NumberUtils.toFloat(value) ));
            } else if ( type.equals(Double.class) ) {
                setter.invoke(bean, ( value.isEmpty() ? null : NumberUtils.toDouble(value) ));
            } else if ( type.equals(BigDecimal.class) ) {
                try {
                    // An empty or malformed value makes the BigDecimal constructor throw, which is
                    // turned into null below.
                    setter.invoke(bean, new BigDecimal(value));
                } catch ( final NumberFormatException ex ) {
                    setter.invoke(bean, (Object) null);
                }
            } else if ( type.equals(Date.class) ) {
                try {
                    // Only text matching yyyy-MM-dd parses; anything else, including an empty
                    // string, sets null.
                    setter.invoke(bean, DateUtils.parseDate(value,
                            "yyyy-MM-dd"));
                } catch ( final ParseException ex ) {
                    setter.invoke(bean, (Object) null);
                }
            } else if ( type.equals(Object.class) ) {
                // An Object target receives the trimmed string, with no conversion.
                setter.invoke(bean, value);
            } else {
                // Any other parameter type is only logged as a warning, and the setter is never
                // called.
                logWarn("cannot convert string to " + type, null);
            }

        } catch ( final ReflectiveOperationException ex ) {
            // An exception thrown inside the setter or an access failure is logged and swallowed,
            // so the caller cannot tell that the value was not set.
            logError("cannot set value " + value + " to ", ex);
        }

    }


    /**
     * Get a property from bean. If the property's type is primitive, a boxed object will return. <br>
     *
     * @param bean
     *      The bean.
     * @param name
     *      Property name.
     *
     * @return Property value.
     */
    public static Object getProperty(final Object bean,
                                     final String name) {

        if ( bean == null ) {
            return null;
        }

        final String _name = Validators.checkString(name, "name");
        try {
            final String getterName1 = Converter.camel("get-" + _name.trim());
            final String getterName2 = Converter.camel("is-" + _name.trim());

            // A "get" and an "is" method can both match; findAny decides which one is called.
            final Optional<Method> oGetter =
                    Stream.of(bean.getClass().getMethods())
                            .filter(method -> method.getName().equals(getterName1) ||
                                              method.getName().equals(getterName2))
                            .filter(method -> method.getParameterCount() == 0)
                            .findAny();

            if ( ! oGetter.isPresent() ) {
                // A missing getter returns null, which callers cannot tell apart from a property
                // whose value is null.
                return null;
            }
            final Method getter = oGetter.get();
            getter.setAccessible(true);

            // Primitive results come back boxed by Method.invoke.
            return getter.invoke(bean);

        } catch ( final ReflectiveOperationException ex ) {
            // A failed invocation is logged, and the method falls through to return null.
            logError("", ex);
        }

        return null;
    }


    /**
     * Log a warn information or exception. <br>
     *
     * @param message
     *      Message.
     * @param ex
     *      Exception. can be <code>null</code>.
     */
    private static void logWarn(final String message, final Throwable ex) {

        // The logger is looked up on each call instead of being kept in a field.
        final Log logger = LogFactory.getLog(ReflectUtils.class);
        if ( logger.isWarnEnabled() ) {
            if ( ex != null ) {
                logger.warn(message, ex);
            } else {
                logger.warn(message);
            }
        }
    }


    /**
     * Log a error information or exception. <br>
     *
     * @param message
     *      Message.
     * @param ex
     *      Exception. can be <code>null</code>.
     */
    private static void logError(final String message, final Throwable ex) {

        final Log logger = LogFactory.getLog(ReflectUtils.class);
        if ( logger.isErrorEnabled() ) {
            if ( ex != null ) {
                logger.error(message, ex);
            } else {
                logger.error(message);
            }
        }
    }

}
