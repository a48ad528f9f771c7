/*
 * Generates, through ASM, the entity class for an Entity: one field per entity field, plus a
 * constructor that takes every field in the entity's field order and a getter for each. equals,
 * hashCode and toString look only at fields marked as keys. When no key field exists, equals falls
 * back to identity, and hashCode and toString to Object's versions. Field names, constructor
 * parameter names and local variable names all come from toCamelName, so the constructor body can
 * look up each parameter in the local variable context by the same name as its field.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.util.Collection;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.xx.armory.db.tools.autodb.Entity;
import org.xx.armory.db.tools.autodb.Field;

/**
 * Writes an entity class containing entity fields.
 */
final class JavaCodeEntityWriter
	extends JavaCodeClassWriter {

	private final Entity entity;

	/**
	 * Creates an instance.
	 *
	 * @param packageName The package name.
	 * @param entity      The entity.
	 * @param enableTrace Whether to enable recording of trace information.
	 */
	protected JavaCodeEntityWriter(String packageName, Entity entity, boolean enableTrace) {
		// The class name is the Pascal form of the entity name, and no interfaces are declared.
		super(entity.getLineInfo().getPath(), true, true,
			packageName, toPascalName(entity.getName()), null, null, enableTrace);

		this.entity = entity;
	}

	private Entity getEntity() {
		return this.entity;
	}

	@Override
	protected void onWriteFields() {
		/*
		 * Declares fields.
		 */

		for (Field field : getEntity().getFields()) {
			writeField(toCamelName(field.getName()),
				JavaCodeType.getType(field.getType()));
		}
	}

	@Override
	protected void onWriteMethods() {
		Collection<Field> fields = getEntity().getFields();

		/*
		 * Defines constructor.
		 */

		VarDeclaration[] vars = fields.stream()
			.map(field -> new VarDeclaration(
				JavaCodeType.getType(field.getType()), toCamelName(field.getName())))
			.toArray(VarDeclaration[]::new);

		// Parameters follow getFields order. The mapper writer calls this constructor with
		// arguments in that same order.
		writeMethod(true, false, "<init>", null, vars, new Type[0],
			new MethodWriter() {

				@Override
				public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
					/*
					 * Default constructor.
					 */

					mv.visitVarInsn(Opcodes.ALOAD, 0);
					// Object's constructor must run before any PUTFIELD on this.
					mv.visitMethodInsn(Opcodes.INVOKESPECIAL, JavaCodeType.OBJECT.getInternalName(), "<init>", "()V", false);

					/*
					 * Assigns fields.
					 */

					for (Field field : fields) {
						String varName = toCamelName(field.getName());
						// Each parameter is found by name in the context, which gives its slot and
						// type, and is stored into the field of the same name.
						Type varType = vctx.getVarType(varName);

						// this
						mv.visitVarInsn(Opcodes.ALOAD, 0);
						// varXxx
						mv.visitVarInsn(Opcodes.ALOAD, vctx.getVarIndex(varName));
						// this.varXxx = varXxx
						mv.visitFieldInsn(Opcodes.PUTFIELD, getInternalName(), varName, varType.getDescriptor());
					}

					mv.visitInsn(Opcodes.RETURN);
				}
			});

		/*
		 * Create getters for fields.
		 */

		for (Field field : fields) {
			String fname = toCamelName(field.getName());
			Type ftype = JavaCodeType.getType(field.getType());

			// The getter name comes from the camel field name and its Java type. The return opcode
			// is picked from the type by getReturnOpcodes.
			String methodName = getMethodName(fname, ftype);

			writeMethod(true, true, methodName, ftype, null, new Type[0],
				new MethodWriter() {

					@Override
					public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
						mv.visitVarInsn(Opcodes.ALOAD, 0); // this
						// this.fname
						mv.visitFieldInsn(Opcodes.GETFIELD, getInternalName(), fname, ftype.getDescriptor());
						mv.visitInsn(getReturnOpcodes(ftype));
					}
				});
		}

		/*
		 * Defines equals().
		 */

		writeMethod(true, false, "equals", Type.BOOLEAN_TYPE,
			new VarDeclaration[] { new VarDeclaration(JavaCodeType.OBJECT, "obj") }, new Type[0],
			new MethodWriter() {

				@Override
				public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
					// Without key fields, two instances are equal only when they are the same
					// reference.
					if (!keyExists(fields)) {
						// this
						mv.visitVarInsn(Opcodes.ALOAD, 0);
						// obj
						mv.visitVarInsn(Opcodes.ALOAD, 1);
						// this == obj
						Label same = new Label();
						// ifTrue goto same
						mv.visitJumpInsn(Opcodes.IF_ACMPEQ, same);

						mv.visitInsn(Opcodes.ICONST_0);
						mv.visitInsn(Opcodes.IRETURN);

						mv.visitLabel(same);
						// F_SAME: the jump target has the method's starting locals and an empty
						// stack.
						mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);

						mv.visitInsn(Opcodes.ICONST_1);
						mv.visitInsn(Opcodes.IRETURN);

						return;
					}

					/*
					 * Other object.
					 */

					int otherIndex = vctx.pushVar("other", Type.getType("L" + getInternalName() + ";"));

					/*
					 * Defines test instructions.
					 */

					// this
					mv.visitVarInsn(Opcodes.ALOAD, 0);
					// obj
					mv.visitVarInsn(Opcodes.ALOAD, 1);
					// this != obj
					Label notSameObject = new Label();
					// ifTrue goto notSameObject
					mv.visitJumpInsn(Opcodes.IF_ACMPNE, notSameObject);

					// The same reference is always equal, before any key is examined.
					mv.visitInsn(Opcodes.ICONST_1);
					mv.visitInsn(Opcodes.IRETURN);

					mv.visitLabel(notSameObject);
					mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);

					// obj
					mv.visitVarInsn(Opcodes.ALOAD, 1);
					// obj != null
					Label objectNotNull = new Label();
					// ifTrue goto objectNotNull
					mv.visitJumpInsn(Opcodes.IFNONNULL, objectNotNull);

					// A null argument is never equal.
					mv.visitInsn(Opcodes.ICONST_0);
					mv.visitInsn(Opcodes.IRETURN);

					mv.visitLabel(objectNotNull);
					mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);

					// this.getClass()
					mv.visitVarInsn(Opcodes.ALOAD, 0);
					// The classes are compared by identity, so an instance of a different class,
					// including a subclass, is never equal.
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.OBJECT.getInternalName(),
						"getClass", "()Ljava/lang/Class;", false);
					// obj.getClass()
					mv.visitVarInsn(Opcodes.ALOAD, 1);
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.OBJECT.getInternalName(),
						"getClass", "()Ljava/lang/Class;", false);
					// this.getClass() == obj.getClass()
					Label sameClass = new Label();
					// ifTrue goto sameClass
					mv.visitJumpInsn(Opcodes.IF_ACMPEQ, sameClass);

					mv.visitInsn(Opcodes.ICONST_0);
					mv.visitInsn(Opcodes.IRETURN);

					mv.visitLabel(sameClass);
					mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);

					// other = (CLASS) obj
					mv.visitVarInsn(Opcodes.ALOAD, 1);
					// From here on, the cast object is read from the other local. The loads below
					// use slot 2 for it, after this at 0 and obj at 1.
					mv.visitTypeInsn(Opcodes.CHECKCAST, getInternalName());
					mv.visitVarInsn(Opcodes.ASTORE, otherIndex);

					/*
					 * Key information.
					 */

					boolean first = true;

					// Per key field: both null passes this key, only this's key null fails, and
					// otherwise the result of this key's equals() decides.
					for (Field field : fields) {
						if (!field.isKey()) {
							continue;
						}

						String fname = toCamelName(field.getName());
						Type ftype = JavaCodeType.getType(field.getType());

						// this.fname
						mv.visitVarInsn(Opcodes.ALOAD, 0);
						mv.visitFieldInsn(Opcodes.GETFIELD, getInternalName(), fname, ftype.getDescriptor());

						// branch to equals()
						Label thisKeyNotNull = new Label();

						// ifNonNull
						mv.visitJumpInsn(Opcodes.IFNONNULL, thisKeyNotNull);

						// other.fname == null ?

						mv.visitVarInsn(Opcodes.ALOAD, 2); // other
						mv.visitFieldInsn(Opcodes.GETFIELD, getInternalName(), fname, ftype.getDescriptor());

						Label keysEqual = new Label();
						// both keys null: key check done
						mv.visitJumpInsn(Opcodes.IFNULL, keysEqual);

						// false
						mv.visitInsn(Opcodes.ICONST_0);
						mv.visitInsn(Opcodes.IRETURN);

						mv.visitLabel(thisKeyNotNull);

						// the first frame appends the local variable "other"
						if (!first) {
							mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
						} else {
							// The first frame after other was stored must declare that extra local
							// with F_APPEND. Later frames have the same locals and use F_SAME.
							mv.visitFrame(Opcodes.F_APPEND, 1, new Object[] { getInternalName() }, 0, null);
						}

						// this.fname
						mv.visitVarInsn(Opcodes.ALOAD, 0);
						mv.visitFieldInsn(Opcodes.GETFIELD, getInternalName(), fname, ftype.getDescriptor());

						// other.fname
						mv.visitVarInsn(Opcodes.ALOAD, 2);
						mv.visitFieldInsn(Opcodes.GETFIELD, getInternalName(), fname, ftype.getDescriptor());

						// this.fname.equals(other.fname)
						mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
							ftype.getInternalName(), "equals", "(Ljava/lang/Object;)Z", false);

						// ifTrue goto keysEqual
						mv.visitJumpInsn(Opcodes.IFNE, keysEqual);

						// false
						mv.visitInsn(Opcodes.ICONST_0);
						mv.visitInsn(Opcodes.IRETURN);

						// Reached both when both keys are null and when equals() returned true.
						mv.visitLabel(keysEqual);

						mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);

						first = false;
					}

					/*
					 * Defines return value.
					 */

					// return true
					mv.visitInsn(Opcodes.ICONST_1);
					// Every key field matched.
					mv.visitInsn(Opcodes.IRETURN);
				}
			});

		/*
		 * Defines hashCode().
		 */

		writeMethod(true, false, "hashCode", Type.INT_TYPE, null, new Type[0],
			new MethodWriter() {

				@Override
				public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
					// Without keys, the result is Object's identity-based hash.
					if (!keyExists(fields)) {
						// this
						mv.visitVarInsn(Opcodes.ALOAD, 0);
						// super.hashCode()
						mv.visitMethodInsn(Opcodes.INVOKESPECIAL,
							Type.getInternalName(Object.class), "hashCode", "()I", false);

						mv.visitInsn(Opcodes.IRETURN);

						return;
					}

					// The first key's hash is pushed as is, and each later key multiplies the
					// running value by 31 before adding. With key hashes 3 and 5, the result is
					// 3*31+5 = 98. A null key contributes 0.
					boolean first = true;

					for (Field field : fields) {
						if (!field.isKey()) {
							continue;
						}

						String fname = toCamelName(field.getName());
						Type ftype = JavaCodeType.getType(field.getType());

						/*
						 * h = h * 31 + (key != null ? key.hashCode() : 0);
						 */

						Label keyNotNull = new Label();
						Label hashDone = new Label();

						if (!first) {
							// h * 31
							writeLoadConst(mv, 31);
							mv.visitInsn(Opcodes.IMUL);
						}

						// key != null
						mv.visitVarInsn(Opcodes.ALOAD, 0); // this
						mv.visitFieldInsn(Opcodes.GETFIELD, getInternalName(), fname, ftype.getDescriptor());
						mv.visitJumpInsn(Opcodes.IFNONNULL, keyNotNull);

						mv.visitInsn(Opcodes.ICONST_0);

						mv.visitJumpInsn(Opcodes.GOTO, hashDone);

						mv.visitLabel(keyNotNull);

						// h on stack
						if (!first) {
							// Past the first key, the running hash times 31 is still on the stack
							// at keyNotNull. For the first key, the stack is empty.
							mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] { Opcodes.INTEGER });
						} else {
							// operand stack is empty
							mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
						}

						// key.hashCode()
						mv.visitVarInsn(Opcodes.ALOAD, 0); // this
						mv.visitFieldInsn(Opcodes.GETFIELD, getInternalName(), fname, ftype.getDescriptor());
						mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ftype.getInternalName(), "hashCode", "()I", false);

						mv.visitLabel(hashDone);

						if (!first) {
							// At hashDone, a later key leaves two ints (running hash times 31 and
							// the key's hash) with only this as a local. IADD then folds them into
							// one.
							mv.visitFrame(Opcodes.F_FULL, 1, new Object[] { getInternalName() },
								2, new Object[] { Opcodes.INTEGER, Opcodes.INTEGER });

							// IADD
							mv.visitInsn(Opcodes.IADD);
						} else {
							mv.visitFrame(Opcodes.F_SAME1, 0, null,
								1, new Object[] { Opcodes.INTEGER });
						}

						first = false;
					}

					// The single int left on the stack is the combined hash.
					mv.visitInsn(Opcodes.IRETURN);

					setStackSize(2);
				}
			});

		/*
		 * Defines toString().
		 */

		writeMethod(true, false, "toString", JavaCodeType.STRING, null, new Type[0],
			new MethodWriter() {

				@Override
				public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
					// Without keys, Object's toString is returned.
					if (!keyExists(fields)) {
						// this
						mv.visitVarInsn(Opcodes.ALOAD, 0);
						// super.toString()
						mv.visitMethodInsn(Opcodes.INVOKESPECIAL,
							Type.getInternalName(Object.class), "toString", "()Ljava/lang/String;", false);

						mv.visitInsn(Opcodes.ARETURN);

						return;
					}

					/*
					 * StringBuilder is on stack.
					 */

					// new StringBuilder
					mv.visitTypeInsn(Opcodes.NEW, JavaCodeType.STRING_BUILDER.getInternalName());
					// DUP
					mv.visitInsn(Opcodes.DUP);
					// invokespecial StringBuilder.<init>():V
					mv.visitMethodInsn(Opcodes.INVOKESPECIAL, JavaCodeType.STRING_BUILDER.getInternalName(), "<init>", "()V", false);

					/*
					 * Appends class name.
					 */

					// StringBuilder.append("CLASS_NAME [")
					mv.visitLdcInsn(toPascalName(getEntity().getName()) + " [");
					// The StringBuilder stays on the stack through every append, since each append
					// returns the builder.
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(),
						"append", JavaCodeType.STRING_BUILDER_APPEND_DESC, false);

					/*
					 * Append fields.
					 */

					boolean first = true;

					for (Field field : fields) {
						if (!field.isKey()) {
							continue;
						}

						String fname = toCamelName(field.getName());
						Type ftype = JavaCodeType.getType(field.getType());

						/*
						 * Appends "fieldName=" or ",fieldName=".
						 */

						// StringBuilder.append("fieldName=")
						mv.visitLdcInsn(first ? fname + "=" : "," + fname + "=");
						// Only the first key omits the comma. For keys a and b, the text is
						// "<class name> [a=<value>,b=<value>]".
						mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(),
							"append", JavaCodeType.STRING_BUILDER_APPEND_DESC, false);

						/*
						 * Appends this.fieldName.
						 */

						// StringBuilder.append(Object)
						mv.visitVarInsn(Opcodes.ALOAD, 0); // this
						mv.visitFieldInsn(Opcodes.GETFIELD, getInternalName(), fname, ftype.getDescriptor());
						// Key values go through append(Object), whatever their field type.
						mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(),
							"append", JavaCodeType.STRING_BUILDER_APPEND_OBJECT_DESC, false);

						first = false;
					}

					mv.visitLdcInsn("]");
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(),
						"append", JavaCodeType.STRING_BUILDER_APPEND_DESC, false);

					// StringBuilder.toString()
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(),
						"toString", "()Ljava/lang/String;", false);

					mv.visitInsn(Opcodes.ARETURN);

					setStackSize(3);
				}
			});
	}

	private static String getMethodName(String fname, Type ftype) {
		// Upper-cases the first character, so "name" gives "getName" and "x" gives "getX".
		fname = fname.length() > 1 ?
			fname.substring(0, 1).toUpperCase() + fname.substring(1) : fname.toUpperCase();

		// Both the boolean wrapper and the primitive get an "is" prefix.
		if (JavaCodeType.BOOLEAN.equals(ftype) || Type.BOOLEAN_TYPE.equals(ftype)) {
			return "is" + fname;
		} else {
			return "get" + fname;
		}
	}

	private static boolean keyExists(Collection<Field> fields) {
		// True only when the collection is non-null, non-empty and has at least one key field.
		return (fields != null && fields.size() != 0 && fields.stream().anyMatch(field -> field.isKey()));
	}
}
