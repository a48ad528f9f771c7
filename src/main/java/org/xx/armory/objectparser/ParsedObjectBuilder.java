package org.xx.armory.objectparser;

/**
 * 文件解析对象的构建器基类。
 *
 * @param <T> 构建的对象类型。
 */
public abstract class ParsedObjectBuilder<T extends ParsedObject> {
  private LineInfo lineInfo;

  /**
   * 构造一个 {@code ParsedObjectBuilder} 实例。
   */
  protected ParsedObjectBuilder() {
  }

  /**
   * 设置被构建对象的源文件行列号信息。
   *
   * @param lineInfo 源文件行列号信息。
   * @return 此构建器的引用。
   */
  public ParsedObjectBuilder<T> setLineInfo(final LineInfo lineInfo) {
    // May be set again, and the last value wins. Returns this so calls can be chained.
    this.lineInfo = lineInfo;
    return this;
  }

  /**
   * 获取被构建对象的源文件行列号信息。
   *
   * @return 源文件行列号信息，未设置时为 {@code null}。
   */
  public LineInfo getLineInfo() {
    return lineInfo;
  }

  /**
   * 构建对象。
   *
   * @return 构建的对象。
   */
  public abstract T build();
}
