/*
 * Abstract SAX-based parser that feeds XML events to a subclass-supplied ElementHandler and lets
 * that handler include further files by calling back in. parse(String, ...) resolves the name
 * against the directory of the file on top of the source-file stack. It rejects missing files and
 * files already on that stack, pushes the file and streams it into parse(InputStream, ...). That
 * method makes a SAX parser from the factory configured once in the constructor. It forwards
 * start, text and end events to the handler, each tagged with the current file's path and locator
 * position. Subclasses keep builder state on the shared object stack via push, peek and pop, and
 * this stack persists across nested files.
 */
package org.xx.armory.objectparser.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xx.armory.commons.Validators;
import org.xx.armory.logging.LogContext;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;
import org.xx.armory.objectparser.ParsedObjectBuilder;
import org.xx.armory.objectparser.ParserException;
import org.xx.armory.objectparser.SourceFileParser;

/**
 * {@link org.xx.armory.objectparser.SourceFileParser}\ 的抽象 XML 实现基类。支持 XML 上的文件包含指令。
 *
 * @param <T> 可解析的文件类型。
 */
public abstract class XMLFileParser<T extends ParsedObject> implements SourceFileParser<T> {
  /**
   * Stack of files being parsed; the top is the innermost file, and included files are pushed
   * above the file that includes them.
   */
  private final Deque<File> sourceFiles;
  private final LogContext logContext;
  private final SAXParserFactory parserFactory;
  /**
   * Builder stack owned by subclasses through push, peek and pop; it is not reset between files,
   * so builders opened in an outer file remain visible while an included file is parsed.
   */
  private final Deque<ParsedObjectBuilder<?>> objects;

  /**
   * 指定输出日志接口构造一个 {@code XMLFileParser} 实例。
   *
   * @param logContext 日志输出接口，非 {@code null}。
   * @throws NullPointerException 若 {@code logContext} 为 {@code null}。
   */
  public XMLFileParser(final LogContext logContext) {
    if (logContext == null)
      throw new NullPointerException("logContext");

    this.logContext = logContext;
    sourceFiles = new ArrayDeque<>();
    objects = new ArrayDeque<>();

    SAXParserFactory factory = SAXParserFactory.newInstance();

    factory.setNamespaceAware(true);
    factory.setValidating(false);

    // 禁止加载外部实体。
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException | SAXException e) {
      // 解析器不支持这些特性时保持默认设置。
    }

    // Called from this constructor, so an override runs before the subclass's own field
    // initializers and must not depend on them.
    Schema schema = schema();

    if (schema != null)
      factory.setSchema(schema);

    parserFactory = factory;
  }

  /**
   * 获取供 Parser 验证源文件正确性的 Schema 实例。在构造时调用。
   *
   * @return Schema 实例，可能为 {@code null}。
   */
  protected Schema schema() {
    return null;
  }

  /**
   * 获取当前解析的文件栈。
   *
   * @return 当前解析的文件栈，非 {@code null}。
   */
  protected final Deque<File> getSourceFiles() {
    return sourceFiles;
  }

  // 获取当前的日志输出接口。
  protected final LogContext getLogContext() {
    return logContext;
  }

  /**
   * 获取当前使用的 Element 处理器。
   *
   * @param output 解析结果输出容器。非 {@code null}。
   * @return Element 处理器，非 {@code null}。
   */
  protected abstract ElementHandler getHandler(Collection<? super T> output);

  // 获取栈顶元素。
  protected final ParsedObjectBuilder<?> peek() {
    return objects.peek();
  }

  // 弹出栈顶元素。
  protected final ParsedObjectBuilder<?> pop() {
    return objects.pop();
  }

  // 将元素压入栈。
  protected final void push(final ParsedObjectBuilder<?> builder) {
    objects.push(builder);
  }

  // 获取当前正在被解析的文件。
  protected final File getCurrentFile() {
    return sourceFiles.peek();
  }

  @Override
  public void parse(final String fileName, final Collection<? super T> output) {
    String sfileName = Validators.checkString(fileName, "fileName");
    File aFile;

    // Relative names resolve against the including file's directory, e.g. "sub/a.xml" inside
    // "conf/main.xml" becomes "conf/sub/a.xml"; with no file on the stack or no parent, the name
    // is used as given.
    if (!getSourceFiles().isEmpty()) {
      File lastFile = getSourceFiles().peek();

      if (lastFile.getParent() == null)
        aFile = new File(sfileName);
      else
        aFile = new File(lastFile.getParent(), sfileName);
    } else {
      aFile = new File(sfileName);
    }

    if (!aFile.isFile())
      throw new ParserException(String.format("Cannot load file \"%s\".", aFile));

    // Stops include cycles such as a.xml including b.xml including a.xml; File equality compares
    // path strings, so the same file reached through a different path is not caught.
    if (getSourceFiles().contains(aFile))
      throw new ParserException(String.format("Duplicated file \"%s\".", aFile));

    // Pushed before parsing so event callbacks and nested includes see this file as current; the
    // pop at the end of the finally block restores the stack on success or failure.
    getSourceFiles().push(aFile);

    InputStream aFileStream = null;

    try {
      aFileStream = new BufferedInputStream(new FileInputStream(aFile));
      getLogContext().verbose("Parsing file \"%s\"...", aFile.getAbsolutePath());
      getLogContext().indent();
      // The inner finally restores log indentation even when parsing throws.
      try {
        parse(aFileStream, output);
      } finally {
        getLogContext().unindent();
      }
      getLogContext().verbose("Parsed file \"%s\".", aFile.getAbsolutePath());
    } catch (FileNotFoundException e) {
      // Covers a file that passes the isFile check but cannot be opened.
      throw new ParserException(String.format("Cannot load file \"%s\".", aFile));
    } finally {
      IOUtils.closeQuietly(aFileStream);
      getSourceFiles().pop();
    }
  }

  @Override
  public final void parse(final InputStream stream, final Collection<? super T> output) {
    final List<SAXParseException> warnings = new ArrayList<>();

    try {
      // A fresh parser per call lets a handler start a nested parse while the outer document is
      // still being read.
      SAXParser parser = parserFactory.newSAXParser();
      // The handler is obtained per call with this call's output, so each nested file reports into
      // whatever collection its own parse call supplied.
      final ElementHandler handler = getHandler(output);

      parser.parse(new BufferedInputStream(stream), new DefaultHandler() {
        private Locator locator;

        // 获取当前解析元素行列位置信息。
        private LineInfo getLineInfo() {
          // Read on every event, so the path always reflects the innermost file; a bare stream
          // parse with no file on the stack reports path "?". Canonical path is preferred, falling
          // back to the absolute path on IOException.
          File currentFile = getCurrentFile();

          if (currentFile == null)
            return new LineInfo("?", locator.getLineNumber(), locator.getColumnNumber());

          try {
            return new LineInfo(currentFile.getCanonicalPath(), locator.getLineNumber(), locator.getColumnNumber());
          } catch (IOException ie) {
            return new LineInfo(currentFile.getAbsolutePath(), locator.getLineNumber(), locator.getColumnNumber());
          }
        }

        // 保存当前文件的定位器。
        @Override
        public void setDocumentLocator(final Locator locator) {
          this.locator = locator;
        }

        @Override
        public void startElement(
          final String uri,
          final String localName,
          final String qName,
          final Attributes attributes
        ) throws SAXException {
          // With the factory namespace-aware, localName is the name without any prefix.
          handler.startElement(getLineInfo(), localName, attributes);
        }

        @Override
        public void characters(
          final char[] ch,
          final int start,
          final int length
        ) throws SAXException {
          // SAX may split one run of text across several characters calls, so the handler can
          // receive it in pieces.
          handler.text(getLineInfo(), new String(ch, start, length));
        }

        @Override
        public void endElement(
          final String uri,
          final String localName,
          final String qName
        ) throws SAXException {
          handler.endElement(getLineInfo(), localName);
        }

        @Override
        public void error(final SAXParseException e) throws SAXException {
          // Rethrowing makes recoverable errors, including schema validation errors, abort the
          // parse like fatal ones.
          throw e;
        }

        @Override
        public void fatalError(final SAXParseException e) throws SAXException {
          throw e;
        }

        @Override
        public void warning(final SAXParseException e) throws SAXException {
          // Warnings are recorded rather than thrown, so parsing continues past them.
          warnings.add(e);
        }
      });
    } catch (SAXParseException e) {
      // Builds the path for the error message from the current file, using "???" when there is
      // none or no path can be obtained.
      File cf = getCurrentFile();
      String fpath;

      if (cf == null) {
        fpath = "???";
      } else {
        try {
          fpath = getCurrentFile().getCanonicalPath();
        } catch (IOException ie) {
          try {
            fpath = getCurrentFile().getAbsolutePath();
          } catch (Exception e2) {
            fpath = "???";
          }
        }
      }

      // An error at row 12, column 5 of /conf/a.xml yields the message "Failed to parse file at
      // /conf/a.xml(12:5)."
      throw new ParserException(new LineInfo(fpath, e.getLineNumber(), e.getColumnNumber()), e);
    } catch (Exception e) {
      // Any other failure, including a ParserException thrown by the handler, is wrapped with the
      // generic message and kept as the cause.
      throw new ParserException(e);
    }
  }

  /**
   * XML 解析元素处理器。
   */
  protected interface ElementHandler {

    /**
     * 遇到元素的开始。
     *
     * @param lineInfo  当前文件行列信息。非 {@code null}。
     * @param localName 该元素的本体名，非 {@code null}。
     * @param attrs     该元素的属性集合，非 {@code null}。
     */
    void startElement(LineInfo lineInfo, String localName, Attributes attrs);

    /**
     * 当元素内有文字时的回调。
     *
     * @param lineInfo 当前文件行列信息。非 {@code null}。
     * @param text     文字数据，非 {@code null}。
     */
    void text(LineInfo lineInfo, String text);

    /**
     * 遇到元素的末尾。
     *
     * @param lineInfo  当前文件行列信息。非 {@code null}。
     * @param localName 该元素的本体名，非 {@code null}。
     */
    void endElement(LineInfo lineInfo, String localName);
  }
}
