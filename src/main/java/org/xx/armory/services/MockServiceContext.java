/*
 * Provides a service context backed by a name-to-object bag, so values stored under names can be
 * found by type and closed together. The authentication token lives in the same bag under a
 * reserved key, and the remote address is always null.
 */
package org.xx.armory.services;

import java.net.InetAddress;

import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.NameObjectBag;
import org.xx.armory.security.AuthenticationToken;

/**
 * 用于Web请求以外（例如单元测试）的服务上下文，不含客户端地址。
 */
public final class MockServiceContext extends NameObjectBag implements ServiceContext {

    /**
     * Bag key for the token. Because find and destroy walk every bag value, the token can also be
     * returned by find(AuthenticationToken.class) and is closed by destroy if it is AutoCloseable.
     */
    private static final String AUTH_TOKEN = "__auth__";

    /**
     * 构造MockServiceContext。
     */
    public MockServiceContext() {
        super();
    }

    /**
     * 获取凭据；尚未设置凭据时创建一个用户名为空的凭据并保存。
     *
     * @see org.xx.armory.services.ServiceContext#getToken()
     */
    @Override
    public AuthenticationToken getToken() {
        AuthenticationToken token = (AuthenticationToken) super.get(AUTH_TOKEN);
        // The first call stores a token with an empty user name, so later calls return that same
        // instance instead of a new one each time.
        if (token == null) {
            token = new AuthenticationToken("");
            super.put(AUTH_TOKEN, token);
        }
        return token;
    }

    /**
     * @see org.xx.armory.services.ServiceContext#setToken(org.xx.armory.security.AuthenticationToken)
     */
    @Override
    public void setToken(AuthenticationToken token) {
        super.put(AUTH_TOKEN, token);
    }

    /**
     * 没有客户端，总是返回{@code null}。
     *
     * @see org.xx.armory.services.ServiceContext#getRemoteAddr()
     */
    @Override
    public InetAddress getRemoteAddr() {
        return null;
    }

    /**
     * @see org.xx.armory.services.ServiceContext#find(java.lang.Class)
     */
    @Override
    public <T> T find(Class<T> type) {
        // Returns the first value whose class is the requested type or a subtype, in the bag's
        // iteration order. Null values are skipped, and null is returned when nothing matches.
        for (final Object value : super.values()) {
            if (value != null && type.isAssignableFrom(value.getClass())) {
                return type.cast(value);
            }
        }
        return null;
    }

    /**
     * @see org.xx.armory.services.ServiceContext#destroy()
     */
    @Override
    public void destroy() {
        // Each AutoCloseable value is passed to MiscUtils.closeQuietly, and no value is removed
        // from the bag.
        for (final Object value : super.values()) {
            if (value instanceof AutoCloseable) {
                MiscUtils.closeQuietly((AutoCloseable) value);
            }
        }
    }

}
