package org.xx.armory.objectparser;

/**
 * 源文件中的行列位置信息。
 * <p>
 * 此类的对象不可变。
 * </p>
 */
public final class LineInfo {
  /**
   * 未知的位置。
   */
  public static final LineInfo UNKONWN = new LineInfo("?", 0, 0);

  private final String path;
  private final int rowNumber;
  private final int colNumber;

  /**
   * 构造一个 {@code LineInfo} 实例。
   *
   * @param path      源文件路径。
   * @param rowNumber 行号。
   * @param colNumber 列号。
   */
  public LineInfo(final String path, final int rowNumber, final int colNumber) {
    // Values are stored unchecked. The unknown position uses "?" for the path and 0 for both
    // numbers.
    this.path = path;
    this.rowNumber = rowNumber;
    this.colNumber = colNumber;
  }

  /**
   * 获取源文件路径。
   *
   * @return 源文件路径。
   */
  public String getPath() {
    return path;
  }

  /**
   * 获取行号。
   *
   * @return 行号。
   */
  public int getRowNumber() {
    return rowNumber;
  }

  /**
   * 获取列号。
   *
   * @return 列号。
   */
  public int getColNumber() {
    return colNumber;
  }

  @Override
  public String toString() {
    // The path is printed as given, null included: "a.db", 12, 5 gives "a.db(12:5)".
    return String.format("%s(%d:%d)", path, rowNumber, colNumber);
  }
}
