/*
 * Kaptcha noise producer that draws one 2-pixel, anti-aliased line in the configured noise color
 * along a random cubic Bezier curve. The four factors fix the x positions of the start point, the
 * two control points and the end point as fractions of the image width. Each y is a fresh random
 * fraction of the height. The curve is flattened into straight segments that are drawn one by one.
 */
package org.xx.armory.security.impl;

import com.google.code.kaptcha.NoiseProducer;
import com.google.code.kaptcha.util.Configurable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.Random;

/**
 * 自定义的干扰线实现，沿一条随机的三次曲线绘制干扰线。
 *
 */
public class SimpleNoise extends Configurable implements NoiseProducer {

    @Override
    public void makeNoise(BufferedImage image, float factorOne, float factorTwo, float factorThree,
            float factorFour)
    {
        Color color = getConfig().getNoiseColor();
        int width = image.getWidth();
        int height = image.getHeight();
        Random rand = new Random();
        // Fractions are truncated to pixels: with width 108 and factorOne 0.1, x0 = (int) 10.8 =
        // 10.
        int x0 = (int) (width * factorOne);
        int y0 = (int) (height * rand.nextFloat());
        int xc1 = (int) (width * factorTwo);
        int yc1 = (int) (height * rand.nextFloat());
        int xc2 = (int) (width * factorThree);
        int yc2 = (int) (height * rand.nextFloat());
        int x1 = (int) (width * factorFour);
        int y1 = (int) (height * rand.nextFloat());
        CubicCurve2D cc = new CubicCurve2D.Float(x0, y0, xc1, yc1, xc2, yc2, x1, y1);
        // Flatness 2.0 breaks the curve into a MOVETO followed by LINETO segments that stay within
        // 2 pixels of the true curve. The null transform leaves the coordinates unchanged.
        PathIterator pi = cc.getPathIterator(null, 2.0);
        Graphics2D graph = (Graphics2D) image.getGraphics();
        try {
            graph.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON));
            graph.setColor(color);
            graph.setStroke(new BasicStroke(2));
            // Starts from the curve's first point. Each LINETO draws from the previous point and
            // then makes its own end the new previous point.
            int xp = (int) cc.getX1();
            int yp = (int) cc.getY1();
            while (!pi.isDone()) {
                float[] coords = new float[6];
                switch (pi.currentSegment(coords)) {
                    case PathIterator.SEG_MOVETO:
                        xp = (int) coords[0];
                        yp = (int) coords[1];
                        break;
                    case PathIterator.SEG_LINETO:
                        int xn = (int) coords[0];
                        int yn = (int) coords[1];
                        graph.drawLine(xp, yp, xn, yn);
                        xp = xn;
                        yp = yn;
                        break;
                    // A flattened iterator emits no curve segments, and any segment other than
                    // MOVETO or LINETO is skipped.
                    default:
                        break;
                }
                pi.next();
            }
        } finally {
            // Disposing in finally releases the graphics context even if drawing throws.
            graph.dispose();
        }
    }
}
