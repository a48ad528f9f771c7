/*
 * Tests the Kaptcha-based provider in two ways: its static code and image helpers are called
 * directly, then the instance method execute runs three times against one mock service context.
 * Each result is asserted non-null and its bytes are written to a PNG-named file in the working
 * directory. The context is destroyed in a finally block afterwards.
 */
package org.xx.armory.security.test;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.security.CaptchaImageProvider;
import org.xx.armory.security.impl.KaptchaImageProvider;
import org.xx.armory.services.MockServiceContext;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.web.TempFileObject;

/**
 * 测试Kaptcha验证码图像提供对象.
 *
 */
public final class TestKaptchaImageProvider
{
    @Test
    public void testRandomCode()
    {
        String code1 = KaptchaImageProvider.randomCode(4);
        Assert.assertEquals(4, code1.length());
        System.out.println("CODE1 = " + code1);

        String code2 = KaptchaImageProvider.randomCode(5);
        Assert.assertEquals(5, code2.length());
        System.out.println("CODE2 = " + code2);

        String code3 = KaptchaImageProvider.randomCode(6);
        Assert.assertEquals(6, code3.length());
        System.out.println("CODE3 = " + code3);
    }

    @Test
    public void testDrawImage()
            throws IOException
    {
        byte[] content1 = KaptchaImageProvider.drawImage("BS97", 160, 40);
        Assert.assertNotNull(content1);
        // These file names match those written by the default-provider test, so whichever test
        // runs last leaves its images in test1.png and test2.png.
        FileUtils.writeByteArrayToFile(new File("test1.png"), content1, false);

        byte[] content2 = KaptchaImageProvider.drawImage("PQPQBG", 200, 200);
        Assert.assertNotNull(content2);
        FileUtils.writeByteArrayToFile(new File("test2.png"), content2, false);

        byte[] content3 = KaptchaImageProvider.drawImage("MMNPGB", 128, 32);
        Assert.assertNotNull(content3);
        FileUtils.writeByteArrayToFile(new File("test3.png"), content3, false);
    }

    @Test
    public void testExecute()
            throws IOException
    {
        CaptchaImageProvider cp = new KaptchaImageProvider();
        ServiceContext ctx = new MockServiceContext();
        try {
            // Each output file is named from the token's "__captcha__" entry as read after the
            // call. The three calls produce three files only if that entry differs between calls;
            // equal values overwrite one file.
            TempFileObject tfo = cp.execute(ctx);
            Assert.assertNotNull(tfo);
            FileUtils.writeByteArrayToFile(new File(
                    ctx.getToken().get("__captcha__") + ".png"), tfo.getContent(),
                    false);
            tfo = cp.execute(ctx);
            Assert.assertNotNull(tfo);
            FileUtils.writeByteArrayToFile(new File(
                    ctx.getToken().get("__captcha__") + ".png"), tfo.getContent(),
                    false);
            tfo = cp.execute(ctx);
            Assert.assertNotNull(tfo);
            FileUtils.writeByteArrayToFile(new File(
                    ctx.getToken().get("__captcha__") + ".png"), tfo.getContent(),
                    false);
        }
        finally {
            // Runs even when an assertion or a file write fails, so the mock context is destroyed
            // on every path out of the try block.
            ctx.destroy();
        }
    }
}
