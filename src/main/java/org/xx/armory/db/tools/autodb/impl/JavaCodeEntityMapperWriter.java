/*
 * Generates, through ASM, a mapper class implementing Mapper that turns a DbRow into a new entity
 * instance. The class is named after the entity plus "_mapper". onWriteMethods builds one
 * JavaField per entity field, in the entity's field order, and that single list drives everything:
 * the DEFAULT_ static fields, the static initializer, and execute. execute reads column i with the
 * DbRow getter chosen for the field type and keeps the value in a named local. It then pushes each
 * value, or the field's static default when the value is null, and passes them to the entity
 * constructor. That constructor must take the fields in the same order.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.xx.armory.commons.IndexedElement;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.tools.autodb.Entity;
import org.xx.armory.db.tools.autodb.Field;
import org.xx.armory.db.tools.autodb.FieldType;

/**
 * Writes a class implementing {@link Mapper} that maps database rows to entities.
 */
public final class JavaCodeEntityMapperWriter
	extends JavaCodeClassWriter {

	private static final Type MAPPER = Type.getType(Mapper.class);

	private static final Type DB_ROW = Type.getType(DbRow.class);

	private final String packageName;

	private final Entity entity;

	/**
	 * Creates an instance.
	 *
	 * @param packageName The package name.
	 * @param entity      The entity.
	 * @param enableTrace Whether to enable recording of trace information.
	 */
	protected JavaCodeEntityMapperWriter(String packageName, Entity entity, boolean enableTrace) {
		super(entity.getLineInfo().getPath(), true, true, packageName,
			toPascalName(entity.getName() + "_mapper"), null, new Type[] { MAPPER }, enableTrace);

		// The check runs only after the super call, which already dereferences entity.
		if (packageName == null) {
			throw new NullPointerException("packageName");
		}

		// Kept because execute builds the entity's internal class name from this package.
		this.packageName = packageName;

		this.entity = entity;
	}

	private Entity getEntity() {
		return this.entity;
	}

	/**
	 * Java field information.
	 */
	static class JavaField {

		final String columnName;

		final String camelName;

		final FieldType fieldType;

		final Type type;

		final String defaultValue;

		/**
		 * columnName names the static default field, so a field "user_id" gets DEFAULT_USER_ID.
		 * camelName names execute's local variable for the value.
		 */
		public JavaField(Field field, Type type) {
			this.columnName = field.getName().toUpperCase();
			this.camelName = toCamelName(field.getName());
			this.fieldType = field.getType();
			this.type = type;
			this.defaultValue = field.getDefaultValue();
		}
	}

	@Override
	protected void onWriteMethods() {
		// Built once and shared by the three method writers below, so its order decides both the
		// column indices read and the constructor argument order.
		Collection<JavaField> fields = getEntity().getFields().stream()
			.map(field -> new JavaField(field, JavaCodeType.getType(field.getType())))
			.collect(Collectors.toList());

		for (JavaField f : fields) {
			// One static field per entity field, handed the field's default value from the entity
			// definition.
			writeStaticField("DEFAULT_" + f.columnName, f.type, f.defaultValue);
		}

		/*
		 * Static initializer.
		 */

		writeMethod(false, false, "<clinit>", null, null, new Type[0],
			new MethodWriter() {

				@Override
				public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
					/*
					 * Stores default values to static fields.
					 */

					int maxStack = 1;

					// Only types outside this list get code here: the default is loaded as a
					// constant and stored into the DEFAULT_ field.
					for (JavaField f : fields) {
						// String and primitive types are skipped

						if (JavaCodeType.STRING.equals(f.type) ||
							Type.LONG_TYPE.equals(f.type) ||
							Type.INT_TYPE.equals(f.type) ||
							Type.BOOLEAN_TYPE.equals(f.type) ||
							Type.DOUBLE_TYPE.equals(f.type) ||
							Type.FLOAT_TYPE.equals(f.type) ||
							Type.BYTE_TYPE.equals(f.type) ||
							Type.SHORT_TYPE.equals(f.type) ||
							Type.CHAR_TYPE.equals(f.type)) {
							continue;
						}

						// writeLoadConst reports how many stack slots the load used, and the
						// largest of these sizes the method's stack.
						int stackSize = writeLoadConst(mv, f.type, f.defaultValue);

						if (stackSize > maxStack) {
							maxStack = stackSize;
						}

						// store to static field

						mv.visitFieldInsn(Opcodes.PUTSTATIC,
							getInternalName(), "DEFAULT_" + f.columnName, f.type.getDescriptor());
					}

					mv.visitInsn(Opcodes.RETURN);

					setStackSize(maxStack + 1);
				}
			});

		/*
		 * Default mapper constructor.
		 */

		writeMethod(true, false, "<init>", null, null, new Type[0],
			new MethodWriter() {

				@Override
				public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
					/*
					 * Default constructor.
					 */

					mv.visitVarInsn(Opcodes.ALOAD, 0);
					mv.visitMethodInsn(Opcodes.INVOKESPECIAL, JavaCodeType.OBJECT.getInternalName(), "<init>", "()V", false);
					mv.visitInsn(Opcodes.RETURN);
				}
			});

		/*
		 * Required mapper method to create new entity.
		 */

		String entityInternalName = getClassInternalName(this.packageName, toPascalName(this.entity.getName()));

		writeMethod(true, true, "execute", JavaCodeType.OBJECT,
			new VarDeclaration[] { new VarDeclaration(DB_ROW, "row") }, new Type[0],
			new MethodWriter() {

				@Override
				public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
					// start is visited just before NEW, so ASM can use this label to denote the
					// not-yet-constructed entity in stack map frames.
					Label start = new Label();

					mv.visitLabel(start);
					// NEW then DUP leaves two references: INVOKESPECIAL <init> consumes one, and
					// ARETURN returns the other.
					mv.visitTypeInsn(Opcodes.NEW, entityInternalName);
					mv.visitInsn(Opcodes.DUP);

					// First pass: the field at zero-based position i is read from row column i, so
					// the third field calls its getter with 2.
					for (IndexedElement<JavaField> indexed : MiscUtils.enumerate(fields)) {
						/*
						 * Writes local variables.
						 */

						int i = indexed.index;
						JavaField f = indexed.value;

						// assign new variable

						int varIndex = vctx.pushVar(f.camelName, f.type);

						// set value as new variable

						// row
						mv.visitVarInsn(Opcodes.ALOAD, 1);

						// index
						writeLoadConst(mv, i);

						// row.getLong/getString/.../getDecimal(index)
						mv.visitMethodInsn(Opcodes.INVOKEINTERFACE,
							DB_ROW.getInternalName(),
							getDbRowGetterName(f.fieldType),
							getDbRowGetterDesc(f.fieldType), true);

						// store to new variable
						mv.visitVarInsn(Opcodes.ASTORE, varIndex);
					}

					/*
					 * Constructor arguments.
					 */

					List<Object> stackTypeList = new ArrayList<>();
					// Two entries for the two uninitialized entity references from NEW and DUP,
					// each described by the label of the NEW instruction.
					stackTypeList.add(start);
					stackTypeList.add(start);

					// Second pass: each field leaves exactly one value on the stack, building the
					// constructor arguments in field order.
					for (JavaField f : fields) {
						int varIndex = vctx.getVarIndex(f.camelName);

						/*
						 * Test whether variable value is null.
						 */

						Label useDefault = new Label();
						Label afterDefault = new Label();

						// variable
						mv.visitVarInsn(Opcodes.ALOAD, varIndex);
						// null: use default
						mv.visitJumpInsn(Opcodes.IFNULL, useDefault);

						// not null: use variable
						mv.visitVarInsn(Opcodes.ALOAD, varIndex);
						mv.visitJumpInsn(Opcodes.GOTO, afterDefault);

						mv.visitLabel(useDefault);
						// At useDefault, the stack holds the two entity references plus the
						// arguments already pushed, so this frame uses the list before the current
						// field is added.
						writeFullFrame(mv, vctx, stackTypeList.toArray(new Object[0]));

						mv.visitFieldInsn(Opcodes.GETSTATIC,
							getInternalName(), "DEFAULT_" + f.columnName, f.type.getDescriptor());

						mv.visitLabel(afterDefault);
						// Both branches meet at afterDefault with one more value of the field's
						// type, so the list grows before the merge frame is written.
						stackTypeList.add(f.type);
						writeFullFrame(mv, vctx, stackTypeList.toArray(new Object[0]));
					}

					// The descriptor's parameter types follow the field order, matching the order
					// of the pushed arguments.
					Type[] types = fields.stream()
						.map(field -> field.type)
						.toArray(Type[]::new);

					// constructor
					mv.visitMethodInsn(Opcodes.INVOKESPECIAL,
						entityInternalName, "<init>", Type.getMethodDescriptor(Type.VOID_TYPE, types), false);

					mv.visitInsn(Opcodes.ARETURN);

					setStackSize(fields.size() + 3);
				}
			});
	}

	/**
	 * INTEGER reads through getLong, and MONEY and DECIMAL share getDecimal.
	 */
	private static String getDbRowGetterName(FieldType ftype) {
		Validators.notNull(ftype, "ftype");

		return switch (ftype) {
			case STRING -> "getString";
			case INTEGER -> "getLong";

			case MONEY, DECIMAL -> "getDecimal";
			case DOUBLE -> "getDouble";
			case DATETIME -> "getDateTime";
			case BOOLEAN -> "getBoolean";
			case BINARY -> "getBinary";

			default -> {
				// The empty name only gives the switch expression a value if invalidate returns.
				Validators.invalidate(ftype, "ftype");
				yield "";
			}
		};
	}

	private static String getDbRowGetterDesc(FieldType ftype) {
		// The getter takes one int column index and returns the Java type mapped for the field
		// type.
		return Type.getMethodDescriptor(JavaCodeType.getType(ftype), Type.INT_TYPE);
	}
}
