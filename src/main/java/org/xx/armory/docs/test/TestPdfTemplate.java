package org.xx.armory.docs.test;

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

public class TestPdfTemplate {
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
				// Point this at a font file present on the test machine, since rendering fails
				// with an IOException when the font cannot be loaded.
				put("font-family", "C:/Windows/fonts/msyh.ttf");
				put("font-size", 12);
			}
		};
		Map<String, ElementProperties> paraProperties = new HashMap<String, ElementProperties>() {
			private static final long serialVersionUID = 1L;
			{
				// The "" entry applies to paragraphs that carry no class name.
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
						// The renderer reads font-weight, not text-weight, so these headings are
						// not made bold by this entry.
						put("text-weight", "bold");
					}
				});
				put("[H2]", new ElementProperties() {
					{
						put("font-size", 14);
						put("text-align", "center");
						put("text-weight", "bold");
					}
				});
				put("[H3]", new ElementProperties() {
					{
						put("font-size", 14);
						put("text-align", "center");
						put("text-weight", "bold");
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
						// Packed RGB for red, turned into a BaseColor by the template.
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
		// Output goes to t1.pdf in the working directory, overwriting any earlier file.
		OutputStream out = FileUtils.openOutputStream(new File("t1.pdf"), false);
		TemplateContext ctx = new TemplateContext();
		ctx.put("Date", "1995-3-4");
		ctx.put("Date2", "2003-5-6");
		ctx.put("Pos", "上海市徐汇区");
		ctx.put("R1", "97.34");
		// Array values repeat the table row holding them; five items here give five copies of that
		// row, and the two-item CC wraps around.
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
	}

}
