/*
 * Turns a Document of paragraphs and tables into a PDF with iText, styling each element from
 * CSS-like property maps keyed by class name and filling ${name} placeholders from a
 * TemplateContext. render walks the top-level blocks and hands each to createPdfParagraph or
 * createPdfTable, and tables call createPdfParagraph for every paragraph in a cell. Properties
 * cascade: the inherited set is extended by an element's classes, and a paragraph's result is
 * extended again by each text's classes. Array values make a table row repeat, through the
 * repeatCount and maxRepeatCount fields that the two builders share.
 */
package org.xx.armory.docs.impl;

import com.itextpdf.text.Anchor;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.docs.Block;
import org.xx.armory.docs.Breaker;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.ElementProperties;
import org.xx.armory.docs.HyperLink;
import org.xx.armory.docs.Paragraph;
import org.xx.armory.docs.Table;
import org.xx.armory.docs.TableCell;
import org.xx.armory.docs.TableRow;
import org.xx.armory.docs.Template;
import org.xx.armory.docs.TemplateContext;
import org.xx.armory.docs.Text;

public class PdfTemplate implements Template, Closeable {
	private Log logger = LogFactory.getLog(PdfTemplate.class);
	/**
	 * Group 1 is a name of letters, digits or underscores in either case, and COMMENTS lets the
	 * pattern hold its own notes. The lookarounds reject a placeholder touching another $, { or },
	 * so "$${a}" and "${a}}" are left alone while "x${a}y" is replaced.
	 */
	private static final Pattern PLACE_HOLDER = Pattern.compile("(?<![\\$\\{\\}]) # Leading chars.\n"
			+ "\\$\\{([a-z0-9_]+)\\} # Placeholder name.\n"
			+ "(?![\\$\\{\\}]) # Tailing chars.\n", Pattern.COMMENTS | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final String title;
	private final String author;
	private final String subject;
	private final String[] keywords;
	private final Document doc;
	private final ElementProperties documentProperties;
	private final Map<String, ElementProperties> paragraphProperties;
	private final Map<String, ElementProperties> tableProperties;
	private final Map<String, ElementProperties> textProperties;
	/**
	 * Longest array length met while building the current row; createPdfParagraph raises it, and
	 * createPdfTable resets it per row and loops on it.
	 */
	private int maxRepeatCount;
	/**
	 * Zero-based pass over the current row, used as the index into array values. Outside tables it
	 * is 0, so array placeholders there give their first item.
	 */
	private int repeatCount;

	public PdfTemplate(Document doc, String title, String author, String subject,
			String[] keywords, ElementProperties documentProperties,
			Map<String, ElementProperties> paragraphProperties,
			Map<String, ElementProperties> tableProperties,
			Map<String, ElementProperties> textProperties) {
		Validators.notNull(doc, "doc");
		this.doc = doc;
		this.title = Validators.checkString(title);
		this.author = Validators.checkString(author);
		this.subject = Validators.checkString(subject);
		this.keywords = (keywords == null) ? new String[0] : keywords;
		// Without document properties the defaults hold only a font size of 9.
		this.documentProperties = (documentProperties == null)
				? new ElementProperties() {
					{
						put("font-size", 9);
					}
				}
				: documentProperties;
		// Missing maps become empty ones, so class lookups in props yield null entries instead of
		// failing.
		this.paragraphProperties = (paragraphProperties == null)
				? new HashMap<String, ElementProperties>()
				: paragraphProperties;
		this.tableProperties = (tableProperties == null)
				? new HashMap<String, ElementProperties>()
				: tableProperties;
		this.textProperties = (textProperties == null)
				? new HashMap<String, ElementProperties>()
				: textProperties;
		this.repeatCount = 0;
		this.maxRepeatCount = 0;
	}

	@Override
	public final String getTitle() {
		return title;
	}

	@Override
	public final String getAuthor() {
		return author;
	}

	@Override
	public final String getSubject() {
		return subject;
	}

	@Override
	public final String[] getKeywords() {
		return keywords;
	}

	@Override
	public void render(OutputStream out, TemplateContext context) throws IOException {
		com.itextpdf.text.Document pdfDoc = new com.itextpdf.text.Document();
		PdfWriter pdfWriter = null;
		try {
			pdfWriter = PdfWriter.getInstance(pdfDoc, out);
			pdfDoc.open();
			pdfDoc.addAuthor(author);
			pdfDoc.addTitle(title);
			pdfDoc.addSubject(subject);
			// Keywords are written as one string: {"PDF", "Template"} becomes "PDF, Template".
			pdfDoc.addKeywords(StringUtils.join(keywords, ", "));
			pdfDoc.addCreationDate();
			// Only top-level Paragraph and Table blocks are rendered; other block types are passed
			// over.
			for (Block b : doc) {
				if (b instanceof Paragraph) {
					pdfDoc.add(createPdfParagraph((Paragraph) b, documentProperties, context));
				} else if (b instanceof Table) {
					pdfDoc.add(createPdfTable((Table)b, documentProperties, context));
				}
			}
			// Closing the document writes the last page and the trailer, and closes the writer.
			pdfDoc.close();
		} catch (Exception e) {
			// Any failure, iText's unchecked exceptions included, reaches the caller wrapped in an
			// IOException.
			throw new IOException(e);
		} finally {
			// isOpen is false once the close in the try block has run, so a successful render is
			// not closed twice.
			if (pdfWriter != null && pdfDoc.isOpen()) {
				try {
					// After a failure the document is closed here; errors while closing are dropped
					// so they cannot hide the exception from the try block.
					pdfDoc.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Each Text becomes an Anchor, a line break, a page break or a styled Chunk once its
	 * placeholders are filled.
	 */
	private com.itextpdf.text.Paragraph createPdfParagraph(Paragraph p, ElementProperties inheritedProperties, TemplateContext context) throws DocumentException, IOException {
		com.itextpdf.text.Paragraph ret;
		if (p.isEmpty()) {
			ret = new com.itextpdf.text.Paragraph();
		} else {
			ret = new com.itextpdf.text.Paragraph();
		}
		ElementProperties pp = ElementProperties
				.extend(inheritedProperties, props(paragraphProperties, p.getClassName()));
		ret.setAlignment(alignment(pp.getString("text-align")));
		ret.setFirstLineIndent(pp.getFloat("text-indent"));
		ret.setIndentationLeft(pp.getFloat("margin-left"));
		ret.setIndentationRight(pp.getFloat("margin-right"));
		ret.setSpacingAfter(pp.getFloat("margin-bottom"));
		ret.setSpacingBefore(pp.getFloat("margin-top"));
		// Line height is one and a half times the font size: 12 gives 18.
		ret.setLeading(pp.getFloat("font-size") * 1.5f);
		// Identity-H with an embedded font lets any Unicode text, CJK included, be drawn. One base
		// font serves every text in the paragraph, and only size, weight and color vary per text.
		BaseFont bf = BaseFont.createFont((String) pp.get("font-family"),
				BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
		for (Text textElement : p) {
			final ElementProperties ep = ElementProperties
					.extend(pp, props(textProperties, textElement.getClassName()));
			final float fontSize = ep.getFloat("font-size");
			// Italic is never set here; bold comes from font-weight and the color from bcolor.
			Font font = new Font(bf, fontSize,
					style(bold(ep.getString("font-weight")), false),
					bcolor(ep.getInteger("color")));
			String text = textElement.getText();
			StringBuilder buf = new StringBuilder();
			int pos = 0;
			Matcher matcher = PLACE_HOLDER.matcher(text);
			// Copies the text between matches and replaces each placeholder: "日期：${Date}，" with
			// Date = "1995-3-4" becomes "日期：1995-3-4，".
			while (matcher.find()) {
				buf.append(text.substring(pos, matcher.start()));
				final String key = matcher.group(1);
				Object value = context.get(key);
				if (value != null && value.getClass().isArray()) {
					// Array values yield one item per repetition of the enclosing table row.
					int length = Array.getLength(value);
					if (length > maxRepeatCount) {
						maxRepeatCount = length;
					}
					// Shorter arrays wrap around: with 5 items in AA and 2 in CC, the five
					// repetitions use CC items 79, 82, 79, 82, 79. An empty array gives an empty text.
					if (length > 0) {
						buf.append(Array.get(value, repeatCount % length));
					}
				} else {
					// A key missing from the context is written back as the literal placeholder,
					// so "${Unknown}" stays visible; other values are appended through their
					// toString.
					buf.append((value == null) ? ("${" + key + "}") : value);
				}
				pos = matcher.end(0);
			}
			if (pos != text.length()) {
				buf.append(text.substring(pos));
			}
			if (textElement instanceof HyperLink) {
				final String url = ((HyperLink) textElement).getUrl();
				Anchor anchor = new Anchor(buf.toString(), font);
				anchor.setReference(url);
				ret.add(anchor);
			} else if (textElement instanceof Breaker) {
				ret.add(Chunk.NEWLINE);
			} else {
				String s = buf.toString();
				// Only a text that is exactly one form feed after substitution starts a new page;
				// a form feed mixed with other characters stays in an ordinary chunk.
				if (s.equals("\f")) {
					ret.add(Chunk.NEXTPAGE);
				} else {
					Chunk chunk = new Chunk(buf.toString(), font);
					if (underline(ep.getString("text-decoration"))) {
						// The underline is 0.5 points thick and sits a quarter of the font size
						// below the baseline, -3 for size 12.
						chunk.setUnderline(0.5f, fontSize * -0.25f);
					}
					ret.add(chunk);
				}
			}
		}
		return ret;
	}

	/**
	 * Builds a full-width table whose column widths come from the first row. Each row is written
	 * once, plus once more for every extra item in its longest array placeholder.
	 */
	private PdfPTable createPdfTable(Table table, ElementProperties inheritedProperties, TemplateContext context) throws DocumentException, IOException {
		int colsCount = table.getColumnsCount();
		PdfPTable ret;
		// An empty table, or one whose first row has no cells, still gets one column, since
		// PdfPTable needs at least one.
		if (colsCount == 0){
			ret = new PdfPTable(1);
		} else {
			ret = new PdfPTable(colsCount);
		}
		ret.setWidthPercentage(100.00f);
		if (colsCount <= 1) {
			// setWidths needs one entry per column, and with 0 or 1 columns the table has exactly
			// one.
			ret.setWidths(new int[] { 1 });
		} else {
			// Column widths are relative and come from the cells of the first row, a cell spanning
			// several columns sharing its width among them; when they add up to 0 the columns share
			// the width equally.
			int[] columnWidths = new int[colsCount];
			int i = 0;
			// First-row cells of width 30 spanning 2 and width 20 give {15, 15, 20}; integer
			// division drops remainders, so width 5 over 2 columns gives 2 and 2.
			for (TableCell cell : table.get(0)) {
				for (int k = 0; k < cell.getColspan(); k++) {
					columnWidths[i++] = cell.getWidth() / cell.getColspan();
				}
			}
			if (IntStream.of(columnWidths).sum() == 0) {
				Arrays.fill(columnWidths, 1);
			}
			ret.setWidths(columnWidths);
		}
		final ElementProperties tp = ElementProperties
				.extend(inheritedProperties, props(tableProperties, table.getClassName()));
		ret.setHorizontalAlignment(alignment(tp.getString("align")));
		ret.setSpacingAfter(tp.getFloat("margin-bottom"));
		ret.setSpacingBefore(tp.getFloat("margin-top"));
		for (TableRow row : table) {
			// Counters start fresh for each row so one row's arrays do not repeat the next.
			repeatCount = 0;
			maxRepeatCount = 0;
			// Emit the row again while array placeholders still have items left.
			do {
				// The first pass sets maxRepeatCount through createPdfParagraph. A row with no
				// arrays, or only empty ones, leaves it 0 and is written once, while a 5-item
				// array gives five passes, each with the next item.
				for (TableCell cell : row) {
					PdfPCell pc = new PdfPCell();
					pc.setHorizontalAlignment(Element.ALIGN_CENTER);
					pc.setVerticalAlignment(Element.ALIGN_MIDDLE);
					pc.setPaddingTop(0.0f);
					pc.setPaddingBottom(5.0f);
					pc.setNoWrap(false);
					for (Paragraph p : cell) {
						pc.addElement(createPdfParagraph(p, inheritedProperties, context));
					}
					pc.setColspan(cell.getColspan());
					pc.setRowspan(cell.getRowspan());
					ret.addCell(pc);
				}
				repeatCount++;
			} while (repeatCount < maxRepeatCount);
		}
		// Array placeholders after the table start again at their first item.
		repeatCount = 0;
		return ret;
	}

	@Override
	public void close() throws IOException {
	}

	/**
	 * Turns a space-separated class name into property sets in order: "body notice" gives
	 * {map.get("body"), map.get("notice")}, with null for a class missing from the map. A null
	 * name and "" both look up only the "" entry.
	 */
	private static ElementProperties[] props(Map<String, ElementProperties> map, String className) {
		if (className == null) {
			return new ElementProperties[] { map.get("") };
		}
		String[] cnames = className.split("\\s+");
		ElementProperties[] ret = new ElementProperties[cnames.length];
		for (int i = 0; i < cnames.length; i++) {
			ret[i] = map.get(cnames[i].trim());
		}
		return ret;
	}

	/**
	 * Case-insensitive left, center or right; anything else, null included, gives ALIGN_UNDEFINED.
	 */
	private static int alignment(String align) {
		return "left".equalsIgnoreCase(align) ? Element.ALIGN_LEFT
				: "center".equalsIgnoreCase(align) ? Element.ALIGN_CENTER
						: "right".equalsIgnoreCase(align) ? Element.ALIGN_RIGHT : Element.ALIGN_UNDEFINED;
	}

	/**
	 * The integer is used as a packed RGB color, e.g. 0xff0000 for red; BaseColor reads ARGB, so
	 * the alpha is set opaque.
	 */
	private static BaseColor bcolor(int color) {
		return new BaseColor(0xff000000 | color);
	}

	private static boolean bold(String fontWeight) {
		return "bold".equalsIgnoreCase(fontWeight);
	}

	private static boolean underline(String textDecoration) {
		return "underline".equalsIgnoreCase(textDecoration);
	}

	/**
	 * Bold alone gives Font.BOLD, and neither flag gives 0, the normal style.
	 */
	private static int style(boolean bold, boolean italic) {
		return (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
	}
}
