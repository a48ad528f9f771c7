package org.xx.armory.db.tools.autodb.impl;

import org.xx.armory.db.tools.autodb.DbStaticText;
import org.xx.armory.objectparser.ParsedObjectBuilder;

/**
 * 通过{@link DbStaticTextBuilder}可以构建
 * {@link org.xx.armory.db.tools.autodb.DbStaticText 静态SQL片段内容对象}。
 */
final class DbStaticTextBuilder extends ParsedObjectBuilder<DbStaticText> {

    /**
     * The index records the fragment's position among the statement's texts and is preserved when
     * the module rewrites entity references.
     */
    private int index;

    private String text;

    /**
     * 构造此类的新对象。
     */
    public DbStaticTextBuilder() {
        super();
    }

    /**
     * 设置当前片段在SQL语句中的位置。
     * 
     * @param index 当前片段在SQL语句中的位置。
     * @return 此构建器对象的引用。
     * @see DbStaticText#getIndex()
     */
    public DbStaticTextBuilder setIndex(int index) {
        this.index = index;
        return this;
    }

    /**
     * 设置静态SQL语句片段的纯SQL语句内容。
     * 
     * @param text 静态SQL语句片段的纯SQL语句内容。
     * @return 此构建器对象的引用。
     * @see DbStaticText#getText()
     */
    public DbStaticTextBuilder setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public DbStaticText build() {
        // If setText was never called, the text is null. DbModuleBuilder.build passes that text
        // straight to a regex matcher.
        return new DbStaticText(this.getLineInfo(), this.index, this.text);
    }

}
