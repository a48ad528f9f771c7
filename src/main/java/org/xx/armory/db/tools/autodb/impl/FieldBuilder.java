package org.xx.armory.db.tools.autodb.impl;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.tools.autodb.Field;
import org.xx.armory.db.tools.autodb.FieldType;
import org.xx.armory.objectparser.ParsedObjectBuilder;

/**
 * 通过{@link FieldBuilder}可以构建
 * {@link org.xx.armory.db.tools.autodb.Field 数据实体中字段的描述对象}。
 */
final class FieldBuilder extends ParsedObjectBuilder<Field> {

    private String name;

    private FieldType type;

    private boolean key;

    private String description;

    private String defaultValue;

    /**
     * 构造此类的新对象。
     */
    public FieldBuilder() {
        super();
    }

    /**
     * 设置字段的名称。
     * 
     * @param name 字段的名称。
     * @return 此构建器的引用。
     * @see Field#getName()
     */
    public FieldBuilder setName(String name) {
        // This name becomes the column name once it is upper-cased in DbModuleBuilder.
        this.name = Validators.checkString(name, "name");
        return this;
    }

    /**
     * 设置字段数据类型。
     * 
     * @param type 字段数据类型。
     * @return 此构建器的引用。
     * @see Field#getType()
     */
    public FieldBuilder setType(FieldType type) {
        // A null type is rejected here, but if setType is never called the type still reaches
        // build as null.
        Validators.notNull(type, "type");
        this.type = type;
        return this;
    }

    /**
     * 设置字段是否为主键。
     * 
     * @param key 字段是否为主键。
     * @return 此构建器的引用。
     */
    public FieldBuilder setKey(boolean key) {
        this.key = key;
        return this;
    }

    /**
     * 设置对字段的描述。
     * 
     * @param description 对字段的描述。
     * @return 此构建器的引用。
     * @see Field#getDescription()
     */
    public FieldBuilder setDescription(String description) {
        this.description = Validators.checkString(description);
        return this;
    }

    /**
     * 设置字段的默认值。
     * 
     * @param defaultValue 字段的默认值。
     * @return 此构建器的引用。
     * @see Field#getDefaultValue()
     */
    public FieldBuilder setDefaultValue(String defaultValue) {
        this.defaultValue = Validators.checkString(defaultValue);
        return this;
    }

    @Override
    public Field build() {
        // Key defaults to false when setKey is never called.
        return new Field(this.getLineInfo(), this.name, this.type, this.key, this.description, this.defaultValue);
    }

}
