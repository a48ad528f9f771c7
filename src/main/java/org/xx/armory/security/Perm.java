package org.xx.armory.security;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注可被执行请求所需权限，可用于请求类或请求方法。
 * 每个权限以一个<strong>有符号</strong>32位整数表示，同一个应用中的权限整数需要保证唯一性。
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Perm {

  /**
   * 请求方法成功执行所需的权限，默认为 0。
   *
   * @return 权限值，正负不拘。
   */
  int value() default 0;
}
