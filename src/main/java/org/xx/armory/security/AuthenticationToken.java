/*
 * Carries a user id and a persist flag next to a mutable map of string attributes, and exposes
 * that map as itself: get, put, remove and entrySet forward to the attributes, so size,
 * containsKey, iteration and the other AbstractMap methods see the same entries. Because equals
 * and hashCode read only the fixed id and flag, a token's hash stays stable while attributes are
 * added or removed.
 */
package org.xx.armory.security;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * 权鉴票记：用户名称、是否持久保存以及附加的属性表。
 * <p/>
 * 属性表的键不区分大小写，并按键排序。用户名称为空的票记是访客票记。两个票记的用户名称和持久标志相同即视为相等，不比较属性表。
 */
public class AuthenticationToken extends AbstractMap<String, String> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String userId;

    private final boolean persist;

    private final Map<String, String> attributes;

    /**
     * 构造一个不持久保存的权鉴票记。
     *
     * @param userId 用户名称，{@code null} 视为空。
     */
    public AuthenticationToken(String userId) {
        this(userId, false);
    }

    /**
     * 构造权鉴票记。
     *
     * @param userId  用户名称，{@code null} 视为空。
     * @param persist 是否持久保存。
     */
    public AuthenticationToken(String userId, boolean persist) {
        // The case-insensitive, key-sorted behaviour comes from this comparator; a subclass
        // passing its own map through the protected constructor gets whatever lookup rules that
        // map has.
        this(userId, persist, new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * 构造权鉴票记，使用指定的属性表。
     *
     * @param userId     用户名称，{@code null} 视为空。
     * @param persist    是否持久保存。
     * @param attributes 保存属性的表，非 {@code null}。
     */
    protected AuthenticationToken(String userId, boolean persist, Map<String, String> attributes) {
        // Turning null into an empty string lets isGuest and equals call methods on userId without
        // null checks; a token built from null is a guest equal to one built from "".
        this.userId = userId == null ? "" : userId;
        this.persist = persist;
        this.attributes = Objects.requireNonNull(attributes, "attributes");
    }

    /**
     * 获取用户名称。
     *
     * @return 用户名称，非 {@code null}。
     */
    public final String getUserId() {
        return this.userId;
    }

    /**
     * 判断票记是否持久保存。
     *
     * @return 是否持久保存。
     */
    public final boolean isPersist() {
        return this.persist;
    }

    /**
     * 判断是否访客票记，即用户名称为空。
     *
     * @return 是否访客票记。
     */
    public final boolean isGuest() {
        return this.userId.isEmpty();
    }

    /**
     * 获取属性值。
     *
     * @param key          属性名。
     * @param defaultValue 属性不存在或为 {@code null} 时返回的值。
     * @return 属性值。
     */
    public final String get(String key, String defaultValue) {
        // A key mapped to null and a missing key both yield defaultValue, so get("theme", "dark")
        // returns "dark" until a theme is put.
        final String value = this.attributes.get(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public final String get(Object key) {
        return this.attributes.get(key);
    }

    @Override
    public final String put(String key, String value) {
        return this.attributes.put(key, value);
    }

    @Override
    public final String remove(Object key) {
        return this.attributes.remove(key);
    }

    @Override
    public final Set<Map.Entry<String, String>> entrySet() {
        return this.attributes.entrySet();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Testing with instanceof rather than the exact class lets a subclass token equal a base
        // token with the same id and flag; equals and hashCode are final, so subclasses cannot
        // break that symmetry.
        if (!(obj instanceof AuthenticationToken)) {
            return false;
        }
        final AuthenticationToken other = (AuthenticationToken) obj;
        return this.userId.equals(other.userId) && this.persist == other.persist;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.userId, this.persist);
    }

    @Override
    public String toString() {
        return "AuthenticationToken{userId=" + this.userId + ", persist=" + this.persist + ", " + this.attributes + "}";
    }
}
