/*
 * Generates a six-character captcha from lowercase letters and digits, stores it in the session
 * token under CAPTCHA_KEY and returns it as a 108x32 PNG drawn by Kaptcha's DefaultKaptcha. Shared
 * defaults are built once in a lazily initialized holder: no border, 24-point Arial, character
 * spacing 1, SimpleGimpy distortion and SimpleNoise curves. Each drawImage call layers its width
 * and height over those defaults in a fresh Properties object and a fresh producer. An IOException
 * is logged and returns TempFileObject.NONE, after the code is already stored.
 */
package org.xx.armory.security.impl;

import com.google.code.kaptcha.Producer;
import com.google.code.kaptcha.impl.DefaultKaptcha;
import com.google.code.kaptcha.util.Config;
import com.google.code.kaptcha.util.Configurable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.security.CaptchaImageProvider;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.web.TempFileObject;

/**
 * 使用 Kaptcha 实现的验证码图像提供器。
 *
 */
public final class KaptchaImageProvider implements CaptchaImageProvider {

    private Log logger = LogFactory.getLog(KaptchaImageProvider.class);

    private static final int DEFAULT_CODE_LENGTH = 6;

    private static final int DEFAULT_IMAGE_WIDTH = 108;

    private static final int DEFAULT_IMAGE_HEIGHT = 32;

    /**
     * 16 characters, so a 6-character code has 16^6 = 16,777,216 possible values.
     */
    private static final char[] CODE_SET =
            {'a', 'c', 'd', 'f', 'g', 'h', 'k', 'p', 'x', 'y', '2', '3', '5', '6', '7', '8'};

    /**
     * 默认构造器。
     */
    public KaptchaImageProvider() {
        super();
    }

    private static class ConfigHolder {
        /**
         * Built when drawImage first touches ConfigHolder. The object is mutable, but drawImage
         * only uses it as a defaults table.
         */
        static Properties INSTANCE = createDefaultConfig();
    }

    private static Properties createDefaultConfig() {
        Properties props = new Properties();
        props.setProperty("kaptcha.border", "no");
        props.setProperty("kaptcha.textproducer.font.names", "Arial");
        props.setProperty("kaptcha.textproducer.font.size", "24");
        props.setProperty("kaptcha.textproducer.char.space", "1");
        // Kaptcha creates the distortion and noise producers from these class names.
        props.setProperty("kaptcha.obscurificator.impl", SimpleGimpy.class.getName());
        props.setProperty("kaptcha.noise.impl", SimpleNoise.class.getName());
        return props;
    }

    @Override
    public final TempFileObject execute(ServiceContext ctx) {
        // 随机生成验证码并写入会话上下文以便之后的比较操作使用
        String captchaCode = randomCode(DEFAULT_CODE_LENGTH);
        ctx.getToken().put(CAPTCHA_KEY, captchaCode);
        // 绘制验证码图片
        try {
            return new TempFileObject("captcha-image.png", drawImage(captchaCode,
                    DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT));
        } catch (IOException e) {
            logger.error("Cannot draw captcha image", e);
            return TempFileObject.NONE;
        }
    }

    /**
     * 产生指定长度的验证码字符串。
     *
     * @param codeLength 指定验证码长度。
     * @return 返回随机生成的指定长度验证码字符串。
     * @throws IllegalArgumentException 当指定长度小于 1 时抛出此异常。
     */
    public static String randomCode(int codeLength) {
        Validators.greaterThan(codeLength, "codeLength", 0);
        StringBuilder sb = new StringBuilder();
        Random rnd = new SecureRandom();
        for (int i = 0; i < codeLength; i++)
            sb.append(CODE_SET[rnd.nextInt(CODE_SET.length)]);
        return sb.toString();
    }

    /**
     * 绘制验证码图像。
     *
     * @param captchaCode 待绘制成图像的验证码字符串。
     * @param width 目标图像宽度。
     * @param height 目标图像高度。
     * @return 返回目标图像的二进制数据。
     * @throws IOException 在绘制过程中抛出此异常代表图像绘制失败。
     * @throws IllegalArgumentException 当待绘制的验证码为空或宽度高度小于 10 时抛出此异常。
     */
    public static byte[] drawImage(final String captchaCode, final int width, final int height)
            throws IOException {
        Validators.notBlank(captchaCode, "captchaCode");
        Validators.greaterThan(width, "width", 10);
        Validators.greaterThan(height, "height", 10);

        // 创建 Kaptcha 默认配置的可生成器
        Producer producer = new DefaultKaptcha();
        // 修正图像尺寸参数
        Properties props = new Properties(ConfigHolder.INSTANCE);
        props.setProperty("kaptcha.image.width", String.valueOf(width));
        props.setProperty("kaptcha.image.height", String.valueOf(height));
        ((Configurable) producer).setConfig(new Config(props));
        // 生成的图片则是使用 PNG 格式编码
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // The text is trimmed before drawing. Codes from randomCode contain no spaces, so for
            // execute the drawn text matches the stored code.
            ImageIO.write(producer.createImage(captchaCode.trim()), "PNG", output);
        } finally {
            IOUtils.closeQuietly(output);
        }
        return output.toByteArray();
    }
}
