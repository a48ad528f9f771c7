/*
 * Unchecked exception whose message ends with the affected class in brackets.
 */
package org.xx.armory.commons;

public class ClassOperationException extends UnsupportedOperationException {
    private static final long serialVersionUID = 1L;

    /**
     * initialize the ClassOperationException instance.
     */
    public ClassOperationException(String message, Class<?> clazz, Throwable cause) {
        // Uses Class.toString, so String.class yields "msg - [class java.lang.String]"; a null
        // class gives "[null]".
        super(String.format("%s - [%s]", message, clazz), cause);
    }
}
