package org.xx.armory.services;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * Transaction注解用于描述应用服务((@link Service}的实例)或使用了{@link Transaction}注解的服务的方法 需要使用事务来封装对数据库的修改操作。
 * 
 * <p>
 * AOP约定：调用由Transaction注解的{@link Service}或其方法时，需要开始一个事务；
 * 如果无法开始一个事务，就抛出异常；方法执行完毕之后，要立即结束这个 事务；如果期间没有发生异常情况，事务所做的改变就应该提交到数据库；
 * 如果发生了异常，就应该使改变不被提交到数据库。
 * 
 * <p>
 * 事务的深度为1；如果被调用得{@link Service}服务的方法也是使用了Transaction注解的，
 * 则无需为该方法开始一个新的事务；如果开始一个事务，也会立即退化到调用者的事务之中。
 * 
 * @see Service
 * @see Transaction
 * @see Permissions
 */
@Target ({ ElementType.METHOD })
@Retention (RetentionPolicy.RUNTIME)
@Documented
public @interface Transaction {
}
