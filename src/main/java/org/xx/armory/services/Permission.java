/*
 * Marks a method, retained at runtime, with one integer permission value that defaults to 0.
 * Permissions groups these values into an array.
 */
package org.xx.armory.services;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Permission注解可以标识该注解的目标（服务或其方法）需要的访问权限；
 * 服务的调用者要获得其能访问标识的服务或方法，就必须至少拥有注解规定的权限。
 *
 * <p>
 * 关于Permission的详情，参见{@link Permissions}。
 *
 * @see Permissions
 */
@Target (ElementType.METHOD)
@Retention (RetentionPolicy.RUNTIME)
@Documented
@Deprecated
public @interface Permission {

    int value () default 0;

}
