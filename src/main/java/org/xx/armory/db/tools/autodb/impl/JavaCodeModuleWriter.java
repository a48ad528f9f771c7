/*
 * Generates, with ASM, the bytecode of a DAO class for one DbModule: an AbstractDao subclass that
 * also implements Dao and DbContext, with a no-argument constructor and one public method per
 * statement. onWriteMethods drives the work, and each statement's method body comes from a fixed
 * chain of helpers: build Parameter locals, assemble the SQL into a StringBuilder, open a session,
 * initialise the result, run the query inside a try/finally, then return. The helpers share state
 * through the JavaCodeLocalVarsContext, finding each other's locals by name ("sql", "session",
 * "result", "param…", "dynamicBlockFlag"). That chain order therefore matters, because each helper
 * reads locals that earlier helpers declared.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.AbstractDao;
import org.xx.armory.db.Conditions;
import org.xx.armory.db.Dao;
import org.xx.armory.db.DbContext;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterBuilder;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.tools.autodb.CodeException;
import org.xx.armory.db.tools.autodb.DbDynamicText;
import org.xx.armory.db.tools.autodb.DbDynamicTextItem;
import org.xx.armory.db.tools.autodb.DbModule;
import org.xx.armory.db.tools.autodb.DbParameter;
import org.xx.armory.db.tools.autodb.DbParameterMatch;
import org.xx.armory.db.tools.autodb.DbStatement;
import org.xx.armory.db.tools.autodb.DbStaticText;
import org.xx.armory.db.tools.autodb.DbText;
import org.xx.armory.db.tools.autodb.ResultType;

import static org.objectweb.asm.Opcodes.*;

/**
 * 模块代码生成器。
 */
public final class JavaCodeModuleWriter extends JavaCodeClassWriter {

    /**
     * ASM types for the runtime database API that the generated code calls; these supply internal
     * names for owners and the building blocks of the descriptors below.
     */
    protected static final Type SESSION_FACTORY = Type.getType(SessionFactory.class);
    protected static final Type SESSION = Type.getType(Session.class);
    protected static final Type PARAMETER_BUILDER = Type.getType(ParameterBuilder.class);
    protected static final Type PARAMETER = Type.getType(Parameter.class);
    protected static final Type PARAMETER_TYPE = Type.getType(ParameterType.class);
    protected static final Type MATCH_TYPE = Type.getType(MatchType.class);
    protected static final Type PARAMETER_ARRAY = Type.getType(Parameter[].class);
    protected static final Type MAPPER = Type.getType(Mapper.class);
    protected static final Type CONDITIONS = Type.getType(Conditions.class);

    /**
     * Descriptor of Session.query(String, Mapper, Parameter[]) returning List, used for list
     * results without paging.
     */
    protected static final String SESSION_QUERY_DESC =
            Type.getMethodDescriptor(JavaCodeType.LIST, new Type[]{JavaCodeType.STRING, MAPPER, PARAMETER_ARRAY});
    /**
     * Same query overload with two extra int arguments, filled from the startRowIndex and
     * maximumRows method arguments when the statement allows paging.
     */
    protected static final String SESSION_QUERY_PAGED_DESC =
            Type.getMethodDescriptor(JavaCodeType.LIST, new Type[]{JavaCodeType.STRING, MAPPER, Type.INT_TYPE, Type.INT_TYPE, PARAMETER_ARRAY});
    /**
     * queryRow(String, Mapper, Parameter[]) returns Object, so the caller casts the row to the
     * entity type or to Object[].
     */
    private static final String SESSION_QUERY_ROW_DESC =
            Type.getMethodDescriptor(JavaCodeType.OBJECT, new Type[]{JavaCodeType.STRING, MAPPER, PARAMETER_ARRAY});
    private static final String SESSION_QUERY_SCALAR_DESC =
            Type.getMethodDescriptor(JavaCodeType.OBJECT, new Type[]{JavaCodeType.STRING, PARAMETER_ARRAY});
    /**
     * Typed scalar query taking the result Class first; the untyped SESSION_QUERY_SCALAR_DESC
     * above is not used in this class.
     */
    private static final String SESSION_QUERY_SCALAR_TYPED_DESC =
            Type.getMethodDescriptor(JavaCodeType.OBJECT, new Type[]{JavaCodeType.CLASS, JavaCodeType.STRING, PARAMETER_ARRAY});
    /**
     * update(String, Parameter[]) returns the int row count; the second variant puts the auto-key
     * column name before the parameters.
     */
    private static final String SESSION_UPDATE_DESC =
            Type.getMethodDescriptor(Type.INT_TYPE, new Type[]{JavaCodeType.STRING, PARAMETER_ARRAY});
    private static final String SESSION_UPDATE_AUTO_KEY_DESC =
            Type.getMethodDescriptor(Type.INT_TYPE, new Type[]{JavaCodeType.STRING, JavaCodeType.STRING, PARAMETER_ARRAY});
    /**
     * Conditions predicates take either a Parameter alone (null and empty tests) or a Parameter
     * plus a String value (equality and membership tests).
     */
    private static final String CONDITIONS_PARAMETER_DESC =
            Type.getMethodDescriptor(Type.BOOLEAN_TYPE, new Type[]{PARAMETER});
    private static final String CONDITIONS_PARAMETER_VALUE_DESC =
            Type.getMethodDescriptor(Type.BOOLEAN_TYPE, new Type[]{PARAMETER, JavaCodeType.STRING});

    /**
     * Used to build internal names of entity classes, which are taken to live in the same package
     * as the generated DAO.
     */
    private final String packageName;
    private final DbModule module;

    /**
     * 构造模块代码生成器。
     *
     * @param packageName 类所在包名。
     * @param module      模块数据对象。
     * @param enableTrace 是否允许跟踪 SQL 语句执行。
     */
    public JavaCodeModuleWriter(String packageName, DbModule module, boolean enableTrace) {
        // The generated class name is the Pascal form of the module name with "_dao" appended;
        // module is dereferenced here, so a null module fails before the packageName check below.
        super(module.getLineInfo().getPath(), true, true, packageName, toPascalName(module.getName() + "_dao"),
                Type.getType(AbstractDao.class), new Type[]{Type.getType(Dao.class), Type.getType(DbContext.class)}, enableTrace);

        if (null == packageName) throw new NullPointerException("packageName");
        this.packageName = packageName;
        this.module = module;
    }

    private DbModule getModule() {
        return module;
    }

    /**
     * Writes the constructor first, then one method per statement in the order getStatements
     * returns them.
     */
    protected void onWriteMethods() {
        // <init>
        writeMethod(true, false, "<init>", null, null, new Type[0], new JavaCodeClassWriter.MethodWriter() {
            public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
                // The constructor body only calls AbstractDao's no-argument constructor on this
                // and returns.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(AbstractDao.class), "<init>", "()V", false);
                mv.visitInsn(RETURN);
            }
        });

        // statements
        for (final DbStatement statement : getModule().getStatements()) {
            // A missing or empty entity name yields an empty internal name, which is passed on to
            // the JavaCodeType lookups as is.
            final String entityName = statement.getEntityName();
            final String entityInternalName = (null == entityName || entityName.length() == 0 ? "" :
                    JavaCodeClassWriter.getClassInternalName(this.packageName, JavaCodeClassWriter.toPascalName(entityName)));
            final Type resultType = JavaCodeType.getResultType(statement.getResultType(), entityInternalName);
            final Type returnType = JavaCodeType.getReturnType(statement.getResultType(), entityInternalName);
            final Type elementType = JavaCodeType.getElementType(statement.getResultType(), entityInternalName);
            // List results get a generic signature, e.g. element type Lpkg/Foo; gives
            // "Ljava/util/List<Lpkg/Foo;>;", so callers see List<Foo> instead of a raw List.
            final String returnTypeDesc = (elementType == null ? returnType.getDescriptor() : "Ljava/util/List<" + elementType.getDescriptor() + ">;");
            final Collection<DbParameter> parameters = statement.getParameters();
            // Method arguments are the statement parameters in declaration order, plus two
            // trailing ints when paging is allowed; with 2 parameters and paging the arrays have 4
            // slots, indices 2 and 3 being startRowIndex and maximumRows.
            final JavaCodeClassWriter.VarDeclaration[] vars = new JavaCodeClassWriter.VarDeclaration[statement.canUsePaging() ? parameters.size() + 2 : parameters.size()];
            final String[] paramTypeDesc = new String[statement.canUsePaging() ? parameters.size() + 2 : parameters.size()];
            int i = 0;
            for (DbParameter parameter : parameters) {
                Type pType = JavaCodeType.getType(parameter.getType());
                // Each argument is named with the camel form of the parameter name;
                // writeNewParameter later finds the argument under exactly this name.
                vars[i] = new JavaCodeClassWriter.VarDeclaration(pType, JavaCodeClassWriter.toCamelName(parameter.getName()));
                paramTypeDesc[i] = pType.getDescriptor();
                i++;
            }
            if (statement.canUsePaging()) {
                vars[i] = new JavaCodeClassWriter.VarDeclaration(Type.INT_TYPE, "startRowIndex");
                paramTypeDesc[i] = "I";
                i++;
                vars[i] = new JavaCodeClassWriter.VarDeclaration(Type.INT_TYPE, "maximumRows");
                paramTypeDesc[i] = "I";
            }
            // The generic signature repeats the argument descriptors in the same order as vars, so
            // the two arrays must stay index-aligned.
            final String signature = JavaCodeType.getMethodSignature(returnTypeDesc, paramTypeDesc);

            writeMethod(true, true, JavaCodeClassWriter.toCamelName(statement.getName()), signature, returnType, vars, new Type[0], new JavaCodeClassWriter.MethodWriter() {
                public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
                    // The helpers run in a set order: "param…" locals must exist before the SQL
                    // text tests them, "sql" before the query reads it, and "session" and "result"
                    // before writeQuery and writeReturn use them.
                    for (DbParameter parameter : parameters) {
                        writeNewParameter(mv, parameter, vctx);
                    }
                    writeSQLStringBuilder(mv, "sql", vctx);
                    writeSQLString(mv, statement, vctx);
                    writeNewSession(mv, statement, vctx);
                    writeResult(mv, resultType, vctx);
                    writeQuery(mv, statement, resultType, returnType, elementType, vctx);
                    writeReturn(mv, resultType, returnType, vctx);
                }
            });
        }
    }

    /**
     * Emits paramX = getSessionFactory().newParameter(name, ParameterType.T, argX), with optional
     * setSize and setMatch, then build(), and stores the Parameter in a new local named "param"
     * plus the Pascal form of the name.
     */
    private void writeNewParameter(MethodVisitor mv, DbParameter parameter, JavaCodeLocalVarsContext vctx) {
        int varIndex = vctx.pushVar("param" + JavaCodeClassWriter.toPascalName(parameter.getName()), Type.getType(Parameter.class));
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, this.getInternalName(),
                "getSessionFactory", Type.getMethodDescriptor(JavaCodeModuleWriter.SESSION_FACTORY), false);
        mv.visitLdcInsn(parameter.getName());
        // The ParameterType constant is found by the name() of the parameter's type, so
        // ParameterType must declare a field with that exact name.
        mv.visitFieldInsn(GETSTATIC, JavaCodeModuleWriter.PARAMETER_TYPE.getInternalName(), parameter.getType().name(),
                JavaCodeModuleWriter.PARAMETER_TYPE.getDescriptor());
        // Loads the caller's argument as the parameter value; it is loaded with ALOAD, so
        // parameter types resolve to reference types here.
        mv.visitVarInsn(ALOAD, vctx.getVarIndex(JavaCodeClassWriter.toCamelName(parameter.getName())));
        mv.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(SessionFactory.class),
                "newParameter", Type.getMethodDescriptor(JavaCodeModuleWriter.PARAMETER_BUILDER,
                        new Type[]{JavaCodeType.STRING, JavaCodeModuleWriter.PARAMETER_TYPE, JavaCodeType.OBJECT}), true);
        // A size of 0 means no size is set, so setSize is emitted only for non-zero sizes.
        if (parameter.getSize() != 0) {
            mv.visitLdcInsn(parameter.getSize());
            mv.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(ParameterBuilder.class),
                    "setSize", Type.getMethodDescriptor(JavaCodeModuleWriter.PARAMETER_BUILDER, new Type[]{Type.INT_TYPE}), false);
        }
        // EXACT is the default, so setMatch is emitted only for other match kinds; their name()
        // must also name a MatchType field.
        if (!DbParameterMatch.EXACT.equals(parameter.getMatch())) {
            mv.visitFieldInsn(GETSTATIC, JavaCodeModuleWriter.MATCH_TYPE.getInternalName(), parameter.getMatch().name(),
                    JavaCodeModuleWriter.MATCH_TYPE.getDescriptor());
            mv.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(ParameterBuilder.class),
                    "setMatch", Type.getMethodDescriptor(JavaCodeModuleWriter.PARAMETER_BUILDER, new Type[]{JavaCodeModuleWriter.MATCH_TYPE}), false);
        }
        // build() consumes the builder left on the stack by newParameter or the last setter and
        // leaves the Parameter to be stored.
        mv.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(ParameterBuilder.class),
                "build", Type.getMethodDescriptor(JavaCodeModuleWriter.PARAMETER), false);
        mv.visitVarInsn(ASTORE, varIndex);
    }

    /**
     * Declares the named StringBuilder local and stores a new empty builder in it; writeSQLString
     * finds it under the name "sql".
     */
    private void writeSQLStringBuilder(MethodVisitor mv, String varName, JavaCodeLocalVarsContext vctx) {
        int sqlIndex = vctx.pushVar(varName, JavaCodeType.STRING_BUILDER);
        mv.visitTypeInsn(NEW, JavaCodeType.STRING_BUILDER.getInternalName());
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, JavaCodeType.STRING_BUILDER.getInternalName(), "<init>", "()V", false);
        mv.visitVarInsn(ASTORE, sqlIndex);
    }

    /**
     * Appends each text piece of the statement to "sql" in order: static text directly, dynamic
     * blocks only when at least one of their conditions holds at run time.
     */
    private void writeSQLString(MethodVisitor mv, DbStatement statement, JavaCodeLocalVarsContext vctx) {
        int sqlIndex = vctx.getVarIndex("sql");
        final Collection<DbText> texts = statement.getTexts();
        // A statement must have SQL; a null or empty text list stops generation with the
        // statement's line info.
        if (null == texts || texts.isEmpty()) {
            throw new CodeException("Empty sql text", statement.getLineInfo());
        }
        boolean hasDynamicBlock = false;
        for (DbText text : texts) {
            if (text instanceof DbStaticText) {
                String t = ((DbStaticText) text).getText();
                // Blank static pieces emit no code at all.
                if (StringUtils.isBlank(t)) continue;
                mv.visitVarInsn(ALOAD, sqlIndex);
                // Each piece is trimmed and followed by one space, so "SELECT *\n" and " FROM t"
                // become "SELECT * FROM t ".
                mv.visitLdcInsn(t.trim() + " ");
                mv.visitMethodInsn(INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "append", JavaCodeType.STRING_BUILDER_APPEND_DESC, false);
                mv.visitInsn(POP);
            } else if (text instanceof DbDynamicText) {
                int flagIndex;
                int blockSqlIndex;
                // Only the first dynamic block declares the flag and block-builder locals; later
                // blocks reuse the same two slots and reset them.
                if (hasDynamicBlock) {
                    flagIndex = vctx.getVarIndex("dynamicBlockFlag");
                    blockSqlIndex = vctx.getVarIndex("dynamicBlockSql");
                } else {
                    flagIndex = vctx.pushVar("dynamicBlockFlag", Type.BOOLEAN_TYPE);
                    blockSqlIndex = vctx.pushVar("dynamicBlockSql", JavaCodeType.STRING_BUILDER);
                    hasDynamicBlock = true;
                }
                DbDynamicText dynamicText = (DbDynamicText) text;
                // At run time each block starts with flag false and an empty block builder, so
                // nothing carries over from an earlier block.
                mv.visitInsn(ICONST_0);
                mv.visitVarInsn(ISTORE, flagIndex);
                mv.visitTypeInsn(NEW, JavaCodeType.STRING_BUILDER.getInternalName());
                mv.visitInsn(DUP);
                mv.visitMethodInsn(INVOKESPECIAL, JavaCodeType.STRING_BUILDER.getInternalName(), "<init>", "()V", false);
                mv.visitVarInsn(ASTORE, blockSqlIndex);
                for (DbDynamicTextItem item : dynamicText.getItems()) {
                    // Looks up the Parameter local made by writeNewParameter; an item naming a
                    // parameter the statement does not declare has no such local.
                    String paramVarName = "param" + JavaCodeClassWriter.toPascalName(item.getParameterName());
                    mv.visitVarInsn(ALOAD, vctx.getVarIndex(paramVarName));
                    String conditionName = "";
                    String conditionDesc = "";
                    switch (item.getDynamicType()) {
                        case IS_NULL:
                            conditionName = "isNull";
                            conditionDesc = CONDITIONS_PARAMETER_DESC;
                            break;
                        case IS_NOT_NULL:
                            conditionName = "isNotNull";
                            conditionDesc = CONDITIONS_PARAMETER_DESC;
                            break;
                        case IS_EMPTY:
                            conditionName = "isEmpty";
                            conditionDesc = CONDITIONS_PARAMETER_DESC;
                            break;
                        case IS_NOT_EMPTY:
                            conditionName = "isNotEmpty";
                            conditionDesc = CONDITIONS_PARAMETER_DESC;
                            break;
                        case IS_NULL_OR_EMPTY:
                            conditionName = "isNullOrEmpty";
                            conditionDesc = CONDITIONS_PARAMETER_DESC;
                            break;
                        case EQUALS:
                            conditionName = "equals";
                            conditionDesc = CONDITIONS_PARAMETER_VALUE_DESC;
                            // The comparison value from the item is pushed as a String constant,
                            // the second argument of the two-argument Conditions methods.
                            mv.visitLdcInsn(item.getValue());
                            break;
                        case NOT_EQUALS:
                            conditionName = "notEquals";
                            conditionDesc = CONDITIONS_PARAMETER_VALUE_DESC;
                            mv.visitLdcInsn(item.getValue());
                            break;
                        case IN:
                            conditionName = "in";
                            conditionDesc = CONDITIONS_PARAMETER_VALUE_DESC;
                            mv.visitLdcInsn(item.getValue());
                            break;
                        case NOT_IN:
                            conditionName = "notIn";
                            conditionDesc = CONDITIONS_PARAMETER_VALUE_DESC;
                            mv.visitLdcInsn(item.getValue());
                            break;
                        default:
                            throw new CodeException("Unknown dynamic type \"" + item.getDynamicType() + "\".", item.getLineInfo());
                    }
                    // Calls the chosen static Conditions method, leaving a boolean that decides
                    // whether this item's text joins the block.
                    mv.visitMethodInsn(INVOKESTATIC, CONDITIONS.getInternalName(), conditionName, conditionDesc, false);

                    String itemText = item.getText().trim();
                    Label firstItemLabel = new Label();
                    Label appendLabel = new Label();
                    Label itemEndLabel = new Label();
                    // A false condition skips straight to the item end, leaving both the flag and
                    // the block builder unchanged.
                    mv.visitJumpInsn(IFEQ, itemEndLabel);
                    mv.visitVarInsn(ALOAD, blockSqlIndex);
                    // The block builder is pushed before the branch, so both branches below join
                    // with it still on the stack.
                    mv.visitVarInsn(ILOAD, flagIndex);
                    mv.visitJumpInsn(IFEQ, firstItemLabel);
                    // Items after the first are prefixed with the joint; with joint "AND" and
                    // items "a = ?" and "b = ?" both true, the block becomes "a = ? AND b = ? ".
                    mv.visitLdcInsn(dynamicText.getJoint() + " " + itemText + " ");
                    mv.visitJumpInsn(GOTO, appendLabel);
                    mv.visitLabel(firstItemLabel);
                    // Frame for the branch target with the block builder on the stack; the next
                    // frame adds the chosen String above it.
                    writeFullFrame(mv, vctx, JavaCodeType.STRING_BUILDER);
                    mv.visitLdcInsn(itemText + " ");
                    mv.visitLabel(appendLabel);
                    writeFullFrame(mv, vctx, JavaCodeType.STRING_BUILDER, JavaCodeType.STRING);
                    mv.visitMethodInsn(INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "append", JavaCodeType.STRING_BUILDER_APPEND_DESC, false);
                    mv.visitInsn(POP);
                    // Marks that at least one item was appended, which selects the joint for later
                    // items and lets the block be emitted.
                    mv.visitInsn(ICONST_1);
                    mv.visitVarInsn(ISTORE, flagIndex);

                    mv.visitLabel(itemEndLabel);
                    // At the item end the stack is empty again and the locals match the previous
                    // frame, so a same-locals frame is enough.
                    mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                }
                Label blockEndLabel = new Label();
                // When no item matched, the block adds nothing, not even its prepend or append
                // text.
                mv.visitVarInsn(ILOAD, flagIndex);
                mv.visitJumpInsn(IFEQ, blockEndLabel);
                // The prepend text, such as a leading keyword, is trimmed and spaced the same way
                // as static text and written only when non-empty.
                if (!dynamicText.getPrepend().isEmpty()) {
                    mv.visitVarInsn(ALOAD, sqlIndex);
                    mv.visitLdcInsn(dynamicText.getPrepend().trim() + " ");
                    mv.visitMethodInsn(INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "append", JavaCodeType.STRING_BUILDER_APPEND_DESC, false);
                    mv.visitInsn(POP);
                }
                // Copies the whole block builder into "sql"; its pieces already end in a space, so
                // no separator is added here.
                mv.visitVarInsn(ALOAD, sqlIndex);
                mv.visitVarInsn(ALOAD, blockSqlIndex);
                mv.visitMethodInsn(INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "toString", Type.getMethodDescriptor(JavaCodeType.STRING), false);
                mv.visitMethodInsn(INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "append", JavaCodeType.STRING_BUILDER_APPEND_DESC, false);
                mv.visitInsn(POP);
                if (!dynamicText.getAppend().isEmpty()) {
                    mv.visitVarInsn(ALOAD, sqlIndex);
                    mv.visitLdcInsn(dynamicText.getAppend().trim() + " ");
                    mv.visitMethodInsn(INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "append", JavaCodeType.STRING_BUILDER_APPEND_DESC, false);
                    mv.visitInsn(POP);
                }
                mv.visitLabel(blockEndLabel);
                mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
            } else {
                // Any text piece that is neither static nor dynamic is handed to
                // Validators.invalidate with the statement.
                Validators.invalidate(statement, "statement");
            }
        }
    }

    /**
     * Stores getSessionFactory().newReadonlySession() or newSession() in the "session" local,
     * picked by the statement's readonly flag at generation time.
     */
    private void writeNewSession(MethodVisitor mv, DbStatement statement, JavaCodeLocalVarsContext vctx) {
        int varIndex = vctx.pushVar("session", JavaCodeModuleWriter.SESSION);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, this.getInternalName(), "getSessionFactory", Type.getMethodDescriptor(JavaCodeModuleWriter.SESSION_FACTORY), false);
        mv.visitMethodInsn(INVOKEINTERFACE, JavaCodeModuleWriter.SESSION_FACTORY.getInternalName(), (statement.isReadonly() ? "newReadonlySession" : "newSession"), Type.getMethodDescriptor(JavaCodeModuleWriter.SESSION), true);
        mv.visitVarInsn(ASTORE, varIndex);
    }

    /**
     * Gives the "result" local a starting value of its type (0L for long, null for references)
     * before the try region that assigns the real result.
     */
    private void writeResult(MethodVisitor mv, Type resultType, JavaCodeLocalVarsContext vctx) {
        int varIndex = vctx.pushVar("result", resultType);
        if (Type.LONG_TYPE.equals(resultType)) {
            mv.visitInsn(LCONST_0);
            mv.visitVarInsn(LSTORE, varIndex);
        } else if (Type.INT_TYPE.equals(resultType)) {
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(LSTORE, varIndex);
        } else {
            mv.visitInsn(ACONST_NULL);
            mv.visitVarInsn(ASTORE, varIndex);
        }
    }

    /**
     * Emits try { query; commit if writable } finally { closeQuietly(session) } as bytecode, with
     * the finally code copied onto both the normal and the exceptional path.
     */
    private void writeQuery(MethodVisitor mv, DbStatement statement, Type resultType, Type returnType, Type elementType, JavaCodeLocalVarsContext vctx) {
        Label beginTryBlock = new Label();
        Label beginFinallyBlock = new Label();
        Label endFinallyBlock = new Label();
        // A null exception type makes the handler catch every Throwable thrown between
        // beginTryBlock and beginFinallyBlock.
        mv.visitTryCatchBlock(beginTryBlock, beginFinallyBlock, beginFinallyBlock, null);
        mv.visitLabel(beginTryBlock);

        writeSessionQuery(mv, statement, resultType, returnType, elementType, vctx);
        // Only non-readonly statements commit; the commit is inside the try, so a failing commit
        // still closes the session and rethrows.
        if (!statement.isReadonly()) {
            mv.visitVarInsn(ALOAD, vctx.getVarIndex("session"));
            mv.visitMethodInsn(INVOKEINTERFACE, JavaCodeModuleWriter.SESSION.getInternalName(), "commit", "()V", true);
        }
        mv.visitJumpInsn(GOTO, endFinallyBlock);

        // The handler entry has the caught Throwable as its only stack item, which this full frame
        // records.
        mv.visitLabel(beginFinallyBlock);
        this.writeFullFrame(mv, vctx, JavaCodeType.THROWABLE);
        // The exception is kept in local "e" so the session can be closed before it is rethrown
        // unchanged.
        int throwableIndex = vctx.pushVar("e", JavaCodeType.THROWABLE);
        mv.visitVarInsn(ASTORE, throwableIndex);
        writeCloseQuietly(mv, vctx);
        mv.visitVarInsn(ALOAD, throwableIndex);
        mv.visitInsn(ATHROW);

        // The normal path resumes here with an empty stack, closes the session, and falls through
        // to the return code.
        mv.visitLabel(endFinallyBlock);
        mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
        writeCloseQuietly(mv, vctx);
    }

    /**
     * Builds the stack for one Session call: session, an optional result Class, the SQL String, an
     * optional mapper, optional paging ints, then the Parameter array; it then stores the returned
     * value in "result".
     */
    private void writeSessionQuery(MethodVisitor mv, DbStatement statement, Type resultType, Type returnType, Type elementType, JavaCodeLocalVarsContext vctx) {
        mv.visitVarInsn(ALOAD, vctx.getVarIndex("session"));
        ResultType rtype = statement.getResultType();
        // Scalar results pass their Class first; an ASM Type given to ldc pushes the matching
        // Class object.
        switch (rtype) {
            case STRING:
            case INTEGER:
            case DECIMAL:
            case DOUBLE:
            case DATETIME:
            case BOOLEAN:
            case BINARY:
                mv.visitLdcInsn(resultType);
        }
        mv.visitVarInsn(ALOAD, vctx.getVarIndex("sql"));
        // List results have the SQL wrapped in place: "SELECT * FROM (\n" is inserted at index 0
        // and "\n) WHERE ROWNUM <= 2000" appended, limiting the outer query to 2000 rows.
        switch (rtype) {
            case ENTITIES:
            case LIST_STRING:
            case LIST_INTEGER:
            case LIST_DECIMAL:
            case LIST_DATETIME:
            case LIST_DOUBLE:
            case LIST_BOOLEAN:
            case LIST_BINARY:
            case LIST_ARRAY:
                writeLoadConst(mv, 0);
                mv.visitLdcInsn("SELECT * FROM (\n");
                mv.visitMethodInsn(INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "insert", JavaCodeType.STRING_BUILDER_PREPEND_DESC, false);
                mv.visitLdcInsn("\n) WHERE ROWNUM <= 2000");
                mv.visitMethodInsn(INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "append", JavaCodeType.STRING_BUILDER_APPEND_DESC, false);
        }
        mv.visitMethodInsn(INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "toString", Type.getMethodDescriptor(JavaCodeType.STRING), false);
        // The case chooses the mapper class and overload: entity and value lists map rows to their
        // element type, LIST_ARRAY and ARRAY map to Object[] rows, and scalars need no mapper.
        switch (rtype) {
            case ENTITIES:
                writeNewMapper(mv, JavaCodeType.getMapperType(elementType));
                if (statement.canUsePaging()) {
                    writePagingToQuery(mv, vctx);
                    writeParametersToQuery(mv, vctx);
                    mv.visitMethodInsn(INVOKEINTERFACE, JavaCodeModuleWriter.SESSION.getInternalName(), "query", JavaCodeModuleWriter.SESSION_QUERY_PAGED_DESC, true);
                } else {
                    writeParametersToQuery(mv, vctx);
                    mv.visitMethodInsn(INVOKEINTERFACE, JavaCodeModuleWriter.SESSION.getInternalName(), "query", JavaCodeModuleWriter.SESSION_QUERY_DESC, true);
                }
                break;
            case LIST_STRING:
            case LIST_INTEGER:
            case LIST_DECIMAL:
            case LIST_DATETIME:
            case LIST_DOUBLE:
            case LIST_BOOLEAN:
            case LIST_BINARY:
                writeNewMapper(mv, JavaCodeType.getMapperType(elementType));
                if (statement.canUsePaging()) {
                    writePagingToQuery(mv, vctx);
                    writeParametersToQuery(mv, vctx);
                    mv.visitMethodInsn(INVOKEINTERFACE, JavaCodeModuleWriter.SESSION.getInternalName(), "query", JavaCodeModuleWriter.SESSION_QUERY_PAGED_DESC, true);
                } else {
                    writeParametersToQuery(mv, vctx);
                    mv.visitMethodInsn(INVOKEINTERFACE, JavaCodeModuleWriter.SESSION.getInternalName(), "query", JavaCodeModuleWriter.SESSION_QUERY_DESC, true);
                }
                break;
            case LIST_ARRAY:
                writeNewMapper(mv, JavaCodeType.getMapperType(JavaCodeType.OBJECTS));
                if (statement.canUsePaging()) {
                    writePagingToQuery(mv, vctx);
                    writeParametersToQuery(mv, vctx);
                    mv.visitMethodInsn(INVOKEINTERFACE, JavaCodeModuleWriter.SESSION.getInternalName(), "query", JavaCodeModuleWriter.SESSION_QUERY_PAGED_DESC, true);
                } else {
                    writeParametersToQuery(mv, vctx);
                    mv.visitMethodInsn(INVOKEINTERFACE, JavaCodeModuleWriter.SESSION.getInternalName(), "query", JavaCodeModuleWriter.SESSION_QUERY_DESC, true);
                }
                break;
            case ENTITY:
                writeNewMapper(mv, JavaCodeType.getMapperType(returnType));
                writeParametersToQuery(mv, vctx);
                mv.visitMethodInsn(INVOKEINTERFACE, JavaCodeModuleWriter.SESSION.getInternalName(), "queryRow", JavaCodeModuleWriter.SESSION_QUERY_ROW_DESC, true);
                // queryRow returns Object, so the row is cast to the entity type before it is
                // stored in the typed result local.
                mv.visitTypeInsn(CHECKCAST, resultType.getInternalName());
                break;
            case ARRAY:
                writeNewMapper(mv, JavaCodeType.getMapperType(JavaCodeType.OBJECTS));
                writeParametersToQuery(mv, vctx);
                mv.visitMethodInsn(INVOKEINTERFACE, JavaCodeModuleWriter.SESSION.getInternalName(), "queryRow", JavaCodeModuleWriter.SESSION_QUERY_ROW_DESC, true);
                mv.visitTypeInsn(CHECKCAST, Type.getType(Object[].class).getInternalName());
                break;
            case STRING:
            case INTEGER:
            case DECIMAL:
            case DOUBLE:
            case DATETIME:
            case BOOLEAN:
            case BINARY:
                writeParametersToQuery(mv, vctx);
                mv.visitMethodInsn(INVOKEINTERFACE, JavaCodeModuleWriter.SESSION.getInternalName(), "queryScalar", JavaCodeModuleWriter.SESSION_QUERY_SCALAR_TYPED_DESC, true);
                mv.visitTypeInsn(CHECKCAST, resultType.getInternalName());
                break;
            // With an auto-key column, its name is pushed before the parameter array to match the
            // three-argument update overload.
            case UPDATED_COUNT:
                String autoKey = statement.getAutoKey();
                if (!autoKey.isEmpty()) {
                    mv.visitLdcInsn(autoKey);
                }
                writeParametersToQuery(mv, vctx);
                if (!autoKey.isEmpty()) {
                    mv.visitMethodInsn(INVOKEINTERFACE, JavaCodeModuleWriter.SESSION.getInternalName(), "update", JavaCodeModuleWriter.SESSION_UPDATE_AUTO_KEY_DESC, true);
                } else {
                    mv.visitMethodInsn(INVOKEINTERFACE, JavaCodeModuleWriter.SESSION.getInternalName(), "update", JavaCodeModuleWriter.SESSION_UPDATE_DESC, true);
                }
                // The int row count is widened to long before it is stored in the result local.
                mv.visitInsn(I2L);
                break;
            default:
                Validators.invalidate(statement, "statement");
        }
        // The store opcode follows the result type, matching the local declared by writeResult.
        mv.visitVarInsn(getStoreOpcodes(resultType), vctx.getVarIndex("result"));
        // After an auto-key update, this.setLastRowId(session.getLastRowId(Object.class)) records
        // the generated key on the DAO.
        if (rtype == ResultType.UPDATED_COUNT) {
            if (!statement.getAutoKey().isEmpty()) {
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, vctx.getVarIndex("session"));
                mv.visitLdcInsn(JavaCodeType.OBJECT);
                mv.visitMethodInsn(INVOKEINTERFACE, SESSION.getInternalName(), "getLastRowId",
                        Type.getMethodDescriptor(JavaCodeType.OBJECT, new Type[]{JavaCodeType.CLASS}), true);
                mv.visitMethodInsn(INVOKEVIRTUAL, getInternalName(), "setLastRowId",
                        Type.getMethodDescriptor(Type.VOID_TYPE, new Type[]{JavaCodeType.OBJECT}), false);
            }

        }
    }

    /**
     * Emits new M() for the given mapper type, leaving the instance on the stack as the Mapper
     * argument; the mapper needs a public no-argument constructor.
     */
    private void writeNewMapper(MethodVisitor mv, Type mapper) {
        mv.visitTypeInsn(NEW, mapper.getInternalName());
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, mapper.getInternalName(), "<init>", "()V", false);
    }

    /**
     * Pushes startRowIndex then maximumRows, the two ints the paged query overload expects between
     * the mapper and the parameters.
     */
    private void writePagingToQuery(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
        int startRowIndexVarIndex = vctx.getVarIndex("startRowIndex");
        int maximumRowsVarIndex = vctx.getVarIndex("maximumRows");
        mv.visitVarInsn(ILOAD, startRowIndexVarIndex);
        mv.visitVarInsn(ILOAD, maximumRowsVarIndex);
    }

    private void writeParametersToQuery(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
        // Every visible Parameter local whose name starts with "param" is passed to the query, in
        // the order the context returns the names. A user argument whose camel-case name begins
        // with "param" holds a value, not a Parameter, and is left out.
        String[] varNames = vctx.getAllNames(false);
        int paramVarCount = 0;
        for (String varName : varNames) {
            if (varName.startsWith("param") && JavaCodeModuleWriter.PARAMETER.equals(vctx.getVarType(varName))) {
                paramVarCount++;
            }
        }
        writeNewArray(mv, JavaCodeModuleWriter.PARAMETER, paramVarCount);
        int index = 0;
        for (String varName : varNames) {
            if (varName.startsWith("param") && JavaCodeModuleWriter.PARAMETER.equals(vctx.getVarType(varName))) {
                mv.visitInsn(DUP);
                writeLoadConst(mv, index++);
                mv.visitVarInsn(ALOAD, vctx.getVarIndex(varName));
                mv.visitInsn(AASTORE);
            }
        }
    }

    /**
     * Emits this.closeQuietly(session), resolved through the generated class; writeQuery calls it
     * once on each exit path.
     */
    private void writeCloseQuietly(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, vctx.getVarIndex("session"));
        mv.visitMethodInsn(INVOKEVIRTUAL, this.getInternalName(), "closeQuietly",
                Type.getMethodDescriptor(Type.VOID_TYPE, new Type[]{JavaCodeModuleWriter.SESSION}), false);
    }


    /**
     * Loads "result" with the opcode for its type and returns it with the opcode for the declared
     * return type.
     */
    private void writeReturn(MethodVisitor mv, Type resultType, Type returnType, JavaCodeLocalVarsContext vctx) {
        mv.visitVarInsn(getLoadOpcodes(resultType), vctx.getVarIndex("result"));
        // List results are wrapped with Collections.unmodifiableList before they are returned.
        if (JavaCodeType.LIST.equals(resultType)) {
            mv.visitMethodInsn(INVOKESTATIC, JavaCodeType.COLLECTIONS.getInternalName(), "unmodifiableList", JavaCodeType.COLLECTIONS_UNMODIFIABLE_LIST_DESC, false);
        }
        mv.visitInsn(getReturnOpcodes(returnType));
    }
}
