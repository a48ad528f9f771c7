package org.xx.armory.web.res.test;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.web.res.EmbeddedRes;

/**
 * test {@link org.xx.armory.web.res.EmbeddedRes}: the scripts the pages of HtmlBody load.
 */
public class TestEmbeddedRes {

    /**
     * If js1 was not unpacked, content gives null and the first assert throws a
     * NullPointerException instead of failing.
     */
    @Test
    public void testContent() {
        // js1 is unpacked from the AngularJS webjar at build time; names are matched without case.
        Assert.assertTrue(EmbeddedRes.content("JS1").length > 0);
        // An unknown name gives null.
        Assert.assertNull(EmbeddedRes.content("js9"));
    }
}
