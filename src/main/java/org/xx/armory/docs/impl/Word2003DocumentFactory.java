package org.xx.armory.docs.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.docs.Breaker;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.DocumentFactory;
import org.xx.armory.docs.HyperLink;
import org.xx.armory.docs.Paragraph;
import org.xx.armory.docs.Table;
import org.xx.armory.docs.TableCell;
import org.xx.armory.docs.TableRow;
import org.xx.armory.docs.Text;

/**
 * Reads Word 2003 XML (WordprocessingML, root w:wordDocument) through StAX into the same model the
 * HTML loader builds: a paragraph's style becomes its class, a bold run is a Text of class "strong",
 * w:br a Breaker, w:hlink a HyperLink, w:tbl a Table whose cells take their width from w:tcW and
 * whose unstyled paragraphs get the class [TD]. Only the body is read; headers and footers are not.
 */
public final class Word2003DocumentFactory extends DocumentFactory {
	private static final String WORDML_NS = "http://schemas.microsoft.com/office/word/2003/wordml";

	private Log logger = LogFactory.getLog(Word2003DocumentFactory.class);

	public Word2003DocumentFactory() {
		this(false);
	}
	
	/**
	 * The debugMode flag is accepted but not stored.
	 */
	public Word2003DocumentFactory(boolean debugMode) {
	}

	@Override
	public Document load(InputStream stream) throws IOException {
		XMLInputFactory factory = XMLInputFactory.newFactory();
		factory.setProperty(XMLInputFactory.IS_COALESCING, true);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

		Document ret = new Document();
		XMLStreamReader reader = null;
		try {
			// The encoding comes from the XML declaration.
			reader = factory.createXMLStreamReader(stream);
			while (reader.hasNext()) {
				reader.next();
				if (reader.isStartElement() && "body".equals(wordName(reader))) {
					loadBlocks(reader, ret);
					break;
				}
			}
			return ret;
		} catch (XMLStreamException | FactoryConfigurationError e) {
			throw new IOException(e);
		} finally {
			try {
				// The caller keeps ownership of the stream.
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				logger.debug("Failed to close reader", e);
			}
		}
	}

	/**
	 * Adds the paragraphs and tables under the current element; other elements such as wx:sect are
	 * read through, and w:sectPr (page setup, headers and footers) is skipped.
	 */
	private static void loadBlocks(XMLStreamReader reader, Document doc) throws XMLStreamException {
		while (nextChild(reader)) {
			final String name = wordName(reader);
			if ("p".equals(name)) {
				doc.add(loadParagraph(reader, ""));
			} else if ("tbl".equals(name)) {
				doc.add(loadTable(reader));
			} else if ("sectPr".equals(name)) {
				skipElement(reader);
			} else {
				loadBlocks(reader, doc);
			}
		}
	}

	/**
	 * Reads a w:p; the style (w:pPr/w:pStyle) replaces defaultClassName. Runs are found at any depth
	 * and only w:t text is kept; w:sectPr, w:footnote and w:endnote are skipped.
	 */
	private static Paragraph loadParagraph(XMLStreamReader reader, String defaultClassName) throws XMLStreamException {
		String className = defaultClassName;
		final List<Text> texts = new ArrayList<Text>();
		boolean bold = false;
		String url = null;
		StringBuilder linkText = null;
		boolean linkBold = false;
		int depth = 0;
		while (reader.hasNext()) {
			reader.next();
			if (reader.isStartElement()) {
				final String name = wordName(reader);
				if ("t".equals(name)) {
					// Reads up to </w:t>, so depth is unchanged.
					final String text = reader.getElementText();
					if (url != null) {
						linkText.append(text);
						linkBold |= bold;
					} else {
						texts.add(new Text(bold ? "strong" : "", text));
					}
					continue;
				}
				if ("sectPr".equals(name) || "footnote".equals(name) || "endnote".equals(name)) {
					// A section's headers and footers, footnotes and endnotes are not body text.
					skipElement(reader);
					continue;
				}
				depth++;
				if ("pStyle".equals(name)) {
					className = wordAttribute(reader, "val");
				} else if ("r".equals(name)) {
					bold = false;
				} else if ("b".equals(name)) {
					bold = !"off".equals(wordAttribute(reader, "val"));
				} else if ("br".equals(name)) {
					texts.add(new Breaker());
				} else if ("hlink".equals(name)) {
					url = wordAttribute(reader, "dest");
					linkText = new StringBuilder();
					linkBold = false;
				}
			} else if (reader.isEndElement()) {
				if (depth == 0) {
					break; // </w:p>
				}
				depth--;
				if ("hlink".equals(wordName(reader))) {
					texts.add(new HyperLink(linkBold ? "strong" : "", linkText.toString(), url));
					url = null;
				}
			}
		}

		final Paragraph p = new Paragraph(className);
		for (Text text : texts) {
			p.add(text);
		}
		return p;
	}

	private static Table loadTable(XMLStreamReader reader) throws XMLStreamException {
		final Table table = new Table("");
		while (nextChild(reader)) {
			if ("tr".equals(wordName(reader))) {
				final TableRow row = new TableRow("");
				while (nextChild(reader)) {
					if ("tc".equals(wordName(reader))) {
						row.add(loadTableCell(reader));
					} else {
						skipElement(reader);
					}
				}
				table.add(row);
			} else {
				skipElement(reader);
			}
		}
		return table;
	}

	/**
	 * Reads a w:tc: colspan from w:gridSpan, width from w:tcW, and its w:p children with the default
	 * class [TD]; nested tables are skipped.
	 */
	private static TableCell loadTableCell(XMLStreamReader reader) throws XMLStreamException {
		int colspan = 0;
		int width = 0;
		final List<Paragraph> paras = new ArrayList<Paragraph>();
		while (nextChild(reader)) {
			final String name = wordName(reader);
			if ("tcPr".equals(name)) {
				while (nextChild(reader)) {
					if ("tcW".equals(wordName(reader))) {
						width = Integer.parseInt(wordAttribute(reader, "w"));
					} else if ("gridSpan".equals(wordName(reader))) {
						colspan = Integer.parseInt(wordAttribute(reader, "val"));
					}
					skipElement(reader);
				}
			} else if ("p".equals(name)) {
				paras.add(loadParagraph(reader, "[TD]"));
			} else {
				skipElement(reader);
			}
		}

		final TableCell cell = new TableCell("", colspan, 0, width);
		cell.addAll(paras);
		return cell;
	}

	/**
	 * Moves to the next child of the current element and returns true, or to the element's end tag
	 * and returns false. Must be called on a start tag or on the end tag of a previous child.
	 */
	private static boolean nextChild(XMLStreamReader reader) throws XMLStreamException {
		while (reader.hasNext()) {
			reader.next();
			if (reader.isStartElement()) {
				return true;
			} else if (reader.isEndElement()) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Must be called on a start tag; leaves the reader on the matching end tag.
	 */
	private static void skipElement(XMLStreamReader reader) throws XMLStreamException {
		int depth = 0;
		while (reader.hasNext()) {
			reader.next();
			if (reader.isStartElement()) {
				depth++;
			} else if (reader.isEndElement()) {
				if (depth == 0) {
					break;
				}
				depth--;
			}
		}
	}

	/**
	 * The local name of the current element when it is in the WordprocessingML namespace, else null.
	 */
	private static String wordName(XMLStreamReader reader) {
		return WORDML_NS.equals(reader.getNamespaceURI()) ? reader.getLocalName() : null;
	}

	/**
	 * The value of a w: attribute of the current element; empty when absent.
	 */
	private static String wordAttribute(XMLStreamReader reader, String name) {
		final String value = reader.getAttributeValue(WORDML_NS, name);
		return value == null ? "" : value;
	}
}
