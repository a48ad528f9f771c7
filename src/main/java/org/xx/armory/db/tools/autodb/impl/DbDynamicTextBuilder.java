package org.xx.armory.db.tools.autodb.impl;

import java.util.ArrayList;
import java.util.List;

import org.xx.armory.db.tools.autodb.DbDynamicText;
import org.xx.armory.db.tools.autodb.DbDynamicTextItem;
import org.xx.armory.objectparser.ParsedObjectBuilder;

/**
 * 用于构建{@link DbDynamicText 动态SQL块引用}对象的构建器类。
 */
final class DbDynamicTextBuilder extends ParsedObjectBuilder<DbDynamicText> {

    /**
     * Stored as given; no range check is made here, so any int, including negatives, reaches the
     * built object.
     */
    private int index;

    private String prepend;

    private String append;

    private String joint;

    /**
     * Items keep the order in which add was called, and null items are not rejected.
     */
    private List<DbDynamicTextItem> items = new ArrayList<>();

    /**
     * 构造此类的新对象。
     */
    public DbDynamicTextBuilder() {
        super();
    }

    /**
     * 设置动态SQL块的序号。
     * 
     * @param index 动态SQL序号。
     * @return 此构建器对象的引用。
     * @see DbDynamicText#getIndex()
     */
    public DbDynamicTextBuilder setIndex(int index) {
        this.index = index;
        return this;
    }

    /**
     * 设置动态SQL块的前缀字符串。
     * 
     * @param prepend 动态SQL块的前缀字符串。
     * @return 此构建器对象的引用。
     * @see DbDynamicText#getPrepend()
     */
    public DbDynamicTextBuilder setPrepend(String prepend) {
        this.prepend = prepend;
        return this;
    }

    /**
     * 设置动态SQL块的收尾字符串。
     * 
     * @param append 动态SQL块的收尾字符串。
     * @return 此构建器对象的引用。
     * @see DbDynamicText#getAppend()
     */
    public DbDynamicTextBuilder setAppend(String append) {
        this.append = append;
        return this;
    }

    /**
     * 设置动态子块的连接类型。
     * 
     * @param joint 动态子块的连接类型。
     * @return 此构建器对象的引用。
     * @see DbDynamicText#getJoint()
     */
    public DbDynamicTextBuilder setJoint(String joint) {
        this.joint = joint;
        return this;
    }

    /**
     * 向当前动态SQL块的末尾添加一个子动态SQL块对象。
     * 
     * @param item 要添加的动态SQL块子块对象。
     * @return 此构建器对象的引用。
     */
    public DbDynamicTextBuilder add(DbDynamicTextItem item) {
        this.items.add(item);
        return this;
    }

    @Override
    public DbDynamicText build() {
        // The live items list is handed over without a copy, so later add calls on this builder
        // can still affect the built object's items.
        return new DbDynamicText(getLineInfo(), index, prepend, append, joint, items);
    }

}
