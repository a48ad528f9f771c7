package org.xx.armory.web.res.test;

import java.nio.charset.StandardCharsets;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.web.res.EmbeddedRes;

/**
 * test {@link org.xx.armory.web.res.EmbeddedRes}: the scripts the pages of HtmlBody load.
 */
public class TestEmbeddedRes {

    @Test
    public void testContent() {
        // js1 is unpacked from the AngularJS webjar at build time; names are matched without case.
        final String js1 = new String(EmbeddedRes.content("JS1"), StandardCharsets.UTF_8);
        Assert.assertTrue(js1.contains("AngularJS v1."));
        final String js2 = new String(EmbeddedRes.content("js2"), StandardCharsets.UTF_8);
        for (final String member : new String[] { "Sys.setRootUrl", "Sys.setImageUrl", "myTitle:", "myHref:",
                "Sys.regEvents" }) {
            Assert.assertTrue(member, js2.contains(member));
        }
        final String js3 = new String(EmbeddedRes.content("js3"), StandardCharsets.UTF_8);
        Assert.assertTrue(js3.contains("Sys.rpc"));
    }
}
