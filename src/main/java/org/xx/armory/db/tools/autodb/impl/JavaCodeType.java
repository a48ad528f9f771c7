/*
 * Maps the schema's field, parameter and result kinds onto the ASM types and descriptors that the
 * bytecode generators emit. The constants are ASM Type values for library classes, mostly boxed
 * wrappers, plus prebuilt method descriptors for StringBuilder.append, StringBuilder.insert-style
 * calls and Collections.unmodifiableList. Scalar data is always represented by reference types, so
 * generated values can be null. The one exception is the update count, which is a primitive long.
 * List results erase to a raw List for bytecode, while getReturnTypeDescriptor builds the generic
 * signature strings and getElementType gives the element type. getMapperType pairs an element type
 * with a built-in mapper or with a mapper class named after the entity.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.objectweb.asm.Type;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.impl.BuiltinBooleanMapper;
import org.xx.armory.db.impl.BuiltinBytesMapper;
import org.xx.armory.db.impl.BuiltinDateMapper;
import org.xx.armory.db.impl.BuiltinDecimalMapper;
import org.xx.armory.db.impl.BuiltinDoubleMapper;
import org.xx.armory.db.impl.BuiltinIntegerMapper;
import org.xx.armory.db.impl.BuiltinLongMapper;
import org.xx.armory.db.impl.BuiltinObjectsMapper;
import org.xx.armory.db.impl.BuiltinStringMapper;
import org.xx.armory.db.tools.autodb.DbParameterType;
import org.xx.armory.db.tools.autodb.FieldType;
import org.xx.armory.db.tools.autodb.ResultType;

/**
 * Javaå¤„ç†ç±»å‹ã€‚
 * 
 */
final class JavaCodeType {

    /** å¯¹è±¡ç±»å‹ã€‚ */
    public static final Type OBJECT = Type.getType(Object.class);

    /** ç±»ç±»å‹ã€‚ */
    public static final Type CLASS = Type.getType(Class.class);

    /** æ•´æ•°ç±»å‹ã€‚ */
    public static final Type INTEGER = Type.getType(Integer.class);

    /** é•¿æ•´æ•°ç±»å‹ã€‚ */
    public static final Type LONG = Type.getType(Long.class);

    /** å­—ç¬¦ä¸²ç±»å‹ã€‚ */
    public static final Type STRING = Type.getType(String.class);

    /** å¸ƒå°”ç±»å‹ã€‚ */
    public static final Type BOOLEAN = Type.getType(Boolean.class);

    /** å­—èŠ‚ç±»å‹ã€‚ */
    public static final Type BYTE = Type.getType(Byte.class);

    /** æ—¥æœŸç±»å‹ã€‚ */
    public static final Type DATE = Type.getType(Date.class);

    /** ç²¾ç¡®æ•°å­—ç±»å‹ã€‚ */
    public static final Type DECIMAL = Type.getType(BigDecimal.class);

    /** åŒç²¾åº¦æµ®ç‚¹ç±»å‹ã€‚ */
    public static final Type DOUBLE = Type.getType(Double.class);

    /** å•ç²¾åº¦æµ®ç‚¹ç±»å‹ã€‚ */
    public static final Type FLOAT = Type.getType(Float.class);

    /** äºŒè¿›åˆ¶ç±»å‹ã€‚ */
    public static final Type BYTES = Type.getType(byte[].class);

    /** å¯¹è±¡æ•°ç»„ç±»å‹ã€‚ */
    public static final Type OBJECTS = Type.getType(Object[].class);

    /** åˆ—è¡¨ç±»å‹ã€‚ */
    public static final Type LIST = Type.getType(List.class);

    /** é›†åˆå·¥å…·ç±»ã€‚ */
    public static final Type COLLECTIONS = Type.getType(Collections.class);

    /** å¯æŠ›å‡ºç±»å‹ã€‚ */
    public static final Type THROWABLE = Type.getType(Throwable.class);

    /** å­—ç¬¦ä¸²æ„å»ºå™¨ã€‚ */
    public static final Type STRING_BUILDER = Type.getType(StringBuilder.class);

    /** å­—ç¬¦ä¸²æ„é€ å™¨çš„appendæ–¹æ³•æè¿°ã€‚ */
    public static final String STRING_BUILDER_APPEND_DESC = Type
            .getMethodDescriptor(STRING_BUILDER, new Type[] { STRING });

    /** å­—ç¬¦ä¸²æ„é€ å™¨çš„appendæ–¹æ³•æè¿°ã€‚ */
    public static final String STRING_BUILDER_APPEND_OBJECT_DESC = Type
            .getMethodDescriptor(STRING_BUILDER, new Type[] { OBJECT });

    /** å­—ç¬¦ä¸²æ„é€ å™¨çš„prependæ–¹æ³•æè¿°ã€‚ */
    public static final String STRING_BUILDER_PREPEND_DESC = Type
            .getMethodDescriptor(STRING_BUILDER,
                    new Type[] { Type.INT_TYPE, STRING });

    /** Collectionså·¥å…·ç±»çš„unmodifiableListæ–¹æ³•æè¿°ã€‚ */
    public static final String COLLECTIONS_UNMODIFIABLE_LIST_DESC = Type
            .getMethodDescriptor(LIST, new Type[] { LIST });

    /**
     * æ„é€ å‡½æ•°ã€‚
     * 
     */
    private JavaCodeType() {
    }

    /**
     * æ ¹æ®å­—æ®µç±»å‹è·å¾—Javaç±»å‹ã€‚
     * 
     * @param ftype
     *            å­—æ®µç±»å‹ã€‚
     * @return Javaç±»å‹ã€‚
     */
    static Type getType(FieldType ftype) {
        // Switching on a null enum throws NullPointerException before any case is reached.
        switch (ftype) {
        case STRING:
            return STRING;
        case INTEGER:
            // Integer fields become java.lang.Long, not Integer, so generated code uses 64-bit
            // values.
            return LONG;
        case MONEY:
        // MONEY and DECIMAL both map to BigDecimal.
        case DECIMAL:
            return DECIMAL;
        case DOUBLE:
            return DOUBLE;
        case DATETIME:
            return DATE;
        case BOOLEAN:
            return BOOLEAN;
        case BINARY:
            return BYTES;
        default:
            // Any other kind is handed to Validators.invalidate; the null return only happens if
            // that call comes back.
            Validators.invalidate(ftype, "ftype");
            return null;
        }
    }

    /**
     * æ ¹æ®è¿”å›å€¼å’Œæ–¹æ³•å‚æ•°åˆ›å»ºæ–¹æ³•æè¿°ã€‚
     * 
     * @param returnType
     *            è¿”å›å€¼ç±»å‹ã€‚
     * @param parameterTypes
     *            æ–¹æ³•å‚æ•°åˆ—è¡¨ã€‚
     * @return æ–¹æ³•æè¿°ã€‚
     */
    static String getMethodSignature(String returnType, String... parameterTypes) {
        // åˆ›å»ºå—åˆ›å»ºå™¨ã€‚
        StringBuilder sb = new StringBuilder("(");

        // è®°å½•å‚æ•°åˆ—è¡¨ã€‚
        for (String pt : parameterTypes) {
            // Parameter descriptors are joined with no separator. For example, return "V" with
            // parameters "Ljava/lang/String;" and "J" gives "(Ljava/lang/String;J)V", and no
            // parameters give "()V".
            sb.append(pt);
        }

        // è®°å½•è¿”å›å€¼ç±»å‹ã€‚
        sb.append(")");
        sb.append(returnType);

        // æ•´åˆç»“æœã€‚
        return sb.toString();
    }

    /**
     * æ ¹æ®ç»“æœç±»å‹è¿”å›æ•°æ®ç±»å‹ã€‚
     * 
     * @param rt
     *            ç»“æœç±»å‹ã€‚
     * @param entityInternalName
     *            å…ƒç´ ç±»å‹ã€‚
     * @return æ•°æ®ç±»å‹ã€‚
     */
    static Type getResultType(ResultType rt, String entityInternalName) {
        // ENTITY builds an object type from the entity's internal name, so "a/b/Foo" becomes
        // "La/b/Foo;". ENTITIES and all LIST_ kinds erase to the raw List type.
        switch (rt) {
        case ENTITY:
            return Type.getType("L" + entityInternalName + ";");
        case ENTITIES:
            return LIST;
        case STRING:
            return STRING;
        case INTEGER:
            return LONG;
        case DECIMAL:
            return DECIMAL;
        case DOUBLE:
            return DOUBLE;
        case DATETIME:
            return DATE;
        case BOOLEAN:
            return BOOLEAN;
        case BINARY:
            return BYTES;
        case ARRAY:
            return OBJECTS;
        case LIST_STRING:
        case LIST_INTEGER:
        case LIST_DECIMAL:
        case LIST_DOUBLE:
        case LIST_DATETIME:
        case LIST_BOOLEAN:
        case LIST_BINARY:
        case LIST_ARRAY:
            return LIST;
        case UPDATED_COUNT:
            // The update count is the primitive long type "J", the only primitive this switch
            // returns.
            return Type.LONG_TYPE;
        default:
            Validators.invalidate(rt, "rt");
            return null;
        }
    }

    /**
     * æ ¹æ®ç»“æœç±»å‹è¿”å›æ–¹æ³•è¿”å›å€¼ç±»å‹ã€‚
     * 
     * @param rt
     *            ç»“æœç±»å‹ã€‚
     * @param entityInternalName
     *            å…ƒç´ ç±»å‹ã€‚
     * @return è¿”å›å€¼ç±»å‹ã€‚
     */
    static Type getReturnType(ResultType rt, String entityInternalName) {
        // Each case returns the same Type as getResultType. The two switches are separate, though,
        // so a mapping changed in one does not change the other.
        switch (rt) {
        case ENTITY:
            return Type.getType("L" + entityInternalName + ";");
        case ENTITIES:
            return LIST;
        case STRING:
            return STRING;
        case INTEGER:
            return LONG;
        case DECIMAL:
            return DECIMAL;
        case DOUBLE:
            return DOUBLE;
        case DATETIME:
            return DATE;
        case BOOLEAN:
            return BOOLEAN;
        case BINARY:
            return BYTES;
        case ARRAY:
            return OBJECTS;
        case LIST_STRING:
        case LIST_INTEGER:
        case LIST_DECIMAL:
        case LIST_DOUBLE:
        case LIST_DATETIME:
        case LIST_BOOLEAN:
        case LIST_BINARY:
        case LIST_ARRAY:
            return LIST;
        case UPDATED_COUNT:
            return Type.LONG_TYPE;
        default:
            Validators.invalidate(rt, "rt");
            return null;
        }
    }

    /**
     * æ ¹æ®ç»“æœç±»å‹æ¨æ–­å…ƒç´ ç±»å‹ï¼Œå¦‚æœæ— æ³•æ¨æ–­åˆ™è¿”å›nullã€‚
     * 
     * @param rt
     *            ç»“æœç±»å‹ã€‚
     * @param entityInternalName
     *            å…ƒç´ ç±»å‹ã€‚
     * @return å…ƒç´ ç±»å‹ã€‚
     */
    static Type getElementType(ResultType rt, String entityInternalName) {
        // Only the list-producing kinds have an element type. Every other kind, including ENTITY,
        // ARRAY and UPDATED_COUNT, falls to the default and gets null without validation.
        switch (rt) {
        case ENTITIES:
            return Type.getType("L" + entityInternalName + ";");
        case LIST_STRING:
            return STRING;
        case LIST_INTEGER:
            return LONG;
        case LIST_DECIMAL:
            return DECIMAL;
        case LIST_DOUBLE:
            return DOUBLE;
        case LIST_DATETIME:
            return DATE;
        case LIST_BOOLEAN:
            return BOOLEAN;
        case LIST_BINARY:
            return BYTES;
        case LIST_ARRAY:
            return OBJECTS;
        default:
            return null;
        }
    }

    /**
     * æ ¹æ®ç»“æœç±»å‹æ¨¡å¼ï¼Œè¿”å›è¿”å›å€¼æè¿°åã€‚
     * 
     * @param rt
     *            ç»“æœç±»å‹ã€‚
     * @param entityInternalName
     *            å…ƒç´ ç±»å‹ã€‚
     * @return è¿”å›å€¼æè¿°åã€‚
     */
    static String getReturnTypeDescriptor(ResultType rt,
            String entityInternalName) {
        // Returns signature strings that include generics. For example, LIST_STRING gives
        // "Ljava/util/List<Ljava/lang/String;>;", ENTITIES with "a/b/Foo" gives
        // "Ljava/util/List<La/b/Foo;>;", and UPDATED_COUNT gives "J".
        switch (rt) {
        case ENTITY:
            return "L" + entityInternalName + ";";
        case ENTITIES:
            return getListGenericDescriptor("L" + entityInternalName + ";");
        case STRING:
            return STRING.getDescriptor();
        case INTEGER:
            return LONG.getDescriptor();
        case DECIMAL:
            return DECIMAL.getDescriptor();
        case DOUBLE:
            return DOUBLE.getDescriptor();
        case DATETIME:
            return DATE.getDescriptor();
        case BOOLEAN:
            return BOOLEAN.getDescriptor();
        case BINARY:
            return BYTES.getDescriptor();
        case ARRAY:
            return OBJECTS.getDescriptor();
        case LIST_STRING:
            return getListGenericDescriptor(STRING.getDescriptor());
        case LIST_INTEGER:
            return getListGenericDescriptor(LONG.getDescriptor());
        case LIST_DECIMAL:
            return getListGenericDescriptor(DECIMAL.getDescriptor());
        case LIST_DOUBLE:
            return getListGenericDescriptor(DOUBLE.getDescriptor());
        case LIST_DATETIME:
            return getListGenericDescriptor(DATE.getDescriptor());
        case LIST_BOOLEAN:
            return getListGenericDescriptor(BOOLEAN.getDescriptor());
        case LIST_BINARY:
            return getListGenericDescriptor(BYTES.getDescriptor());
        case LIST_ARRAY:
            return getListGenericDescriptor(OBJECTS.getDescriptor());
        case UPDATED_COUNT:
            return Type.LONG_TYPE.getDescriptor();
        default:
            Validators.invalidate(rt, "rt");
            // Unlike the Type-returning switches, the fallback here is an empty string, not null.
            return "";
        }
    }

    /**
     * åˆ›å»ºæŒ‡å®šå…ƒç´ ç±»å‹çš„åˆ—è¡¨ç±»å‹æè¿°ã€‚
     * 
     * @param elementTypeDescriptor
     *            å…ƒç´ ç±»å‹ã€‚
     * @return æè¿°åã€‚
     */
    static String getListGenericDescriptor(String elementTypeDescriptor) {
        // Wraps an element descriptor in List's generic form; the byte-array descriptor "[B" gives
        // "Ljava/util/List<[B>;".
        return "Ljava/util/List<" + elementTypeDescriptor + ">;";
    }

    /**
     * æ ¹æ®å…ƒç´ ç±»å‹ï¼Œè¿”å›å¯¹åº”çš„Mapperç±»å‹ã€‚
     * 
     * @param eType
     *            å…ƒç´ ç±»å‹ã€‚
     * @return Mapperç±»å‹ã€‚
     */
    static Type getMapperType(Type eType) {
        // å†…ç½®æ˜ å°„å™¨ã€‚
        if (STRING.equals(eType)) {
            // Matching uses Type.equals, which compares descriptors. Integer has a built-in mapper
            // here even though getType maps integer fields to LONG.
            return Type.getType(BuiltinStringMapper.class);
        } else if (INTEGER.equals(eType)) {
            return Type.getType(BuiltinIntegerMapper.class);
        } else if (LONG.equals(eType)) {
            return Type.getType(BuiltinLongMapper.class);
        } else if (DOUBLE.equals(eType)) {
            return Type.getType(BuiltinDoubleMapper.class);
        } else if (DECIMAL.equals(eType)) {
            return Type.getType(BuiltinDecimalMapper.class);
        } else if (DATE.equals(eType)) {
            return Type.getType(BuiltinDateMapper.class);
        } else if (BOOLEAN.equals(eType)) {
            return Type.getType(BuiltinBooleanMapper.class);
        } else if (BYTES.equals(eType)) {
            return Type.getType(BuiltinBytesMapper.class);
        } else if (OBJECTS.equals(eType)) {
            // Any other type, typically an entity, gets its own internal name with "Mapper"
            // appended, so "a/b/Foo" gives "La/b/FooMapper;". A null eType reaches getInternalName
            // and throws NullPointerException.
            return Type.getType(BuiltinObjectsMapper.class);
        }

        // æ™®é€šæ˜ å°„å™¨ã€‚
        return Type.getType("L" + eType.getInternalName() + "Mapper;");
    }

    /**
     * æ ¹æ®æ•°æ®ç±»å‹è¿”å›Javaå¯¹åº”ç±»å‹ã€‚
     * 
     * @param pt
     *            æ•°æ®ç±»å‹ã€‚
     * @return Javaç±»å‹ã€‚
     */
    static Type getType(DbParameterType pt) {
        // Parameters have no MONEY case; any kind not listed goes to Validators.invalidate.
        Validators.notNull(pt, "pt");

        // æ ¹æ®æ•°æ®ç±»å‹é€‰æ‹©ç¡®å®šå¯¹å¤–æç¤ºæ•°æ®ç±»å‹ã€‚
        switch (pt) {
        case STRING:
            return STRING;
        case INTEGER:
            return LONG;
        case DECIMAL:
            return DECIMAL;
        case DOUBLE:
            return DOUBLE;
        case DATETIME:
        // The start and end boundary kinds for years, months and dates are all passed as
        // java.util.Date.
        case START_YEAR:
        case START_MONTH:
        case START_DATE:
        case END_YEAR:
        case END_MONTH:
        case END_DATE:
            return DATE;
        case BOOLEAN:
            return BOOLEAN;
        case BINARY:
            return BYTES;
        default:
            Validators.invalidate(pt, "pt");
            return null;
        }
    }
}
