/*
 * Deprecated IllegalArgumentException whose message names the argument and its value.
 */
package org.xx.armory.commons;

/**
 * 无效参数异常。
 */
@Deprecated
public class InvalidArgumentException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public InvalidArgumentException(String argumentName, Object argumentValue) {
        // String.valueOf makes a null value print as "null".
        super(String.format("Invalid argument %s (%s).", argumentName, String.valueOf(argumentValue)));
    }

    public InvalidArgumentException(String argumentName, Object argumentValue,
            Throwable cause) {
        super(String.format("Invalid argument %s (%s).", argumentName, String.valueOf(argumentValue)), cause);
    }

}
