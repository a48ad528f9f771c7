package org.xx.armory.db.tools.autodb.impl;

import java.util.ArrayList;
import java.util.Collection;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.tools.autodb.Entity;
import org.xx.armory.db.tools.autodb.Field;
import org.xx.armory.objectparser.ParsedObjectBuilder;

/**
 * 通过{@link EntityBuilder}可以构建
 * {@link org.xx.armory.db.tools.autodb.Entity 数据实体描述对象}。
 */
final class EntityBuilder extends ParsedObjectBuilder<Entity> {

    private String name;

    private Collection<Field> fields = new ArrayList<>();

    /**
     * 构造此类的新对象。
     */
    public EntityBuilder() {
        super();
    }

    /**
     * 设置数据结构的名字。
     * 
     * @param name 数据结构的名字。
     * @return 此构建器的引用。
     * @see Entity#getName()
     */
    public EntityBuilder setName(String name) {
        // Blank names are rejected before trimming, so "  user " is stored as "user". This matters
        // because module lookups compare names exactly.
        Validators.notBlank(name, "name");
        this.name = name.trim();
        return this;
    }

    /**
     * 添加表示字段定义的元素。
     * 
     * @param field 字段定义的元素。
     * @return 如果字段定义列表因此发生了变化，则返回{@code true}；否则返回{@code false}
     * @see Entity#getFields()
     */
    public final boolean add(Field field) {
        Validators.notNull(field, "field");
        return this.fields.add(field);
    }

    /**
     * 测试数据结构定义中是否包含指定的字段定义对象。
     * 
     * @param field 要测试的字段定义对象。
     * @return 如果字段定义中包含此字段定义对象，则返回{@code true}；否则返回{@code false}；参数为{@code null}时也返回{@code false}
     */
    public final boolean contains(Field field) {
        return field == null ? false : this.fields.contains(field);
    }

    @Override
    public final Entity build() {
        // The fields collection is passed without a copy, so later add calls still reach the built
        // entity.
        return new Entity(this.getLineInfo(), this.name, this.fields);
    }

}
