package org.xx.armory.security.impl;

import com.google.code.kaptcha.GimpyEngine;
import com.google.code.kaptcha.util.Configurable;

import java.awt.image.BufferedImage;

/**
 * 自定义的变形实现，不扭曲文字，只在图像上绘制配置的干扰线。
 *
 */
public class SimpleGimpy extends Configurable implements GimpyEngine {

    /**
     * Draws the configured noise on the given image in place and returns that same image; the text
     * is never distorted.
     */
    @Override
    public BufferedImage getDistortedImage(BufferedImage baseImage) {
        // Kaptcha draws no noise by itself; the gimpy engine is the one to call the noise producer.
        getConfig().getNoiseImpl().makeNoise(baseImage, .1f, .3f, .7f, .9f);
        return baseImage;
    }
}
