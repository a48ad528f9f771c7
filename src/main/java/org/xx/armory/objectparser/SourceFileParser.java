package org.xx.armory.objectparser;

import java.io.InputStream;
import java.util.Collection;

/**
 * 源文件解析器。
 *
 * @param <T> 可解析的文件类型。
 */
public interface SourceFileParser<T extends ParsedObject> {

  /**
   * 加载文件并生成对象。
   *
   * @param fileName 文件名，若为相对路径则相对于上次解析的文件路径，非 {@code null}。
   * @param output   输出参数，解析结果，非 {@code null}。
   * @throws NullPointerException 若 {@code fileName} 或 {@code output} 为 {@code null}。
   * @throws ParserException      文件加载失败。
   */
  void parse(String fileName, Collection<? super T> output);

  /**
   * 从输入流中加载并解析对象。本方法主要用于递归调用。某些文件解析实现可能不支持本方法。
   *
   * @param in     输入流，非 {@code null}，若已打开则使用完毕后本方法不保证关闭。
   * @param output 输出参数，解析结果，非 {@code null}。不支持本方法的文件解析实现可能对本参数传入 {@code null}。
   * @throws NullPointerException 若 {@code in} 为 {@code null}。
   * @throws ParserException      文件加载失败。
   */
  void parse(InputStream in, Collection<? super T> output);
}
