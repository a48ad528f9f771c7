/*
 * Signals that a requested service does not exist; because it extends ServiceException, it is
 * unchecked.
 */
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

}
