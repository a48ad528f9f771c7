package org.xx.armory.db.tools.autodb.impl;

import org.xx.armory.db.tools.autodb.DbDynamicTextItem;
import org.xx.armory.db.tools.autodb.DynamicTextType;
import org.xx.armory.objectparser.ParsedObjectBuilder;

/**
 * 用于构建{@link DbDynamicTextItem 动态SQL块子块引用}对象的构建器类。
 */
final class DbDynamicTextItemBuilder extends ParsedObjectBuilder<DbDynamicTextItem> {

    private String parameterName;

    /**
     * Held as the raw string from the source; it is never converted or compared here.
     */
    private String value;

    private DynamicTextType dynamicType;

    private String text;

    /**
     * 构造此类的新对象。
     */
    public DbDynamicTextItemBuilder() {
        super();
    }

    /**
     * 设置参数名。
     * 
     * @param parameterName 参数名。
     * @return 此构建器对象的引用。
     * @see DbDynamicTextItem#getParameterName()
     */
    public DbDynamicTextItemBuilder setParameterName(String parameterName) {
        this.parameterName = parameterName;
        return this;
    }

    /**
     * 设置测试值。
     * 
     * @param value 测试值。
     * @return 此构建器对象的引用。
     * @see DbDynamicTextItem#getValue()
     */
    public DbDynamicTextItemBuilder setValue(String value) {
        this.value = value;
        return this;
    }

    /**
     * 设置动态SQL子块的动态类型。
     * 
     * @param dynamicType 动态SQL子块的动态类型。
     * @return 此构建器对象的引用。
     * @see DbDynamicTextItem#getDynamicType()
     */
    public DbDynamicTextItemBuilder setDynamicType(DynamicTextType dynamicType) {
        this.dynamicType = dynamicType;
        return this;
    }

    /**
     * 向此动态SQL子块中追加一段SQL文本内容。
     * 
     * @param text 要追加的SQL文本内容。
     * @return 此构建器对象的引用。
     * @see DbDynamicTextItem#getText()
     */
    public DbDynamicTextItemBuilder addText(String text) {
        // Successive calls concatenate with no separator: "a" then "b" gives "ab". If no text was
        // ever added, the result stays null.
        this.text = this.text == null ? text : this.text + text;
        return this;
    }

    @Override
    public DbDynamicTextItem build() {
        // Any field never set is passed as null; nothing here checks that the type and text agree.
        return new DbDynamicTextItem(getLineInfo(), parameterName, value, dynamicType, text);
    }

}
