package org.xx.armory.db.tools.autodb.impl;

import org.xx.armory.db.tools.autodb.DbParameter;
import org.xx.armory.db.tools.autodb.DbParameterMatch;
import org.xx.armory.db.tools.autodb.DbParameterType;
import org.xx.armory.objectparser.ParsedObjectBuilder;

/**
 * 通过{@link DbParameterBuilder}可以构建
 * {@link org.xx.armory.db.tools.autodb.DbParameter SQL语句参数}对象。
 */
final class DbParameterBuilder extends ParsedObjectBuilder<DbParameter> {

    private String name;

    private DbParameterType type;

    private DbParameterMatch match;

    /**
     * A parameter size that is never set stays 0. No range check is made here.
     */
    private int size;

    /**
     * 构造此类的新对象。
     */
    public DbParameterBuilder() {
        super();
    }

    /**
     * 设置在SQL语句中引用的参数名字。
     * 
     * @param name 在SQL语句中引用的参数名字。
     * @return 此构建器对象的引用。
     * @see DbParameter#getName()
     */
    public DbParameterBuilder setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * 设置参数的类型。
     * 
     * @param type 参数的类型。
     * @return 此构建器对象的引用。
     * @see DbParameter#getType()
     */
    public DbParameterBuilder setType(DbParameterType type) {
        this.type = type;
        return this;
    }

    /**
     * 设置实现参数设置的方法。
     * 
     * @param match 实现参数设置的方法。
     * @return 此构建器对象的引用。
     * @see DbParameter#getMatch()
     */
    public DbParameterBuilder setMatch(DbParameterMatch match) {
        this.match = match;
        return this;
    }

    /**
     * 设置参数的大小。
     * 
     * @param size 参数的大小。
     * @return 此构建器对象的引用。
     * @see DbParameter#getSize()
     */
    public DbParameterBuilder setSize(int size) {
        this.size = size;
        return this;
    }

    @Override
    public DbParameter build() {
        // Name, type and match may still be null if they were never set; this builder does not
        // validate them.
        return new DbParameter(getLineInfo(), this.name, this.type, this.match, this.size);
    }

}
