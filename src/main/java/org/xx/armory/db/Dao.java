package org.xx.armory.db;

/**
 * 数据访问对象。
 * 
 */
public interface Dao extends DbContext {
}
