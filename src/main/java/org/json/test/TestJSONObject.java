/*
 * JUnit checks of what JSONObject.wrap returns, compared through its toString output. Enums and
 * plain objects are expected to come out as JSON objects keyed by their getter names. Strings and
 * characters are expected to come out as quoted JSON strings with escaping. The private SampleEnum
 * and AItem types exist only as inputs whose getters fix the expected keys and values.
 */
package org.json.test;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

public final class TestJSONObject {
    /**
     * Its getName returns display text such as "Earth" rather than the constant name "EARTH", so
     * the expected output shows that getter values are what gets written.
     */
    private enum SampleEnum {

        EARTH(3, "Earth", true),

        MARS(4, "Mars", false);

        private int ord;

        private String name;

        private boolean living;

        private SampleEnum(int ord, String name, boolean living) {
            this.ord = ord;
            this.name = name;
            this.living = living;
        }

        public final int getOrd() {
            return this.ord;
        }

        public final String getName() {
            return this.name;
        }

        public final boolean isLiving() {
            return this.living;
        }
    }

    /**
     * A plain holder whose three getters give the keys name, cur and bflag expected in
     * testWrapValue.
     */
    private static class AItem {
        private String name;

        private BigDecimal cur;

        private Boolean bflag;

        public AItem(String name, BigDecimal cur, Boolean bflag) {
            super();
            this.name = name;
            this.cur = cur;
            this.bflag = bflag;
        }

        public String getName() {
            return this.name;
        }

        public BigDecimal getCur() {
            return this.cur;
        }

        public Boolean getBflag() {
            return this.bflag;
        }
    }

    @Test
    public void testWrapEnum() throws Exception {
        // The expected strings fix the key order name, ord, living, so these assertions also
        // depend on the order in which JSONObject emits keys.
        Assert.assertEquals("{\"name\":\"Earth\",\"ord\":3,\"living\":true}", JSONObject.wrap(SampleEnum.EARTH).toString());
        Assert.assertEquals("{\"name\":\"Mars\",\"ord\":4,\"living\":false}", JSONObject.wrap(SampleEnum.MARS).toString());
    }

    @Test
    public void testWrapValue() throws Exception {
        // 1020 at scale -1 is unscaled 102, and BigDecimal.toString gives "1.02E+3" for it; the
        // expected "cur":1020 therefore requires the plain form in the output.
        BigDecimal cur1 = BigDecimal.valueOf(1020L).setScale(-1, BigDecimal.ROUND_HALF_EVEN);
        AItem item1 = new AItem("abc", cur1, false);

        Assert.assertEquals("{\"name\":\"abc\",\"cur\":1020,\"bflag\":false}", JSONObject.wrap(item1).toString());
        // Only getters named as bean properties: not issue() or getaway(); getURL() gives "URL".
        Assert.assertEquals("{\"URL\":\"u\"}", JSONObject.wrap(new Object() {
            public String issue() { return "i"; }
            public String getaway() { return "g"; }
            public String getURL() { return "u"; }
        }).toString());
    }

    @Test
    public void testWrapString() throws Exception {
        Assert.assertEquals("\"abc\"", JSONObject.wrap("abc").toString());
        Assert.assertEquals("\"\"", JSONObject.wrap("").toString());
        // A lone double quote must come back escaped as \" between the surrounding quotes.
        Assert.assertEquals("\"\\\"\"", JSONObject.wrap("\"").toString());
    }

    @Test
    public void testWrapCharacter() throws Exception {
        // A Character is expected to wrap like a one-character String, escaping included.
        Assert.assertEquals("\"c\"", JSONObject.wrap(Character.valueOf('c')).toString());
        Assert.assertEquals("\"\\\"\"", JSONObject.wrap(Character.valueOf('"')).toString());
    }
}
