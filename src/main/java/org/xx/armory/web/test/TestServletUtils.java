/*
 * Tests ServletUtils.decodeFormEncoded on form-encoded bodies. Null, empty, blank and pair-less
 * input must each give a non-null empty map. Real pairs are split into keys and values, and the
 * values are percent-decoded.
 */
package org.xx.armory.web.test;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.web.ServletUtils;

/**
 * test {@link org.xx.armory.web.ServletUtils}.
 */
public class TestServletUtils {

    @Test
    public void testDecodeFormEncoded() throws Exception {
        final String nullInput = null;
        final String emptyInput = "";
        final String blankInput = "   ";
        // There is no '=' anywhere, so the test requires the whole string to be dropped rather
        // than kept as a key with an empty value.
        final String noPairInput = "2341234abcde";
        final String onePairInput = "a=3";
        // Here %2b and %2a are the percent-encodings of '+' and '*' and the '-' is literal, so the
        // decoded value of b must be "+-*".
        final String twoPairsInput = "a=3&b=%2b-%2a";

        // Null input must not throw and must not return null; every degenerate case below gets the
        // same check.
        Map<String, String> result = ServletUtils.decodeFormEncoded(nullInput);
        Assert.assertNotNull(result);
        Assert.assertEquals(0, result.size());
        result = ServletUtils.decodeFormEncoded(emptyInput);
        Assert.assertNotNull(result);
        Assert.assertEquals(0, result.size());
        result = ServletUtils.decodeFormEncoded(blankInput);
        Assert.assertNotNull(result);
        Assert.assertEquals(0, result.size());
        result = ServletUtils.decodeFormEncoded(noPairInput);
        Assert.assertNotNull(result);
        Assert.assertEquals(0, result.size());

        result = ServletUtils.decodeFormEncoded(onePairInput);
        Assert.assertNotNull(result);
        Assert.assertEquals(1, result.size());
        Assert.assertEquals("3", result.get("a"));
        result = ServletUtils.decodeFormEncoded(twoPairsInput);
        Assert.assertNotNull(result);
        Assert.assertEquals(2, result.size());
        Assert.assertEquals("3", result.get("a"));
        Assert.assertEquals("+-*", result.get("b"));
    }

}
