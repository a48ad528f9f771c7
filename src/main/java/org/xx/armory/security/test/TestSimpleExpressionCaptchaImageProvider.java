/*
 * Exercises two static helpers of SimpleExpressionCaptchaImageProvider: randomCode, which returns
 * a text and integer pair, and drawImage, which renders a text at a given width and height into
 * bytes.
 */
package org.xx.armory.security.test;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.security.impl.SimpleExpressionCaptchaImageProvider;

public final class TestSimpleExpressionCaptchaImageProvider {

    /**
     * Only prints three codes and asserts nothing, so any call that does not throw passes.
     */
    @Test
    public void testRandomCode() {
        ImmutablePair<String, Integer> code1 = SimpleExpressionCaptchaImageProvider.randomCode();
        System.out.println("CODE1 = " + code1);

        ImmutablePair<String, Integer> code2 = SimpleExpressionCaptchaImageProvider.randomCode();
        System.out.println("CODE2 = " + code2);

        ImmutablePair<String, Integer> code3 = SimpleExpressionCaptchaImageProvider.randomCode();
        System.out.println("CODE3 = " + code3);
    }

    @Test
    public void testDrawImage() throws IOException {
        // Each result must be non-null. It is then written to a file in the working directory,
        // replacing any earlier one because append is false.
        byte[] image1 = SimpleExpressionCaptchaImageProvider.drawImage("25+74=", 160, 40);
        Assert.assertNotNull(image1);
        FileUtils.writeByteArrayToFile(new File("test1.png"), image1, false);

        byte[] image2 = SimpleExpressionCaptchaImageProvider.drawImage("89+11=", 200, 200);
        Assert.assertNotNull(image2);
        FileUtils.writeByteArrayToFile(new File("test2.png"), image2, false);
    }

}
