package org.xx.armory.services;

/**
 * 请求的服务不存在时抛出的异常。
 */
public class ServiceNotFoundException extends ServiceException {

    /**
     * SUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * 构造ServiceNotFoundException。
     */
    public ServiceNotFoundException() {
        super();
    }

    /**
     * 构造ServiceNotFoundException。
     *
     * @param message 异常的简短说明
     */
    public ServiceNotFoundException(String message) {
        super(message);
    }

}
