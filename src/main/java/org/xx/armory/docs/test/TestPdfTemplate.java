/*
 * Checks PdfTemplate end to end: HTML is loaded with HtmlDocumentFactory, rendered with a CJK font
 * file expected on the machine, and read back with PdfReader and PdfTextExtractor so that metadata
 * and page text can be compared. testRender uses the shared test1.html document with full property
 * maps. The smaller tests go through render, which builds a document from inline HTML with only
 * document properties. The extracted text gives one line per table row with cells separated by
 * spaces, so repetition, wrap-around and column layout can be asserted as plain strings.
 */
package org.xx.armory.docs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.BasicConfigurator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.DocumentFactory;
import org.xx.armory.docs.ElementProperties;
import org.xx.armory.docs.TemplateContext;
import org.xx.armory.docs.impl.HtmlDocumentFactory;
import org.xx.armory.docs.impl.PdfTemplate;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

public class TestPdfTemplate {
	/**
	 * Loaded once before all tests and used by testRender.
	 */
	private static Document document;

	@BeforeClass
	public static void initOnce() throws IOException {
		BasicConfigurator.configure();
		DocumentFactory factory = new HtmlDocumentFactory();
		document = factory.load(TestPdfTemplate.class.getResourceAsStream("test1.html"));
	}

	@Test
	public void testRender() throws IOException {
		ElementProperties documentProperties = new ElementProperties() {
			{
				// A CJK font present on the test machine (Debian's fonts-wqy-zenhei), since
				// rendering fails with an IOException when the font cannot be loaded.
				put("font-family", "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc,0");
				put("font-size", 12);
			}
		};
		// Keys are the class names the HTML loader assigns, as its output for test1.html shows; ""
		// covers unclassed paragraphs and indents their first line by 24.
		Map<String, ElementProperties> paraProperties = new HashMap<String, ElementProperties>() {
			private static final long serialVersionUID = 1L;
			{
				put("", new ElementProperties() {
					{
						put("font-size", 12);
						put("text-align", "left");
						put("text-indent", 24);
					}
				});
				put("[H1]", new ElementProperties() {
					{
						put("font-size", 24);
						put("text-align", "center");
						put("font-weight", "bold");
					}
				});
				put("[H2]", new ElementProperties() {
					{
						put("font-size", 14);
						put("text-align", "center");
						put("font-weight", "bold");
					}
				});
				put("[H3]", new ElementProperties() {
					{
						put("font-size", 14);
						put("text-align", "center");
						put("font-weight", "bold");
					}
				});
				put("[TH]", new ElementProperties() {
					{
						put("font-size", 12);
						put("text-align", "center");
						put("text-indent", 0);
						put("font-weight", "bold");
					}
				});
				put("[TD]", new ElementProperties() {
					{
						put("font-size", 12);
						put("text-align", "center");
						put("text-indent", 0);
					}
				});
			}
		};
		Map<String, ElementProperties> tableProperties = new HashMap<String, ElementProperties>() {
			private static final long serialVersionUID = 1L;
			{
				put("", new ElementProperties() {
					{
						put("margin-top", 10);
						put("margin-bottom", 2);
					}
				});
			}
		};
		// strong is the class the loader gives bold text; articlered turns red through bcolor, and
		// notice is underlined.
		Map<String, ElementProperties> textProperties = new HashMap<String, ElementProperties>() {
			private static final long serialVersionUID = 1L;
			{
				put("strong", new ElementProperties() {
					{
						put("font-weight", "bold");
					}
				});
				put("articlered", new ElementProperties() {
					{
						put("color", 0xff0000);
					}
				});
				put("notice", new ElementProperties() {
					{
						put("text-decoration", "underline");
					}
				});
			}
		};
		System.out.println(document);
		PdfTemplate tmpl = new PdfTemplate(document, "Test1", "Test prog", "Just for test",
				new String[] { "PDF", "Template" }, documentProperties, paraProperties,
				tableProperties, textProperties);
		// Output goes to t1.pdf in the working directory (target/ under Maven), overwriting any
		// earlier file.
		final File file = new File("t1.pdf");
		OutputStream out = FileUtils.openOutputStream(file, false);
		TemplateContext ctx = new TemplateContext();
		ctx.put("Date", "1995-3-4");
		ctx.put("Date2", "2003-5-6");
		ctx.put("Pos", "上海市徐汇区");
		ctx.put("R1", "97.34");
		// AA has five items and CC two, so the table's data row is written five times.
		ctx.put("AA", new String[] { "A1", "A2", "A3", "A4", "A5" });
		ctx.put("CC", new int[] { 79, 82 });
		try {
			tmpl.render(out, ctx);
		} finally {
			try {
				out.close();
			} catch (IOException e) {
			}
			tmpl.close();
		}

		final PdfReader reader = new PdfReader(file.getPath());
		try {
			assertEquals("Test1", reader.getInfo().get("Title"));
			// Keywords come back joined with ", ".
			assertEquals("PDF, Template", reader.getInfo().get("Keywords"));
			final String text = PdfTextExtractor.getTextFromPage(reader, 1);
			System.out.println(text);
			assertTrue(text, text.contains("日期：1995-3-4，生效：2003-5-6"));
			assertTrue(text, text.contains("地点：上海市徐汇区"));
			// The line break comes from the br that comes before 比率.
			assertTrue(text, text.contains("\n比率：97.34, see 说明 below."));
			// The header row holds no arrays and appears once; each of the five data rows pairs
			// the next AA item with CC's wrapped item.
			assertTrue(text, text.contains("项目 数值\nA1 79\nA2 82\nA3 79\nA4 82\nA5 79\n"));
			// The context has no Unknown entry, so the placeholder is printed as written, as the
			// last text on the page.
			assertTrue(text, text.endsWith("${Unknown}"));
		} finally {
			reader.close();
		}
	}

	/**
	 * A table without widths shares the width equally; an empty array gives an empty text and
	 * its row is written once.
	 */
	@Test
	public void testRenderNoWidthsEmptyArray() throws IOException {
		final Document doc = new HtmlDocumentFactory().load(new ByteArrayInputStream(
				"<html><body><table><tr><td><p>${E}x</p></td><td><p>y</p></td></tr></table></body></html>".getBytes("UTF-8")));
		final ElementProperties props = new ElementProperties() {
			{
				put("font-family", "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc,0");
				put("font-size", 12);
			}
		};
		final TemplateContext ctx = new TemplateContext();
		ctx.put("E", new String[0]);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The cells carry no width, so columnWidths sums to 0 and becomes {1, 1}; ${E} adds
		// nothing before x.
		new PdfTemplate(doc, "T", "", "", null, props, null, null, null).render(out, ctx);
		assertEquals("x y", PdfTextExtractor.getTextFromPage(new PdfReader(out.toByteArray()), 1));
	}

	/**
	 * The document is written once, with one trailer.
	 */
	@Test
	public void testRenderOneTrailer() throws IOException {
		// ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as a string.
		final String pdf = new String(render("<html><body><p>a</p></body></html>", new TemplateContext()), "ISO-8859-1");
		// The first and last %%EOF coincide only with a single trailer, which shows that render's
		// finally block did not close the document again.
		assertEquals(pdf.indexOf("%%EOF"), pdf.lastIndexOf("%%EOF"));
	}

	/**
	 * A document that iText cannot finish fails instead of leaving an unreadable file.
	 */
	@Test(expected = IOException.class)
	public void testRenderEmpty() throws IOException {
		// An empty body yields no blocks, so iText's close fails, and render catches that failure
		// and rethrows it as an IOException.
		render("<html><body></body></html>", new TemplateContext());
	}

	/**
	 * A text that is a form feed starts a new page.
	 */
	@Test
	public void testRenderNewPage() throws IOException {
		final TemplateContext ctx = new TemplateContext();
		// The placeholder resolves to a lone form feed, which becomes a page break.
		ctx.put("F", "\f");
		final PdfReader reader = new PdfReader(render("<html><body><p>a</p><p>${F}</p><p>b</p></body></html>", ctx));
		// a is on page 1 and b on page 2; the page-break paragraph adds no text to page 1.
		assertEquals(2, reader.getNumberOfPages());
		assertEquals("a", PdfTextExtractor.getTextFromPage(reader, 1));
	}

	/**
	 * A table whose row holds no cells is rendered empty.
	 */
	@Test
	public void testRenderNoCells() throws IOException {
		// With no cells the table takes the one-column path with widths {1} and adds nothing, so
		// only x is extracted.
		assertEquals("x", PdfTextExtractor.getTextFromPage(new PdfReader(
				render("<html><body><table><tr></tr></table><p>x</p></body></html>", new TemplateContext())), 1));
	}

	/**
	 * The first row may hold a cell spanning two columns.
	 */
	@Test
	public void testRenderColspan() throws IOException {
		// The spanning cell fills both width slots with 0, so the columns share the width equally
		// and t sits above a and b.
		assertEquals("t\na b", PdfTextExtractor.getTextFromPage(new PdfReader(render("<html><body><table>"
				+ "<tr><td colspan=\"2\"><p>t</p></td></tr><tr><td><p>a</p></td><td><p>b</p></td></tr>"
				+ "</table></body></html>", new TemplateContext())), 1));
	}

	/**
	 * An array after a table starts at its first item again.
	 */
	@Test
	public void testRenderArrayAfterTable() throws IOException {
		final TemplateContext ctx = new TemplateContext();
		// A has three items and B two: passes 0, 1 and 2 give x u, y v and z u (2 % 2 = 0), then
		// the paragraph after the table gets u.
		ctx.put("A", new String[] { "x", "y", "z" });
		ctx.put("B", new String[] { "u", "v" });
		assertEquals("x u\ny v\nz u\nu", PdfTextExtractor.getTextFromPage(new PdfReader(render("<html><body><table>"
				+ "<tr><td><p>${A}</p></td><td><p>${B}</p></td></tr></table><p>${B}</p></body></html>", ctx)), 1));
	}

	/**
	 * Renders inline HTML into memory with only a font file and size set; null keywords and maps
	 * take the constructor's defaults.
	 */
	private static byte[] render(String html, TemplateContext ctx) throws IOException {
		final Document doc = new HtmlDocumentFactory().load(new ByteArrayInputStream(html.getBytes("UTF-8")));
		final ElementProperties props = new ElementProperties() {
			{
				put("font-family", "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc,0");
				put("font-size", 12);
			}
		};
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PdfTemplate(doc, "T", "", "", null, props, null, null, null).render(out, ctx);
		return out.toByteArray();
	}
}
