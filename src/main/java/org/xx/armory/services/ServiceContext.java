package org.xx.armory.services;

import java.net.InetAddress;
import java.util.Map;

import org.xx.armory.security.AuthenticationToken;

/**
 * {@link ServiceContext}描述一次服务调用的上下文。
 *
 * <p>
 * {@link ServiceContext}是一个{@link Map}，其中sessionFactory键值关联到{@link SessionFactory}，
 * 该{@link SessionFactory}将用于获取相关的{@link Session}以实现和DAO的交互。
 * 如果需要建立多于一个{@link Session}，见{@link SessionFactory#fork()}。
 *
 */
public interface ServiceContext extends Map<String, Object> {

    /**
     * 获取此上下文对应的凭据。
     *
     * @return the token
     */
    AuthenticationToken getToken();

    /**
     * 设置此上下文对应的凭据。
     *
     * @param token
     *            要设置的凭据。
     */
    void setToken(AuthenticationToken token);

    /**
     * 获取客户端地址。
     * @return 客户端地址
     */
    InetAddress getRemoteAddr();

    /**
     * 在内部的缓冲队列中查找类型为type的实例。
     * @param type 要查找的实例的类型
     * @return 实例的引用，如果没有找到，则为<i>null</i>。
     */
    <T> T find(Class<T> type);

    /**
     *  释放上下文中的所有资源。
     *  调用destory方法后，大多方法将不可用，调用这些方法将导致未定义的运行时错误。
     */
    void destroy();

}
