package org.xx.armory.services;

/**
 * 当发生异常情况时，服务不可达时，将抛出ServiceNotAccessibleException的实例。
 * <p>
 * 导致ServiceNotAccessibleException异常的厂家（操作失败异常以及权限校验失败时）
 * 可能包括：
 * <ol>
 * <li>服务引用指向了不存在的{@link Service}实例；
 * <li>服务引用指向的{@link Service}的实例中不存在与引用指向的方法签名对应的方法；
 * <li>试图调用的服务需要的凭据不在当前服务调用者和其会话的凭据中；
 * <li>试图调用的服务需要事务，但是调用者没有事务的情况下调用了该服务；
 * </ol>
 * 当实在不清楚异常的实际原因与应对措施时，可以查阅服务的日志文件中最近的日志。
 * 
 * <p>
 * 在{@link RestrictedServiceAdaptor}中对该异常进行了方便的处理；其他的{@link Service}调用者可以对该异常 进行类似的处理。
 * 
 */
public class ServiceNotAccessibleException extends ServiceException {

    /**
     * SUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * 构造ServiceNotAccessibleException。
     */
    public ServiceNotAccessibleException() {
        // nothing at all
    }

    /**
     * 构造ServiceNotAccessibleException。
     * 
     * @param message 异常的简短说明
     */
    public ServiceNotAccessibleException(String message) {
        // All constructors pass straight through to ServiceException.
        super(message);
    }

    /**
     * 构造ServiceNotAccessibleException。
     * 
     * @param cause 内嵌的异常
     */
    public ServiceNotAccessibleException(Throwable cause) {
        // The cause is kept so the original failure reaches the log.
        super(cause);
    }

    /**
     * 构造ServiceNotAccessibleException。
     * 
     * @param message 异常的简短说明
     * @param cause 内嵌的异常
     */
    public ServiceNotAccessibleException(String message, Throwable cause) {
        // Use this form when the failure wraps an underlying exception, so that both the short
        // description and the cause are kept.
        super(message, cause);
    }

}
