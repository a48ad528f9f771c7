/*
 * Guest token passing the parent an empty name, false, and a new TreeMap keyed by
 * String.CASE_INSENSITIVE_ORDER.
 */
package org.xx.armory.security;

import java.util.TreeMap;

/**
 * 访客权鉴票记，供不需要权限验证的请求使用。
 */
public final class GuestAuthenticationToken extends AuthenticationToken {
  private static final long serialVersionUID = 1L;

  /**
   * 构造一个用户名称为空的访客权鉴票记，其属性表为空且键不区分大小写。
   */
  public GuestAuthenticationToken() {
    super("", false, new TreeMap(String.CASE_INSENSITIVE_ORDER));
  }
}
