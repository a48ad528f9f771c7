/*
 * Exercises AssertHelper's reflective field-by-field comparison by building MockObject instances
 * with chosen values. Each test either expects the helper to pass, or expects an AssertionError,
 * through @Test(expected = AssertionError.class) or a caught error. The cases cover equal objects,
 * null on one or both sides, differences in one or more fields, and element-wise comparison of
 * arrays.
 */
package org.xx.armory.junit.test;

import org.junit.Test;
import org.xx.armory.junit.AssertHelper;

/**
 * test class for {@link AssertHelper}.
 *
 */
public final class TestAssertHelper {
    
    /**
     * Non-static inner class, so each instance also holds a reference to the enclosing test
     * object; every object in a test is built by the same test instance, so that reference matches
     * on both sides.
     */
    private class MockObject {
        
        // ---------------------------------------------- [private field]
        
        private final String f1;
        private final int f2;
        /**
         * Compared with a tolerance of 0.0000001, so 75.0 against 745.0 fails while exact copies
         * pass.
         */
        private final double f3;
        
        // -------------------------------------------- [constructor]
        
        public MockObject(final String f1, final int f2, final double f3) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
        }
        
        // ------------------------------------------------ [method]
        
        /**
         * @return f1
         */
        public final String getF1() {
            return f1;
        }
        
        /**
         * @return f2
         */
        public final int getF2() {
            return f2;
        }
        
        /**
         * @return f3
         */
        public final double getF3() {
            return f3;
        }
        
    }

    /**
     * test method for {@link AssertHelper#assertObjectEquals(Class, java.lang.Object, java.lang.Object)}.
     */
    @Test
    public void testAssertObjectEquals() {
        MockObject m1 = new MockObject("25", 34, 75);
        MockObject m2 = new MockObject("25", 34, 75);
        AssertHelper.assertObjectEquals(MockObject.class, m1, m2);
    }

    /**
     * Two nulls are equal; a null against an object is not.
     */
    @Test
    public void testAssertObjectEqualsNull() {
        AssertHelper.assertObjectEquals(MockObject.class, null, null);
        try {
            // The expected side is null, so the helper's assertNull(actual) throws the
            // AssertionError caught below.
            AssertHelper.assertObjectEquals(MockObject.class, null, new MockObject("25", 34, 75));
        } catch (AssertionError expected) {
            return;
        }
        // Placed outside the try so the catch cannot swallow this error; it is reached only if the
        // helper accepted null against an object.
        throw new AssertionError("null and an object compared equal");
    }

    /**
     * test method for {@link AssertHelper#assertObjectEquals(Class, java.lang.Object, java.lang.Object)}.
     */
    @Test(expected = AssertionError.class)
    public void testAssertObjectNotEquals1() {
    	// Two fields differ here (f1 and f3); whichever one the reflective loop reaches first
    	// raises the error, since getDeclaredFields returns fields in no particular order.
    	MockObject m1 = new MockObject("25a", 34, 75);
    	MockObject m3 = new MockObject("25", 34, 745);
    	AssertHelper.assertObjectEquals(MockObject.class, m1, m3);
    }

    /**
     * test method for {@link AssertHelper#assertObjectEquals(Class, java.lang.Object, java.lang.Object)}.
     */
    @Test(expected = AssertionError.class)
    public void testAssertObjectNotEquals2() {
    	MockObject m1 = new MockObject("25", 34, 75);
    	// Only f2 differs (34 against 324), so the int branch alone must detect it.
    	MockObject m4 = new MockObject("25", 324, 75);
    	AssertHelper.assertObjectEquals(MockObject.class, m1, m4);
    }

    /**
     * test method for {@link AssertHelper#assertObjectEquals(Class, java.lang.Object, java.lang.Object)}.
     */
    @Test(expected = AssertionError.class)
    public void testAssertObjectNotEquals3() {
    	MockObject m1 = new MockObject("25", 34, 75);
    	MockObject m5 = new MockObject("235", 324, 75);
    	AssertHelper.assertObjectEquals(MockObject.class, m1, m5);
    }

    /**
     * test method for {@link AssertHelper#assertObjectArrayEquals(Class, java.lang.Object[], java.lang.Object[])}.
     */
    @Test
    public void testAssertObjectArrayEquals() {
    	MockObject m1 = new MockObject("25", 34, 75);
    	MockObject m2 = new MockObject("26", 384, 75);
    	MockObject m3 = new MockObject("27", 24, 765);
    	MockObject m4 = new MockObject("25", 34, 75);
    	MockObject m5 = new MockObject("26", 384, 75);
    	MockObject m6 = new MockObject("27", 24, 765);
    	// Arrays are compared by length first and then pairwise by index (m1 with m4, m2 with m5,
    	// m3 with m6), each pair by field values rather than identity, so distinct objects with
    	// equal fields pass.
    	AssertHelper.assertObjectArrayEquals(MockObject.class, new MockObject[]{m1, m2, m3}, new MockObject[]{m4, m5, m6});
    }

    /**
     * test method for {@link AssertHelper#assertObjectArrayEquals(Class, java.lang.Object[], java.lang.Object[])}.
     */
    @Test(expected = AssertionError.class)
    public void testAssertObjectArrayNotEquals() {
    	MockObject m1 = new MockObject("25", 34, 75);
    	// Differs from m5 only in f1 ("27" against "26"), so the failure comes from the element at
    	// index 1.
    	MockObject m2 = new MockObject("27", 384, 75);
    	MockObject m3 = new MockObject("27", 24, 765);
    	MockObject m4 = new MockObject("25", 34, 75);
    	MockObject m5 = new MockObject("26", 384, 75);
    	MockObject m6 = new MockObject("27", 24, 765);
    	AssertHelper.assertObjectArrayEquals(MockObject.class, new MockObject[]{m1, m2, m3}, new MockObject[]{m4, m5, m6});
    }

}
