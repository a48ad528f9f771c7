/*
 * Exercises the default captcha provider's static helpers directly. Code generation is checked
 * only for the requested length, and drawing only for a non-null byte array, which is then written
 * to disk for manual inspection.
 */
package org.xx.armory.security.test;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.security.impl.DefaultCaptchaImageProvider;

/**
 * 测试默认的验证码图像提供对象.
 *
 */
public final class TestDefaultCaptchaImageProvider
{
    @Test
    public void testRandomCode()
    {
        // Three lengths (4, 5, 6) are tried; the codes are printed so their characters can be
        // looked at, since only length is asserted.
        String code1 = DefaultCaptchaImageProvider.randomCode(4);
        Assert.assertEquals(4, code1.length());
        System.out.println("CODE1 = " + code1);

        String code2 = DefaultCaptchaImageProvider.randomCode(5);
        Assert.assertEquals(5, code2.length());
        System.out.println("CODE2 = " + code2);

        String code3 = DefaultCaptchaImageProvider.randomCode(6);
        Assert.assertEquals(6, code3.length());
        System.out.println("CODE3 = " + code3);
    }

    @Test
    public void testDrawImage()
            throws IOException
    {
        byte[] content1 = DefaultCaptchaImageProvider.drawImage("BS97", 160, 40);
        Assert.assertNotNull(content1);
        // Passing false overwrites test1.png in the working directory instead of appending.
        FileUtils.writeByteArrayToFile(new File("test1.png"), content1, false);
        byte[] content2 = DefaultCaptchaImageProvider.drawImage("32QFB9", 200, 200);
        Assert.assertNotNull(content2);
        FileUtils.writeByteArrayToFile(new File("test2.png"), content2, false);
    }
}
