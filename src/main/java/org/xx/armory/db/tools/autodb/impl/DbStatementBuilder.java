package org.xx.armory.db.tools.autodb.impl;

import java.util.ArrayList;
import java.util.List;

import org.xx.armory.db.tools.autodb.DbParameter;
import org.xx.armory.db.tools.autodb.DbStatement;
import org.xx.armory.db.tools.autodb.DbText;
import org.xx.armory.db.tools.autodb.ResultType;
import org.xx.armory.objectparser.ParsedObjectBuilder;

/**
 * 通过{@link DbStatementBuilder}可以构建
 * {@link org.xx.armory.db.tools.autodb.DbStatement SQL语句}对象。
 */
final class DbStatementBuilder extends ParsedObjectBuilder<DbStatement> {

    private String name;

    /**
     * Both boolean flags default to false when they are not set.
     */
    private boolean allowPaging;

    private boolean readonly;

    private ResultType resultType;

    private String entityName;

    private String autoKey;

    private String description;

    /**
     * Texts and parameters are kept in the order they were added, and duplicates and nulls are
     * accepted.
     */
    private final List<DbText> texts = new ArrayList<>();

    private final List<DbParameter> parameters = new ArrayList<>();

    /**
     * 构造此类的新对象。
     */
    public DbStatementBuilder() {
        super();
    }

    /**
     * 设置SQL语句的名字。
     * 
     * @param name SQL语句的名字。
     * @return 此构建器的引用。
     * @see DbStatement#getName()
     */
    public final DbStatementBuilder setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * 设置SQL语句是否允许分页查询。
     * 
     * @param allowPaging SQL语句是否允许分页查询。
     * @return 此构建器的引用。
     * @see DbStatement#isAllowPaging
     */
    public final DbStatementBuilder setAllowPaging(boolean allowPaging) {
        this.allowPaging = allowPaging;
        return this;
    }

    /**
     * 设置SQL语句是否是只读SQL语句。
     * 
     * @param readonly SQL语句是否是只读SQL语句。
     * @return 此构建器的引用。
     * @see DbStatement#isReadonly()
     */
    public final DbStatementBuilder setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    /**
     * 设置此SQL语句执行的结果类型。
     * 
     * @param resultType SQL语句执行的结果类型。
     * @return 此构建器的引用。
     * @see DbStatement#getResultType()
     */
    public final DbStatementBuilder setResultType(ResultType resultType) {
        this.resultType = resultType;
        return this;
    }

    /**
     * 设置此SQL语句所访问的数据结构的名字。
     * 
     * @param entityName SQL语句所访问的数据结构的名字。
     * @return 此构建器的引用。
     * @see DbStatement#getEntityName()
     */
    public final DbStatementBuilder setEntityName(String entityName) {
        this.entityName = entityName;
        return this;
    }

    /**
     * 设置自增字段的名称。
     * 
     * @param autoKey 自增字段的名称。
     * @return 此构建器的引用。
     * @see DbStatement#getAutoKey()
     */
    public final DbStatementBuilder setAutoKey(String autoKey) {
        this.autoKey = autoKey;
        return this;
    }

    /**
     * 设置SQL语句的功能解释、业务解释或功能注释。
     * 
     * @param description SQL语句的功能解释、业务解释或功能注释。
     * @return 此构建器的引用。
     * @see DbStatement#getDescription()
     */
    public final DbStatementBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * 向表示SQL语句构成元素的列表中添加元素。
     * 
     * @param txt 要添加的SQL语句构成元素。
     * @return 如果列表因此发生了变化，则返回{@code true}；否则返回{@code false}
     * @see DbStatement#getTexts()
     */
    public final boolean add(DbText txt) {
        // An ArrayList add always succeeds, so this method always returns true.
        return this.texts.add(txt);
    }

    /**
     * 向表示SQL语句参数声明的列表中添加元素。
     * 
     * @param parameter 要添加的SQL语句参数声明。
     * @return 如果列表因此发生了变化，则返回{@code true}；否则返回{@code false}
     * @see DbStatement#getParameters()
     */
    public final boolean add(DbParameter parameter) {
        return this.parameters.add(parameter);
    }

    /**
     * 测试SQL语句声明中是否包含指定的参数定义对象。
     * @param parameter 要测试的参数定义对象。
     * @return 如果包含指定的参数定义对象，则返回{@code true}；否则返回{@code false}
     */
    public final boolean contains(DbParameter parameter) {
        // A null argument is passed on to contains; unlike the other builders, there is no
        // explicit null guard here.
        return this.parameters.contains(parameter);
    }

    @Override
    public final DbStatement build() {
        // The builder's own lists are passed without a copy, so later add calls can still change
        // the built statement.
        return new DbStatement(this.getLineInfo(), this.name, this.allowPaging, this.readonly, this.resultType,
                this.entityName, this.autoKey, this.description, this.texts, this.parameters);
    }

}
