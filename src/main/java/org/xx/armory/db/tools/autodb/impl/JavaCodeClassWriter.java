package org.xx.armory.db.tools.autodb.impl;

import java.io.PrintWriter;
import java.util.Date;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.util.TraceClassVisitor;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.Validators;

import static org.objectweb.asm.Opcodes.*;
import static org.objectweb.asm.Type.getMethodDescriptor;

/**
 * The java code class writer, it's used for auto-create data access object class by protocol.
 */
abstract class JavaCodeClassWriter {
  /**
   * The byte code version.
   *
   * @see Opcodes#V1_7
   */
  private static final int BYTE_CODE_VERSION = Opcodes.V1_7;
  /**
   * The java code source name.
   */
  private final String source;
  /**
   * The java class internal name, like 'org/xx/armory/db/impl/autodb1'.
   */
  private final String internalName;
  /**
   * The java class modifier, like public and final.
   */
  private final int modifier;
  /**
   * The super class's internal name, like 'java/lang/Object'.
   */
  private final String superInternalName;
  /**
   * The interfaces internal names.
   */
  private final String[] interfaceInternalNames;
  /**
   * The asm class writer.
   */
  private final ClassWriter cw;
  /**
   * The class visitor.
   */
  private final ClassVisitor cv;

  /**
   * The variable declaration class.
   *
   * @see Type
   * @see VarDeclaration
   */
  protected static final class VarDeclaration {
    private final Type type;
    private final String name;
    private final Object value;

    /**
     * Instantiates a new variable declaration.
     *
     * @param type the type, not null
     * @param name the name, could be 'this'
     */
    public VarDeclaration(Type type, String name) {
      this(type, name, null);
    }

    /**
     * Instantiates a new variable declaration.
     *
     * @param type the type, not null
     * @param name the name, could be 'this'
     */
    public VarDeclaration(Type type, String name, Object value) {
      // The type is required, and the name must pass checkString before it is stored.
      Validators.notNull(type, "type");
      this.type = type;
      this.name = Validators.checkString(name, "name");
      this.value = value;
    }

    /**
     * Get the type value.
     *
     * @return the type value, not null
     */
    public final Type getType() {
      return type;
    }

    /**
     * Get the name value, could be 'this'.
     *
     * @return the name value, not blank
     */
    public final String getName() {
      return name;
    }

    /**
     * The value value, could be null.
     *
     * @return the object
     */
    public final Object getValue() {
      return value;
    }
  }

  /**
   * The method code writer abstract class. It's used for write method code in "visitCode" event.
   *
   * @see MethodVisitor#visitCode()
   */
  protected static abstract class MethodWriter {
    /**
     * Zero means the max stack falls back to the local variable count when the method is finished.
     */
    private int stackSize = 0;

    /**
     * write method code.
     *
     * @param mv   the method visitor, not null
     * @param vctx the JavaCodeLocalVarsContext, includes all local vars(and this), not null
     */
    public abstract void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx);

    /**
     * Get stack size value.
     *
     * @return the stack size value
     */
    public final int getStackSize() {
      return stackSize;
    }

    /**
     * Set stack size value, default is zero, it's used as the max stack size, zero means the local vars number.
     *
     * @param stackSize the new stack size value, not less than zero
     */
    protected final void setStackSize(int stackSize) {
      this.stackSize = stackSize;
    }
  }

  /**
   * Instantiates a new java code class writer.
   *
   * @param source      the source information, such as class full name
   * @param isPublic    is public class modifier
   * @param isFinal     is final class modifier
   * @param packageName the package name, such as 'org.xx'
   * @param className   the new class simple name, not blank
   * @param superType   the super class type, null means Object
   * @param interfaces  the interfaces types
   * @param enableTrace enable trace for cw(print code to console).
   */
  protected JavaCodeClassWriter(String source, boolean isPublic, boolean isFinal, String packageName, String className,
                                Type superType, Type[] interfaces, boolean enableTrace) {
    this.source = source;
    // The class access flags are combined from the two booleans and the super type, and are
    // written once in render.
    this.modifier = (isPublic ? ACC_PUBLIC : 0) | (isFinal ? ACC_FINAL : 0) | (superType != null && !Object.class
        .equals(superType) ? ACC_SUPER : 0);
    this.internalName = getClassInternalName(packageName, className);
    this.superInternalName = superType == null ? Type.getInternalName(Object.class) : superType.getInternalName();
    // toArray on the stream keeps encounter order even when run in parallel, so interface order is
    // the same as in the input array.
    this.interfaceInternalNames = Converter.toList(interfaces).parallelStream().map(it -> it.getInternalName())
        .toArray(String[]::new);
    // Flag 0 means ASM computes neither max sizes nor stack map frames, so method writers must
    // emit frames through writeFullFrame and report their stack depth.
    this.cw = new ClassWriter(0);
    // The trace visitor forwards every event to cw, so render still reads the final bytes from cw
    // whether or not tracing is on.
    this.cv = enableTrace ? new TraceClassVisitor(cw, new PrintWriter(System.out)) : cw;
  }

  /**
   * Render the java code and return the byte code.
   *
   * @return the byte code info, could be save to ".class".
   */
  public final byte[] render() {
    // The class header must be visited before any field or method, and visitEnd must come last,
    // before the bytes are taken.
    this.getClassVisitor().visit(BYTE_CODE_VERSION, this.modifier, this.getInternalName(), null, this
        .getSuperInternalName(), this.getInterfaceInternalNames());
    this.onWriteFields();
    this.onWriteMethods();
    this.getClassVisitor().visitEnd();
    return cw.toByteArray();
  }

  /**
   * Get the java class internal name.
   *
   * @return the class internal name
   */
  public final String getInternalName() {
    return this.internalName;
  }

  /**
   * Get source.
   *
   * @return the source name
   */
  protected final String getSource() {
    return source;
  }

  /**
   * Get the super class's internal name.
   *
   * @return non null
   */
  protected String getSuperInternalName() {
    return this.superInternalName;
  }

  /**
   * Get the interfaces.
   *
   * @return the interfaces
   */
  protected String[] getInterfaceInternalNames() {
    return this.interfaceInternalNames;
  }

  /**
   * Get the class visitor.
   *
   * @return the class visitor
   */
  protected final ClassVisitor getClassVisitor() {
    return this.cv;
  }

  /**
   * Write private final field to visitor.
   *
   * @param name the field name
   * @param type the field type
   */
  protected final void writeField(String name, Type type) {
    this.getClassVisitor().visitField(ACC_PRIVATE | ACC_FINAL, name, type.getDescriptor(), null, null).visitEnd();
  }

  /**
   * Write private static final field to visitor.
   *
   * @param name         the field name
   * @param type         the field type
   * @param defaultValue the default value, only used for string and primitive types
   */
  protected final void writeStaticField(String name, Type type, Object defaultValue) {
    Object v = null;
    // Only String and primitive fields may carry a constant value in the class file. Any other
    // type gets null here, and its value has to be assigned in code.
    if (JavaCodeType.STRING.equals(type) //
        || Type.LONG_TYPE.equals(type) //
        || Type.INT_TYPE.equals(type) //
        || Type.BOOLEAN_TYPE.equals(type) //
        || Type.DOUBLE_TYPE.equals(type) //
        || Type.FLOAT_TYPE.equals(type) //
        || Type.BYTE_TYPE.equals(type) //
        || Type.SHORT_TYPE.equals(type) //
        || Type.CHAR_TYPE.equals(type) //
    ) {
      v = defaultValue;
    }
    this.getClassVisitor().visitField(ACC_PRIVATE | ACC_FINAL | ACC_STATIC, name, type.getDescriptor(), null, v)
        .visitEnd();
  }

  /**
   * Write method to visitor.
   *
   * @param isPublic       is public method or not
   * @param isFinal        is final method or not
   * @param methodName     the method name
   * @param returnType     the return type, null means return Void
   * @param args           the argument list, could be null
   * @param exceptionTypes the exception types, size maybe zero
   * @param mw             the method code writer, not null
   */
  protected final void writeMethod(boolean isPublic, boolean isFinal, String methodName, Type returnType,
                                   VarDeclaration[] args, Type[] exceptionTypes, MethodWriter mw) {
    this.writeMethod(isPublic, isFinal, methodName, "", returnType, args, exceptionTypes, mw);
  }

  /**
   * Write method to visitor.
   *
   * @param isPublic       is public method or not
   * @param methodName     the method name
   * @param signature      the method signature
   * @param returnType     the return type, null means return Void
   * @param args           the argument list, could be null
   * @param exceptionTypes the exception types, size maybe zero
   * @param mw             the method code writer, not null
   */
  protected final void writeMethod(boolean isPublic, boolean isFinal, String methodName, String signature,
                                   Type returnType, VarDeclaration[] args, Type[] exceptionTypes, MethodWriter mw) {
    if (mw == null) {
      throw new NullPointerException("mw");
    }
    // A static initializer has no receiver, so its context starts empty; any other method gets a
    // context built from this class's internal name.
    JavaCodeLocalVarsContext vctx = "<clinit>".equals(methodName) ? new JavaCodeLocalVarsContext() : new
        JavaCodeLocalVarsContext(this.getInternalName());
    if (args != null) {
      for (VarDeclaration arg : args) {
        // Arguments are pushed in declaration order, so their local slots follow the order of
        // args.
        vctx.pushVar(arg.getName(), arg.getType());
      }
    }
    // A static initializer always gets only ACC_STATIC, whatever isPublic and isFinal say.
    int modifier = "<clinit>".equals(methodName) ? ACC_STATIC : ((isPublic ? ACC_PUBLIC : 0) | (isFinal ? ACC_FINAL : 0));
    // The parameter types come from the context, so the descriptor matches the args order. An
    // empty signature is written as null. exceptionTypes must not be null, because its length is
    // read, and an empty array is written as null.
    MethodVisitor mv = this.getClassVisitor().visitMethod(modifier, methodName, Type.getMethodDescriptor(returnType ==
        null ? Type.VOID_TYPE : returnType, vctx.getAllTypes(false)), signature.isEmpty() ? null : signature,
        exceptionTypes.length == 0 ? null : Converter.toList(exceptionTypes).parallelStream().map(it -> it
            .getInternalName()).toArray(String[]::new));

    mv.visitCode();
    // The begin and end labels bracket the whole body, so every local variable entry is scoped to
    // the full method.
    Label beginLabel = new Label();
    Label endLabel = new Label();
    mv.visitLabel(beginLabel);
    mw.write(mv, vctx);
    mv.visitLabel(endLabel);
    // Locals are written after the body so the end label is already placed, and the stack size set
    // inside write is used.
    writeLocalVariables(vctx, mv, beginLabel, endLabel, mw.getStackSize());
    mv.visitEnd();
  }

  /**
   * on write fields.
   */
  protected void onWriteFields() {
  }

  /**
   * on write methods.
   */
  protected void onWriteMethods() {
  }

  /**
   * Write local variables to mv.
   *
   * @param vctx       the vars context, not null
   * @param mv         the method visitor, not null
   * @param beginLabel the begin label of method body, not null
   * @param endLabel   the end label of method body, not null
   * @param stackSize  the stack size value, zero is auto
   */
  private static void writeLocalVariables(JavaCodeLocalVarsContext vctx, MethodVisitor mv, Label beginLabel, Label
      endLabel, int stackSize) {
    String[] varNames = vctx.getAllNames(true);
    for (String varName : varNames) {
      mv.visitLocalVariable(varName, vctx.getVarType(varName).getDescriptor(), null, beginLabel, endLabel, vctx
          .getVarIndex(varName));
    }
    // With a stack size of zero, max stack falls back to the number of locals; max locals is
    // the number of slots, two for a long or double. For example, this plus two reference
    // arguments gives 3 and 3, so a body that needs a deeper operand stack must call setStackSize.
    mv.visitMaxs(stackSize == 0 ? varNames.length : stackSize, Converter.toList(vctx.getAllTypes(true)).stream()
        .mapToInt(Type::getSize).sum());
  }

  /**
   * Parse class internal name by package name and class name.
   *
   * @param packageName the package name, such as 'org.xx'
   * @param className   the class simple name, such as 'TokenElement'
   * @return the class internal name, such as 'org/xx/TokenElement'
   */
  protected static String getClassInternalName(String packageName, String className) {
    // An empty or null class name gives an empty string, and an empty package gives the bare class
    // name.
    if (className == null || className.length() == 0) {
      return "";
    }
    if (packageName == null || packageName.length() == 0) {
      return className;
    }
    return packageName.replace('.', '/') + '/' + className;
  }

  /**
   * To pascal(like "UpperCamelName") name, such as "TokenName", "_" will be dropped and "." becomes "/".
   *
   * @param name the name
   * @return the pascal name
   */
  protected static String toPascalName(String name) {
    // Letters and digits are kept, each run is capitalised after an underscore, and '.' becomes
    // '/'. For example, "user_name.token_id" gives "UserName/TokenId". Other characters are
    // dropped without starting a new word, so "a-b" gives "Ab".
    Validators.notBlank(name, "name");
    StringBuilder sb = new StringBuilder();
    boolean inWord = false;
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (ch == '_') {
        if (inWord) {
          inWord = false;
        }
        continue;
      }
      if (Character.isLetterOrDigit(ch)) {
        if (!inWord) {
          inWord = true;
          sb.append(Character.toUpperCase(ch));
        } else {
          sb.append(Character.toLowerCase(ch));
        }
        continue;
      }
      if (ch == '.') {
        sb.append('/');
        inWord = false;
        continue;
      }
    }
    // If the name holds no letter, digit or dot, the result is empty and the name is rejected.
    if (sb.length() == 0) {
      Validators.invalidate("name", name);
    }
    return sb.toString();
  }

  /**
   * To camel(like "lowerCamelName") name, such as "tokenName", "_" will be dropped and "." becomes "/".
   *
   * @param name the name
   * @return the camel name
   */
  protected static String toCamelName(String name) {
    // This works like toPascalName, but the first word of each dot segment is lowercased. For
    // example, "user_name.token_id" gives "userName/tokenId".
    Validators.notBlank(name, "name");
    StringBuilder sb = new StringBuilder();
    boolean atSegmentStart = true;
    boolean inWord = false;
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (ch == '_') {
        if (inWord) {
          inWord = false;
        }
        continue;
      }
      if (Character.isLetterOrDigit(ch)) {
        if (!inWord) {
          inWord = true;
          if (atSegmentStart) {
            atSegmentStart = false;
            sb.append(Character.toLowerCase(ch));
          } else {
            sb.append(Character.toUpperCase(ch));
          }
        } else {
          sb.append(Character.toLowerCase(ch));
        }
        continue;
      }
      if (ch == '.') {
        sb.append('/');
        inWord = false;
        // Each segment after '/' begins lowercase again.
        atSegmentStart = true;
        continue;
      }
    }
    if (sb.length() == 0) {
      Validators.invalidate(name, "name");
    }
    return sb.toString();
  }

  /**
   * Write create new array with initial size
   *
   * @param mv          the method visitor, not null
   * @param elementType the array element type
   * @param size        the array size, must be not less than zero
   */
  protected static void writeNewArray(MethodVisitor mv, Type elementType, int size) {
    writeLoadConst(mv, size);
    mv.visitTypeInsn(Opcodes.ANEWARRAY, elementType.getInternalName());
  }

  /**
   * Write load const integer value to mv, will auto write ICONST_M1 opcodes or SIPUSH opcodes etc.
   *
   * @param mv the method visitor, not null
   * @param i  the const integer value
   */
  protected static void writeLoadConst(MethodVisitor mv, int i) {
    // The shortest instruction is picked: -1 to 5 use ICONST, byte range uses BIPUSH and short
    // range uses SIPUSH, and anything else goes through LDC. For example, 100 gives BIPUSH, 1000
    // gives SIPUSH and 70000 gives LDC.
    if (i == 0) {
      mv.visitInsn(ICONST_0);
    } else if (i == 1) {
      mv.visitInsn(ICONST_1);
    } else if (i == 2) {
      mv.visitInsn(ICONST_2);
    } else if (i == 3) {
      mv.visitInsn(ICONST_3);
    } else if (i == 4) {
      mv.visitInsn(ICONST_4);
    } else if (i == 5) {
      mv.visitInsn(ICONST_5);
    } else if (i == -1) {
      mv.visitInsn(ICONST_M1);
    } else if (i <= Byte.MAX_VALUE && i >= Byte.MIN_VALUE) {
      mv.visitIntInsn(Opcodes.BIPUSH, i);
    } else if (i <= Short.MAX_VALUE && i >= Short.MIN_VALUE) {
      mv.visitIntInsn(Opcodes.SIPUSH, i);
    } else {
      mv.visitLdcInsn(i);
    }
  }

  /**
   * Write load const long value to mv, will auto write LCONST_1 opcodes or LDC insns etc.
   *
   * @param mv the method visitor, not null
   * @param l  the const long value
   */
  protected static void writeLoadConst(MethodVisitor mv, long l) {
    // Only 0 and 1 have dedicated long constants; every other value goes to the constant pool.
    if (l == 0) {
      mv.visitInsn(LCONST_0);
    } else if (l == 1) {
      mv.visitInsn(LCONST_1);
    } else {
      mv.visitLdcInsn(l);
    }
  }

  /**
   * Write load const float value to mv, will auto write FCONST_2 opcodes or LDC insns etc.
   *
   * @param mv the method visitor, not null
   * @param f  the const float value
   */
  protected static void writeLoadConst(MethodVisitor mv, float f) {
    // Floats have dedicated constants only for 0, 1 and 2.
    if (f == 0) {
      mv.visitInsn(FCONST_0);
    } else if (f == 1) {
      mv.visitInsn(FCONST_1);
    } else if (f == 2) {
      mv.visitInsn(FCONST_2);
    } else {
      mv.visitLdcInsn(f);
    }
  }

  /**
   * Write load const double value to mv, will auto write DCONST_1 opcodes or LDC insns etc.
   *
   * @param mv the method visitor, not null
   * @param d  the const double value
   */
  protected static void writeLoadConst(MethodVisitor mv, double d) {
    // Doubles have dedicated constants only for 0 and 1.
    if (d == 0) {
      mv.visitInsn(DCONST_0);
    } else if (d == 1) {
      mv.visitInsn(DCONST_1);
    } else {
      mv.visitLdcInsn(d);
    }
  }

  /**
   * Get the frame type of type, could be Opcodes.INTEGER etc.
   *
   * @param type the value type
   * @return the frame type
   * @see JavaCodeClassWriter#writeFullFrame(MethodVisitor, JavaCodeLocalVarsContext, Object...)
   */
  private static Object typeToOpCode(Object type) {
    // Boolean, byte, short and char share the int frame type because the JVM holds them as ints
    // in locals and on the stack.
    if (Type.INT_TYPE.equals(type) || Type.BOOLEAN_TYPE.equals(type) || Type.BYTE_TYPE.equals(type) || Type
        .SHORT_TYPE.equals(type) || Type.CHAR_TYPE.equals(type)) {
      return Opcodes.INTEGER;
    }
    if (Type.LONG_TYPE.equals(type)) {
      return Opcodes.LONG;
    }
    if (Type.FLOAT_TYPE.equals(type)) {
      return Opcodes.FLOAT;
    }
    if (Type.DOUBLE_TYPE.equals(type)) {
      return Opcodes.DOUBLE;
    }
    // A null entry stands for the receiver before its constructor has run.
    if (type == null) {
      return Opcodes.UNINITIALIZED_THIS;
    }
    if (type instanceof Type) {
      return ((Type) type).getInternalName();
    }
    // Values that are not a Type, such as labels or frame constants, are passed through unchanged.
    return type;
  }

  /**
   * Write full frame to mv, usually used before write GOTO and END_LABEL.
   *
   * @param mv         the method visitor, not null
   * @param vctx       the local vars context includes local var types, not null
   * @param stackTypes the stack types
   */
  protected void writeFullFrame(MethodVisitor mv, JavaCodeLocalVarsContext vctx, Object... stackTypes) {
    // The locals are taken from the context with the flag set to true, the same call
    // writeLocalVariables uses for names, so frame order follows slot order.
    Object[] locals = Converter.toList(vctx.getAllTypes(true)).stream().map(JavaCodeClassWriter::typeToOpCode).toArray
        (Object[]::new);
    Object[] stacks = Converter.toList(stackTypes).stream().map(JavaCodeClassWriter::typeToOpCode).toArray(Object[]
        ::new);
    mv.visitFrame(F_FULL, locals.length, locals, stackTypes.length, stacks);
  }

  /**
   * Write load const field to mv, will auto write ICONST_M1 opcodes or SIPUSH opcodes etc.
   *
   * @param mv   the method visitor, not null
   * @param type the const type
   * @param s    the field string value
   * @return the stack size
   * @see MethodVisitor#visitInsn(int)
   */
  protected static int writeLoadConst(MethodVisitor mv, Type type, String s) {
    // A null text always loads null, whatever the type.
    if (s == null) {
      mv.visitInsn(ACONST_NULL);
      return 1;
    }
    // String values are loaded exactly as given, without trimming or lowercasing.
    if (JavaCodeType.STRING.equals(type)) {
      mv.visitLdcInsn(s);
      return 1;
    }
    // Every other type is trimmed and lowercased before parsing, and blank text loads null. Parse
    // failures in the calls below propagate to the caller.
    s = s.trim().toLowerCase();
    if (s.length() == 0) {
      mv.visitInsn(ACONST_NULL);
      return 1;
    }
    // Boxed types push the primitive and then call valueOf, so the stack ends with one reference;
    // a long or double primitive takes two slots on the way.
    if (JavaCodeType.INTEGER.equals(type)) {
      writeLoadConst(mv, Integer.parseInt(s));
      mv.visitMethodInsn(INVOKESTATIC, JavaCodeType.INTEGER.getInternalName(), "valueOf", getMethodDescriptor(
          JavaCodeType.INTEGER, Type.INT_TYPE), false);
      return 1;
    }
    if (JavaCodeType.LONG.equals(type)) {
      writeLoadConst(mv, Long.parseLong(s));
      mv.visitMethodInsn(INVOKESTATIC, JavaCodeType.LONG.getInternalName(), "valueOf", getMethodDescriptor(
          JavaCodeType.LONG, Type.LONG_TYPE), false);
      return 2;
    }
    if (JavaCodeType.FLOAT.equals(type)) {
      writeLoadConst(mv, Float.parseFloat(s));
      mv.visitMethodInsn(INVOKESTATIC, JavaCodeType.FLOAT.getInternalName(), "valueOf", getMethodDescriptor(JavaCodeType
          .FLOAT, Type.FLOAT_TYPE), false);
      return 1;
    }
    if (JavaCodeType.DOUBLE.equals(type)) {
      writeLoadConst(mv, Double.parseDouble(s));
      mv.visitMethodInsn(INVOKESTATIC, JavaCodeType.DOUBLE.getInternalName(), "valueOf", getMethodDescriptor(
          JavaCodeType.DOUBLE, Type.DOUBLE_TYPE), false);
      return 2;
    }
    // NEW, DUP and the string hold three values before the constructor consumes two, hence the
    // returned depth of 3.
    if (JavaCodeType.DECIMAL.equals(type)) {
      mv.visitTypeInsn(NEW, JavaCodeType.DECIMAL.getInternalName());
      mv.visitInsn(DUP);
      mv.visitLdcInsn(s);
      mv.visitMethodInsn(INVOKESPECIAL, JavaCodeType.DECIMAL.getInternalName(), "<init>", getMethodDescriptor(Type
          .VOID_TYPE, JavaCodeType.STRING), false);
      return 3;
    }
    if (JavaCodeType.BOOLEAN.equals(type)) {
      String bs = s.trim().toLowerCase();
      // Only "true", "1", "yes" and "on" give true; any other text gives false.
      boolean bv = "true".equals(bs) || "1".equals(bs) || "yes".equals(bs) || "on".equals(bs);
      writeLoadConst(mv, bv ? 1 : 0);
      mv.visitMethodInsn(INVOKESTATIC, JavaCodeType.BOOLEAN.getInternalName(), "valueOf", getMethodDescriptor(
          JavaCodeType.BOOLEAN, Type.BOOLEAN_TYPE), false);
      return 1;
    }
    // The date is parsed while the code is generated and embedded as epoch milliseconds. The class
    // then rebuilds it with the Date(long) constructor: NEW, DUP and the long take four slots.
    if (JavaCodeType.DATE.equals(type)) {
      String ds = s.trim().toLowerCase();
      Date date = Converter.parseDate(ds);
      mv.visitTypeInsn(NEW, JavaCodeType.DATE.getInternalName());
      mv.visitInsn(DUP);
      writeLoadConst(mv, date.getTime());
      mv.visitMethodInsn(INVOKESPECIAL, JavaCodeType.DATE.getInternalName(), "<init>", getMethodDescriptor(Type
          .VOID_TYPE, Type.LONG_TYPE), false);
      return 4;
    }
    if (JavaCodeType.BYTES.equals(type)) {
      // Each element is stored with DUP, index, value and BASTORE, so the array reference stays on
      // the stack after the loop.
      byte[] bytes = Converter.toBytes(s);
      writeLoadConst(mv, bytes.length);
      mv.visitIntInsn(NEWARRAY, Opcodes.T_BYTE);
      for (int i = 0; i < bytes.length; i++) {
        mv.visitInsn(DUP);
        writeLoadConst(mv, i);
        writeLoadConst(mv, bytes[i]);
        mv.visitInsn(BASTORE);
      }
      return bytes.length + 2;
    }
    // Any type not listed above loads null.
    mv.visitInsn(ACONST_NULL);
    return 1;
  }

  /**
   * Get the load opcodes for the local variable type.
   *
   * @param type the local variable type
   * @return the load opcodes value
   * @see MethodVisitor#visitVarInsn(int, int)
   */
  protected static int getLoadOpcodes(Type type) {
    // Boolean, byte, short and char live in int slots, so they share the int opcode. Everything
    // else that is not primitive is treated as a reference.
    if (Type.INT_TYPE.equals(type)) {
      return ILOAD;
    }
    if (Type.LONG_TYPE.equals(type)) {
      return LLOAD;
    }
    if (Type.FLOAT_TYPE.equals(type)) {
      return FLOAD;
    }
    if (Type.DOUBLE_TYPE.equals(type)) {
      return DLOAD;
    }
    if (Type.BOOLEAN_TYPE.equals(type)) {
      return ILOAD;
    }
    if (Type.BYTE_TYPE.equals(type)) {
      return ILOAD;
    }
    if (Type.SHORT_TYPE.equals(type)) {
      return ILOAD;
    }
    if (Type.CHAR_TYPE.equals(type)) {
      return ILOAD;
    }
    return ALOAD;
  }

  /**
   * Get the store opcodes for the local variable type.
   *
   * @param type the local variable type
   * @return the store opcodes value
   * @see MethodVisitor#visitVarInsn(int, int)
   */
  protected static int getStoreOpcodes(Type type) {
    // The same int slot rule applies to stores.
    if (Type.INT_TYPE.equals(type)) {
      return ISTORE;
    }
    if (Type.LONG_TYPE.equals(type)) {
      return LSTORE;
    }
    if (Type.FLOAT_TYPE.equals(type)) {
      return FSTORE;
    }
    if (Type.DOUBLE_TYPE.equals(type)) {
      return DSTORE;
    }
    if (Type.BOOLEAN_TYPE.equals(type)) {
      return ISTORE;
    }
    if (Type.BYTE_TYPE.equals(type)) {
      return ISTORE;
    }
    if (Type.SHORT_TYPE.equals(type)) {
      return ISTORE;
    }
    if (Type.CHAR_TYPE.equals(type)) {
      return ISTORE;
    }
    return ASTORE;
  }

  /**
   * Get the return opcodes for the return value type.
   *
   * @param type the return value type
   * @return the return opcodes value
   * @see MethodVisitor#visitInsn(int)
   */
  protected static int getReturnOpcodes(Type type) {
    // Sub-int primitives are returned with IRETURN, and any non-primitive type uses ARETURN.
    if (Type.INT_TYPE.equals(type)) {
      return IRETURN;
    }
    if (Type.LONG_TYPE.equals(type)) {
      return LRETURN;
    }
    if (Type.FLOAT_TYPE.equals(type)) {
      return FRETURN;
    }
    if (Type.DOUBLE_TYPE.equals(type)) {
      return DRETURN;
    }
    if (Type.BOOLEAN_TYPE.equals(type)) {
      return IRETURN;
    }
    if (Type.BYTE_TYPE.equals(type)) {
      return IRETURN;
    }
    if (Type.SHORT_TYPE.equals(type)) {
      return IRETURN;
    }
    if (Type.CHAR_TYPE.equals(type)) {
      return IRETURN;
    }
    return ARETURN;
  }
}
