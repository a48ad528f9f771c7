/*
 * Collects a module's name, package, description, entity definitions and SQL statements, then
 * builds a DbModule. In statements that return entities or an update count, each brace placeholder
 * in their static SQL text is expanded into an entity's column list. Add entities before calling
 * build, because placeholders are resolved against the builder's entity collection at that moment.
 * The builder keeps mutable lists and is not meant for concurrent use.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.tools.autodb.DbModule;
import org.xx.armory.db.tools.autodb.DbStatement;
import org.xx.armory.db.tools.autodb.DbStaticText;
import org.xx.armory.db.tools.autodb.DbText;
import org.xx.armory.db.tools.autodb.Entity;
import org.xx.armory.db.tools.autodb.Field;
import org.xx.armory.db.tools.autodb.ResultType;
import org.xx.armory.objectparser.ParsedObjectBuilder;
import org.xx.armory.objectparser.ParserException;

/**
 * 通过{@link DbModuleBuilder}可以构建
 * {@link org.xx.armory.db.tools.autodb.DbModule DB模块对象}。
 * <p>
 * <b>注：</b>此类的对象不具备线程安全特性。
 * </p>
 */
final class DbModuleBuilder extends ParsedObjectBuilder<DbModule> {

    /**
     * Matches "{name}" or "{*}"; group 1 holds the identifier or the asterisk, e.g. "{User}" gives
     * "User".
     */
    private static final Pattern ENTITY_REF = Pattern
            .compile("\\{(([a-zA-Z_][a-zA-Z0-9_]*)|(\\*))\\}", Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.DOTALL);

    private String name;

    private String package_;

    private String description;

    /**
     * Searched by build to resolve placeholders, then handed to the module in insertion order.
     */
    private Collection<Entity> entities = new ArrayList<>();

    /**
     * Kept in insertion order; build rewrites some of them without reordering.
     */
    private Collection<DbStatement> statements = new ArrayList<>();

    /**
     * 构造此类的新对象。
     */
    public DbModuleBuilder() {
        super();
    }

    /**
     * 设置模块的名字。
     * 
     * @param name 模块的名字。
     * @return 此构建器的引用。
     * @see DbModule#getName()
     */
    public final DbModuleBuilder setName(String name) {
        this.name = Validators.checkString(name, "name");
        return this;
    }

    /**
     * 设置模块所在的包名。
     * 
     * @param package_ 模块的包名。
     * @return 此构建器的引用。
     * @see DbModule#getPackage()
     */
    public final DbModuleBuilder setPackage(String package_) {
        this.package_ = Validators.checkString(package_);
        return this;
    }

    /**
     * 设置模块的描述文字。
     * 
     * @param description 模块的描述文字。
     * @return 此构建器的引用。
     * @see DbModule#getDescription()
     */
    public final DbModuleBuilder setDescription(String description) {
        this.description = Validators.checkString(description);
        return this;
    }

    /**
     * 添加要访问的实体类型定义。
     * 
     * @param e 要添加的实体类型定义数据元素。
     * @return 此构建器的引用。
     * @see DbModule#getEntities()
     */
    public final DbModuleBuilder add(Entity e) {
        Validators.notNull(e, "e");
        this.entities.add(e);
        return this;
    }

    /**
     * 添加访问模块中的SQL语句。
     * 
     * @param statement 要添加的SQL语句。
     * @return 此构建器的引用。
     * @see DbModule#getStatements()
     */
    public final DbModuleBuilder add(DbStatement statement) {
        Validators.notNull(statement, "statement");
        this.statements.add(statement);
        return this;
    }

    /**
     * 测试当前DB模块中是否包含指定的实体类型信息对象。
     * 
     * @param entity 要查找的实体类型信息定义。
     * @return 如果包含此实体类型信息定义，则返回{@code true}；否则返回{@code false}；参数为{@code null}时也返回{@code false}
     */
    public final boolean contains(Entity entity) {
        // A null argument yields false without touching the list; otherwise the entity's equals
        // decides.
        return entity == null ? false : this.entities.contains(entity);
    }

    /**
     * 测试当前DB模块中是否包含指定的SQL语句信息对象。
     * 
     * @param statement 要查找的SQL语句信息定义。
     * @return 如果包含此SQL语句信息定义，则返回{@code true}；否则返回{@code false}；参数为{@code null}时也返回{@code false}
     */
    public final boolean contains(DbStatement statement) {
        return statement == null ? false : this.statements.contains(statement);
    }

    /**
     * 将字段数据元素转换为在数据库中的字段名称。
     * 
     * @param field 字段数据元素。
     * @return 字段名称。
     */
    private static String columnNameOfField(Field field) {
        Validators.notNull(field, "field");
        // The column name is the upper-cased field name, e.g. a field named "userId" becomes
        // "USERID".
        return field.getName().toUpperCase();
    }

    @Override
    public final DbModule build() {
        // The statements are mapped on a parallel stream, but collecting them to a list keeps
        // their original order.
        Collection<DbStatement> stmts = this.statements.parallelStream().map(stmt -> {
            // Only these three result types get placeholder expansion; statements of any other
            // type are returned unchanged at the end of the lambda.
            if (stmt.getResultType() == ResultType.ENTITIES || stmt.getResultType() == ResultType.ENTITY
                    || stmt.getResultType() == ResultType.UPDATED_COUNT) {
                Collection<DbText> texts = stmt.getTexts().stream().map(t -> {
                    // Only static pieces are scanned; dynamic text keeps any braces exactly as
                    // written.
                    if (t instanceof DbStaticText) {
                        DbStaticText st = (DbStaticText) t;
                        Matcher matcher = ENTITY_REF.matcher(st.getText());
                        StringBuffer sb = new StringBuffer();
                        while (matcher.find()) {
                            // The reference is compared with entity names without regard to case,
                            // so "{User}" and "{user}" both find an entity named "User".
                            String eName = matcher.group(1);
                            Optional<Entity> entity;
                            // "{*}" stands for the statement's own entity, matched by exact,
                            // case-sensitive name, unlike named references.
                            if (Objects.equals(eName, "*")) {
                                entity = this.entities.parallelStream()
                                        .filter(ei -> ei != null
                                                && Objects.equals(stmt.getEntityName(), ei.getName()))
                                        .findAny();
                            } else {
                                // If several entities share a name ignoring case, findAny does not
                                // fix which one is used.
                                entity = this.entities.parallelStream()
                                        .filter(ei -> ei != null && eName.equalsIgnoreCase(ei.getName())).findAny();
                            }
                            // An unknown name, or "{*}" in a statement whose entity name matches
                            // no entity, stops the build with the line info of the offending text.
                            if (!entity.isPresent()) {
                                throw new ParserException(t.getLineInfo());
                            }
                            // Replaces the placeholder with the entity's non-null fields joined by
                            // commas, e.g. "SELECT {User} FROM T_USER" with fields id and name
                            // becomes "SELECT ID,NAME FROM T_USER".
                            matcher.appendReplacement(sb,
                                    String.join(",", entity.get().getFields().stream().filter(Objects::nonNull)
                                            .map(DbModuleBuilder::columnNameOfField).collect(Collectors.toList())));
                        }
                        // Copies the text after the last placeholder; without this step the tail
                        // of the SQL would be lost.
                        matcher.appendTail(sb);
                        return new DbStaticText(t.getLineInfo(), t.getIndex(), sb.toString());
                    }
                    return t;
                }).collect(Collectors.toList());
                // Builds a new statement that copies every other property and swaps in only the
                // rewritten texts.
                return new DbStatement(stmt.getLineInfo(), stmt.getName(), stmt.isAllowPaging(), stmt.isReadonly(),
                        stmt.getResultType(), stmt.getEntityName(), stmt.getAutoKey(), stmt.getDescription(), texts,
                        stmt.getParameters());
            }
            return stmt;
        }).collect(Collectors.toList());
        // Entities are passed in as collected; only the statements are the rewritten list.
        return new DbModule(this.getLineInfo(), this.name, this.package_, this.description, this.entities, stmts);
    }

}
