package org.xx.armory.services;

/**
 * 服务执行过程中发生错误时抛出的异常。
 */
public class ServiceException extends RuntimeException {

    /**
     * SUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * 构造ServiceException。
     */
    public ServiceException() {
        super();
    }

    /**
     * 构造ServiceException。
     *
     * @param message 异常的简短说明
     */
    public ServiceException(String message) {
        super(message);
    }

    /**
     * 构造ServiceException。
     *
     * @param cause 内嵌的异常
     */
    public ServiceException(Throwable cause) {
        // As with RuntimeException, a non-null cause also supplies the message, taken from
        // cause.toString().
        super(cause);
    }

    /**
     * 构造ServiceException。
     *
     * @param message 异常的简短说明
     * @param cause 内嵌的异常
     */
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

}
