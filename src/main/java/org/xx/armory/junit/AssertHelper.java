package org.xx.armory.junit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.internal.ComparisonCriteria;
import org.xx.armory.commons.Validators;

/**
 * JUnit assert methods helper.
 *
 */
public final class AssertHelper {

    /**
     * This class is the type of class that can not create new instance.
     */
    private AssertHelper() {
    }
    
    /**
     * Adapts JUnit's array comparison so each element pair is compared field by field through
     * assertObjectEquals instead of by equals.
     */
    private static class ObjectComparisonCriteria<T> extends ComparisonCriteria {
        
        // ---------------------------------------------------- [private field]
        
        private Class<? super T> clazz;
        
        // ---------------------------------------------------- [constructor]
        
        public ObjectComparisonCriteria(final Class<? super T> clazz) {
            this.clazz = clazz;
        }
        
        // --------------------------------------------------------- [method]
        
        /**
         * {@inheritDoc}
         */
        @Override
        protected void assertElementsEqual(final Object expected, final Object actual) {
            // The message passed to arrayEquals is not forwarded here, so element failures report
            // only the field name.
            assertObjectEquals(clazz, expected, actual);
        }

    }
    
    /**
     * assert object equals by values.
     * @param <T> object type.
     * @param clazz object type class
     * @param expected expected object
     * @param actual actual object
     */
    public static <T> void assertObjectEquals(Class<? super T> clazz, Object expected, Object actual) {
        Validators.notNull(clazz, "clazz");
        // An empty message still gets a leading space in assertFieldEquals, giving " Mismatched
        // field ...".
        assertObjectEquals("", clazz, expected, actual);
    }
    
    /**
     * assert object equals by values.
     * @param <T> object type.
     * @param message error message
     * @param clazz object type class
     * @param expected expected object
     * @param actual actual object
     */
    public static <T> void assertObjectEquals(String message, Class<? super T> clazz, Object expected, Object actual) {
        Validators.notNull(clazz, "clazz");
        // Null handling runs before the field loop; when both sides are null there is nothing
        // more to compare.
        if(expected == null){
            assertNull(actual);
            return;
        }else{
            assertNotNull(actual);
        }
        // Only fields declared directly on clazz are compared, so inherited fields are checked
        // only if clazz names the superclass; static fields are read too.
        for(Field field : clazz.getDeclaredFields()){
            assertFieldEquals(message, field, expected, actual);
        }
    }
    
    /**
     * Compares one field of expected and actual, picking a primitive or array assert so values are
     * compared by content rather than identity.
     */
    private static void assertFieldEquals(String message, Field field, Object expected, Object actual) {
        Validators.notNull(field, "field");
        // Needed for private fields; without it the reads below throw IllegalAccessException.
        field.setAccessible(true);
        String pmessage = Validators.checkString(message) + " ";
        pmessage += "Mismatched field \"" + field.getName() + "\"";
        Class<?> ftype = field.getType();
        try {
            if(ftype.equals(char.class)){
                assertEquals(pmessage, field.getChar(expected), field.getChar(actual));
            }else if(ftype.equals(byte.class)){
                assertEquals(pmessage, field.getByte(expected), field.getByte(actual));
            }else if(ftype.equals(short.class)){
                assertEquals(pmessage, field.getShort(expected), field.getShort(actual));
            }else if(ftype.equals(int.class)){
                assertEquals(pmessage, field.getInt(expected), field.getInt(actual));
            }else if(ftype.equals(long.class)){
                assertEquals(pmessage, field.getLong(expected), field.getLong(actual));
            }else if(ftype.equals(float.class)){
                // Floats within 0.0001 count as equal, so 1.00005F and 1.0F pass.
                assertEquals(pmessage, field.getFloat(expected), field.getFloat(actual), 0.0001F);
            }else if(ftype.equals(double.class)){
                // Doubles use a much tighter tolerance of 0.0000001.
                assertEquals(pmessage, field.getDouble(expected), field.getDouble(actual), 0.0000001d);
            }else if(ftype.equals(boolean.class)){
                if(field.getBoolean(expected)){
                    assertTrue(pmessage, field.getBoolean(actual));
                }else{
                    assertFalse(pmessage, field.getBoolean(actual));
                }
            }else if(ftype.isArray()){
                // Arrays are compared element by element with equals, not recursively by field.
                Class<?> etype = ftype.getComponentType();
                if(etype.equals(char.class)){
                    assertArrayEquals(pmessage, (char[])field.get(expected), (char[])field.get(actual));
                }else if(etype.equals(byte.class)){
                    assertArrayEquals(pmessage, (byte[])field.get(expected), (byte[])field.get(actual));
                }else if(etype.equals(short.class)){
                    assertArrayEquals(pmessage, (short[])field.get(expected), (short[])field.get(actual));
                }else if(etype.equals(int.class)){
                    assertArrayEquals(pmessage, (int[])field.get(expected), (int[])field.get(actual));
                }else if(etype.equals(long.class)){
                    assertArrayEquals(pmessage, (long[])field.get(expected), (long[])field.get(actual));
                }else if(etype.equals(float.class)){
                    assertArrayEquals(pmessage, (float[])field.get(expected), (float[])field.get(actual), 0.0001F);
                }else if(etype.equals(double.class)){
                    assertArrayEquals(pmessage, (double[])field.get(expected), (double[])field.get(actual), 0.0000001d);
                }else if(etype.equals(boolean.class)){
                    // boolean arrays are not compared
                }else{
                    assertArrayEquals(pmessage, (Object[])field.get(expected), (Object[])field.get(actual));
                }
            }else{
                // Any other type, including String and boxed numbers, falls back to equals.
                assertEquals(pmessage, field.get(expected), field.get(actual));
            }
        } catch (IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
            // Access failures become a test failure that names the field instead of an exception.
            fail("cannot get field \"" + field.getName() + "\"");
        }
    }
    
    /**
     * assert object array equals by values.
     * @param <T> object type.
     * @param clazz object type class
     * @param expecteds expected object array
     * @param actuals actual object array
     */
    public static <T> void assertObjectArrayEquals(Class<? super T> clazz, T[] expecteds, T[] actuals) {
        Validators.notNull(clazz, "clazz");
        assertObjectArrayEquals("", clazz, expecteds, actuals);
    }
    
    /**
     * assert object array equals by values.
     * @param <T> object type.
     * @param message error message
     * @param clazz object type class
     * @param expecteds expected object array
     * @param actuals actual object array
     */
    public static <T> void assertObjectArrayEquals(String message, Class<? super T> clazz, T[] expecteds, T[] actuals) {
        Validators.notNull(clazz, "clazz");
        // Lengths and null arrays are handled by JUnit's arrayEquals before elements are compared.
        new ObjectComparisonCriteria<T>(clazz).arrayEquals(message, expecteds, actuals);
    }
    
}
