/*
 * Holds a user's name and enabled flag and is itself a map of properties backed by a private
 * HashMap. Only put and entrySet are overridden; get, remove, size and the rest come from
 * AbstractMap and work through entrySet on that same map.
 */
package org.xx.armory.security;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 用户实体。用户本身是其属性表，属性值为字符串或数值。
 */
public final class User extends AbstractMap<String, Object> {
    private final String name;
    private final boolean enabled;
    private final Map<String, Object> props;

    /**
     * 构造用户实体。
     *
     * @param name    用户名称。
     * @param enabled 用户是否可用。
     * @param props   用户属性，其内容被复制；{@code null} 表示没有属性。
     */
    public User(String name, boolean enabled, Map<String, ?> props) {
        this.name = name;
        this.enabled = enabled;
        // The copy keeps later changes to the caller's map from reaching this user, and puts here
        // from reaching the caller.
        this.props = props == null ? new HashMap<String, Object>() : new HashMap<String, Object>(props);
    }

    /**
     * 获取用户名称。
     *
     * @return 用户名称。
     */
    public String getName() {
        return this.name;
    }

    /**
     * 判断用户是否可用。
     *
     * @return 用户是否可用。
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public Object put(String key, Object value) {
        return this.props.put(key, value);
    }

    /**
     * The inherited equals and hashCode compare entries only, so two users with equal properties
     * are equal whatever their names.
     */
    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return this.props.entrySet();
    }

    @Override
    public String toString() {
        return "User{name=" + this.name + ", enabled=" + this.enabled + ", " + this.props + "}";
    }
}
