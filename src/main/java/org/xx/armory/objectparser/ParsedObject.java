/*
 * Base for parsed objects holding their source position; a null position becomes path "?" at row
 * 0, column 0.
 */
package org.xx.armory.objectparser;

/**
 * 文件解析对象的基类。
 */
public abstract class ParsedObject {
  private LineInfo lineInfo;

  protected ParsedObject(final LineInfo lineInfo) {
    this.lineInfo = (lineInfo == null) ? new LineInfo("?", 0, 0) : lineInfo;
  }

  /**
   * 获取该对象的源文件行列号信息。
   *
   * @return 该对象的源文件行列号信息，非 {@code null}。
   */
  public final LineInfo getLineInfo() {
    return lineInfo;
  }
}
