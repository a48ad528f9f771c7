/*
 * Generates a four-character captcha, stores it in the session token under CAPTCHA_KEY and returns
 * it as a 60x24 PNG. execute calls randomCode, then drawImage. drawImage renders the text at the
 * natural size of a 48-point bold serif font and adds three parallel noise lines. It then draws
 * that image onto a transparent canvas of the requested size through a random scale-and-shear
 * transform from xform. A drawing failure is logged and becomes TempFileObject.NONE.
 */
package org.xx.armory.security.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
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
 * 默认的验证码图像提供器实现。
 *
 */
public final class DefaultCaptchaImageProvider implements CaptchaImageProvider {

    private Log logger = LogFactory.getLog(DefaultCaptchaImageProvider.class);

    private static final int DEFAULT_CODE_LENGTH = 4;

    private static final int DEFAULT_IMAGE_WIDTH = 60;

    private static final int DEFAULT_IMAGE_HEIGHT = 24;

    private static final AffineTransform IDENTITY_TRANS = new AffineTransform();

    /**
     * An identity transform with anti-aliasing on and fractional metrics off, used only to measure
     * the text bounds in drawImage.
     */
    private static final FontRenderContext PRIMARY_CONTEXT = new FontRenderContext(IDENTITY_TRANS, true,
            false);

    private static final Font PRIMARY_FONT = new Font("Serif", Font.BOLD, 48);

    /**
     * 32 characters: the letters A to Z without L and O, and the digits 2 to 9.
     */
    private static final char[] CODE_SET =
            {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'M', 'N', 'P', 'Q', 'R', 'S', 'T',
                    'U', 'V', 'W', 'X', 'Y', 'Z', '2', '3', '4', '5', '6', '7', '8', '9'};

    /**
     * 默认构造器。
     */
    public DefaultCaptchaImageProvider() {
        super();
    }

    @Override
    public final TempFileObject execute(ServiceContext ctx) {
        // 随机生成验证码并写入会话上下文以便之后的比较操作使用
        String captchaCode = randomCode(DEFAULT_CODE_LENGTH);
        // The code is stored before drawing, so it remains in the token even when drawing fails
        // and NONE is returned.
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
        // Rejects lengths that are not greater than 0. Each character is picked uniformly from
        // CODE_SET with SecureRandom, so a 4-character code has 32^4 = 1,048,576 possible values.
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

        // 30% 到 70% 之间的一个随机小数
        final Random rnd = new Random();
        // lineY1 lies in [0.3, 0.7). The noise line runs from height*lineY1 at the left edge to
        // height*(1-lineY1) at the right, so 0.35 gives a line sloping from 35% to 65% of the
        // height.
        final double lineY1 = rnd.nextDouble() * 0.4 + 0.3;
        // 先获得文本尺寸
        final Rectangle2D rect1 = PRIMARY_FONT.getStringBounds(captchaCode, PRIMARY_CONTEXT);
        // 在原始尺寸的图像上绘制验证码以及辅助信息
        final BufferedImage imageCode = new BufferedImage((int) rect1.getWidth(),
                (int) rect1.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D gCode = imageCode.createGraphics();
        // 背景色
        gCode.setColor(Color.WHITE);
        gCode.fillRect(0, 0, (int) rect1.getWidth(), (int) rect1.getHeight());
        // 文本
        gCode.setColor(Color.BLUE);
        gCode.setFont(PRIMARY_FONT);
        gCode.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The string bounds have a negative Y equal to the ascent above the baseline, so -getY()
        // puts the baseline low enough that the tallest glyph reaches the top edge.
        double baseY = -rect1.getY();
        gCode.drawString(captchaCode, 0, (int) baseY);
        // 绘制三条平行的干扰线
        int x2 = (int) rect1.getWidth();
        int y1 = (int) (rect1.getHeight() * lineY1);
        int y2 = (int) (rect1.getHeight() * (1 - lineY1));
        gCode.drawLine(0, y1, x2, y2);
        // Repeating the line one pixel above and one below makes the noise band three pixels
        // thick.
        gCode.drawLine(0, y1 - 1, x2, y2 - 1);
        gCode.drawLine(0, y1 + 1, x2, y2 + 1);
        gCode.dispose();

        // 创建透明背景的目标图像，并将原图经仿射变换后绘制到目标图像上
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // Color 0xFFFFFF with hasAlpha true has alpha 0, so the ARGB canvas is fully transparent
        // wherever the transformed text image does not cover it.
        g.setColor(new Color(0xFFFFFF, true));
        g.fillRect(0, 0, width, height);
        // Shrinks the large text-sized image to width x height and shears it, so the source size
        // only has to be measured, not chosen.
        g.drawRenderedImage(imageCode, xform(rect1.getWidth(), rect1.getHeight(), width, height));

        g.dispose();
        // 创建的图片则是使用 PNG 格式编码
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "PNG", output);
        } finally {
            // Closing a ByteArrayOutputStream does not discard its buffer, so toByteArray below
            // still returns the encoded PNG.
            IOUtils.closeQuietly(output);
        }
        return output.toByteArray();
    }

    private static AffineTransform xform(double w1, double h1, double w2, double h2) {
        double SHEARING_K = 0.1;
        Random rnd = new Random();
        // The lowest bit of a random int picks each tilt direction about half the time.
        boolean shift = (rnd.nextInt() & 0x01) == 0;
        double shearingX = SHEARING_K * w2 / h1;
        // The X scale uses only 90% of the target width, and the shear adds up to 10% more. When
        // shift is false, the 10% offset and the negative shear tilt the image the other way while
        // keeping it inside the frame. The shear applies to source rows, so for a 60-pixel width
        // the full source height moves by 0.1*60 = 6 pixels.
        return new AffineTransform(w2 * (1 - SHEARING_K) / w1, 0, shift ? shearingX : -shearingX, h2 / h1, shift
                ? 0 : w2 * SHEARING_K,
                0);
    }
}
