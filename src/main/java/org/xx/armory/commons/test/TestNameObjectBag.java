package org.xx.armory.commons.test;

import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.commons.NameObjectBag;

/**
 * <code>NameObjectBag</code> test case.
 */
public final class TestNameObjectBag {
    /**
     * Keys ignore case whether they come in one by one or through putAll.
     */
    @Test
    public void testIgnoreCase() {
        final NameObjectBag bag = new NameObjectBag();
        bag.put("Title", "a");
        bag.putAll(Collections.singletonMap("Name", 1));
        // Stored as "Title", found as "TITLE".
        Assert.assertEquals("a", bag.get("TITLE"));
        Assert.assertEquals(1, bag.get("Name"));
        // The key came in through putAll as "Name" and is found in lower case.
        Assert.assertEquals(1, bag.get("name"));
    }
}
