package org.xx.armory.services;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Permissions注解用于记录某个服务（{@link Service}类的实例，或者{@link Service}类、 或者其某个方法）所需要的权限。
 *
 * <p>
 * 权限是通过整数形式表述的；权限之间不存在继承关系（类似于linux文件的访问权限）；
 * Permissions注解所描述的某个权限被称为是该服务所需要的权限。
 *
 * <p>
 * 服务调用者和其会话（参见{@link ServiceContext}和{@link Service}）的权限由其
 * {@link ServiceContext#getToken() 认证（凭据）}绑定（关于{@link Token}的详情， 参见Armory所提供的 <em>安全</em>-子系统）；
 * 在调用服务时，服务的调用者和其会话的权限要与{@link ServiceContext}中的 相符（关于{@code ServiceContext}的详情，参见{@link ServiceContext}类的文档）。
 *
 * <p>
 * AOP约定：调用由Permissions注解执行的{@link Service}或其方法时，要在执行之前 将服务的调用者和其会话的权限与{@link ServiceContext}相核对；
 * 核对的标准包括：
 * <ul>
 * <li>服务的调用者和其会话的权限必须包括需要的权限；
 * <li>服务的调用者具有特殊的角色标识（参见Armory所提供的 <em>安全</em>-子系统）。
 * </ul>
 * 
 * <p>
 * 服务调用者或其会话如果能够通过上面的权限匹配，称为已通过该服务的权限校验；否则就是 没有通过校验；没能通过权限校验的调用者将不能调用该服务权限。
 * 
 * @see Permission
 * @see Transaction
 * @see Service
 * 
 * @see ServiceContext
 * @see ServiceContext#getToken()
 * 
 * @see Armory 安全
 * @see org.xx.armory.security.Token
 * @see org.xx.armory.security.Role
 */
@Target (ElementType.METHOD)
@Retention (RetentionPolicy.RUNTIME)
@Documented
@Deprecated
public @interface Permissions {

    // Empty by default, meaning no permission is listed.
    Permission [] value () default {};

}
