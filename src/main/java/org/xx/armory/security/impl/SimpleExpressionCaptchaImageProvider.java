/*
 * Serves a captcha image whose challenge is a sum of two two-digit numbers: execute makes the sum,
 * stores its answer as a string in the context's token under CAPTCHA_KEY, and returns a PNG of the
 * expression drawn by DefaultCaptchaImageProvider at 90 by 24 pixels.
 */
package org.xx.armory.security.impl;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.security.CaptchaImageProvider;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.web.TempFileObject;

/**
 * 以简单加法算式为验证码的图像提供器，验证码的值为算式的结果。
 *
 */
public final class SimpleExpressionCaptchaImageProvider implements CaptchaImageProvider {

    private Log logger = LogFactory.getLog(SimpleExpressionCaptchaImageProvider.class);

    private static final int DEFAULT_IMAGE_WIDTH = 90;

    private static final int DEFAULT_IMAGE_HEIGHT = 24;

    /**
     * 默认构造器。
     */
    public SimpleExpressionCaptchaImageProvider() {
        super();
    }

    @Override
    public final TempFileObject execute(ServiceContext ctx) {
        // 随机生成算式并将结果写入会话上下文以便之后的比较操作使用
        ImmutablePair<String, Integer> code = randomCode();
        // The answer is stored before drawing, so it stays in the token even when drawing fails
        // and no image is sent.
        ctx.getToken().put(CAPTCHA_KEY, String.valueOf(code.getRight()));
        // 绘制算式图片
        try {
            return new TempFileObject("captcha-image.png", drawImage(code.getLeft(),
                    DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT));
        } catch (IOException e) {
            logger.error("Cannot draw captcha image", e);
            // A drawing failure is logged and turned into TempFileObject.NONE instead of being
            // thrown to the caller.
            return TempFileObject.NONE;
        }
    }

    /**
     * 产生一个两位数加法算式及其结果。
     *
     * @return 返回算式（例如 {@code "25+74="}）及其结果（例如 {@code 99}）。
     */
    public static ImmutablePair<String, Integer> randomCode() {
        Random rnd = new SecureRandom();
        // nextInt(90) yields 0 to 89, so each operand runs from 10 to 99 and the answer from 20 to
        // 198; for example, draws of 15 and 64 give "25+74=" and 99.
        int a = rnd.nextInt(90) + 10;
        int b = rnd.nextInt(90) + 10;
        return ImmutablePair.of(a + "+" + b + "=", a + b);
    }

    /**
     * 绘制算式图像。
     *
     * @param expression 待绘制成图像的算式。
     * @param width 目标图像宽度。
     * @param height 目标图像高度。
     * @return 返回目标图像的 PNG 数据。
     * @throws IOException 在绘制过程中抛出此异常代表图像绘制失败。
     * @throws IllegalArgumentException 当待绘制的算式为空或宽度高度小于 10 时抛出此异常。
     */
    public static byte[] drawImage(final String expression, final int width, final int height)
            throws IOException {
        return DefaultCaptchaImageProvider.drawImage(expression, width, height);
    }
}
