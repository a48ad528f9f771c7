package org.xx.armory.objectparser;

/**
 * 文件解析中发生异常时引发的异常。
 */
public class ParserException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * 构造一个指定异常原因的 {@code ParserException} 实例。
   *
   * @param message 异常原因。
   */
  public ParserException(final String message) {
    super(message);
  }

  /**
   * 构造一个指定行列号的 {@code ParserException} 实例。
   *
   * @param lineInfo 行列号对象。
   * @throws NullPointerException 若 {@code lineInfo} 为 {@code null}。
   */
  public ParserException(final LineInfo lineInfo) {
    // The message embeds path, row and column from lineInfo, so a null lineInfo throws
    // NullPointerException here before the exception exists.
    super(String.format("Failed to parse file at %s(%d:%d).", lineInfo.getPath(), lineInfo.getRowNumber(), lineInfo.getColNumber()));
  }

  /**
   * 构造一个包含异常起因（引发异常的异常）的 {@code ParserException} 实例。
   *
   * @param lineInfo 行列号对象。
   * @param cause    异常起因。
   * @throws NullPointerException 若 {@code lineInfo} 为 {@code null}。
   */
  public ParserException(final LineInfo lineInfo, final Throwable cause) {
    // Same message format as the single-argument form; the cause is kept so the underlying parse
    // error stays in the stack trace.
    super(String.format("Failed to parse file at %s(%d:%d).", lineInfo.getPath(), lineInfo.getRowNumber(), lineInfo.getColNumber()), cause);
  }

  /**
   * 构造一个包含异常起因（引发异常的异常）的 {@code ParserException} 实例。
   *
   * @param cause 异常起因。
   */
  public ParserException(final Throwable cause) {
    // Used when no position is known; the message carries no file or line.
    super("Failed to parse file.", cause);
  }
}
