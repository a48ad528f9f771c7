package org.xx.armory.security;

import org.xx.armory.services.ServiceContext;
import org.xx.armory.web.TempFileObject;

/**
 * 验证码图片绘制接口。
 * <p/>
 * 验证码数据存放在 {@link org.xx.armory.services.ServiceContext}\ 中，其键值为 {@code CaptchaImageProvider.CAPTCHA_KEY}，该常量被声明为
 * {@value org.xx.armory.security.CaptchaImageProvider#CAPTCHA_KEY}\ 。
 */
public interface CaptchaImageProvider {

  /**
   * 验证码图片数据键值。
   */
  String CAPTCHA_KEY = "__captcha__";

  /**
   * 绘制验证码图片并返回。
   *
   * @param context 当前服务执行上下文，供存放验证码图片数据，非 {@code null}。
   * @return 绘制的验证码图片，非 {@code null}。
   */
  TempFileObject execute(ServiceContext context);
}
