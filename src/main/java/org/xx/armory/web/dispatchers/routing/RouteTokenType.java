package org.xx.armory.web.dispatchers.routing;

/**
 * 路由标记类型
 */
enum RouteTokenType {
    /** 占位符 */
    PLACEHOLDER,
    /** 文本 */
    TEXT
}
