package org.xx.armory.commons;

/**
 * Constructors are protected, so outside this package only subclasses create it; classes in this
 * package throw it directly.
 */
public class ArmoryGenericException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * initialize the throwable instance.
     */
    protected ArmoryGenericException() {
        super();
    }

    /**
     * initialize the throwable instance.
     */
    protected ArmoryGenericException(String message) {
        super(message);
    }

    /**
     * initialize the throwable instance.
     */
    protected ArmoryGenericException(Throwable cause) {
        super(cause);
    }

    /**
     * initialize the throwable instance.
     */
    protected ArmoryGenericException(String message, Throwable cause) {
        super(message, cause);
    }
}
