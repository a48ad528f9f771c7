package org.xx.armory.docs.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.DocumentFactory;
import org.xx.armory.docs.Table;
import org.xx.armory.docs.impl.HtmlDocumentFactory;

public class TestHtmlDocumentFactory {

	@BeforeClass
	public static void initOnce() {
		BasicConfigurator.configure();
	}

	/**
	 * Loads test1.html: headings, strong, spans, a line break and a link inside a div, and a table
	 * of th and td cells, one block per line.
	 */
	@Test
	public void testLoadHtml() throws IOException {
		DocumentFactory factory = new HtmlDocumentFactory();
		Document doc = factory.load(getClass().getResourceAsStream("test1.html"));
		System.out.println(doc);
		assertEquals("<p class=\"[H1]\"><span class=\"\" >价格通知</span></p>\n"
				+ "<p class=\"[H2]\"><span class=\"\" >第一部分</span></p>\n"
				+ "<p class=\"\"><span class=\"\" >日期：${Date}，生效：</span>"
				+ "<span class=\"strong\" >${Date2}</span></p>\n"
				+ "<p class=\"[H3]\"><span class=\"\" >地点与比率</span></p>\n"
				+ "<p class=\"body\"><span class=\"\" >地点：</span>"
				+ "<span class=\"articlered\" >${Pos}</span><br/><span class=\"\" >比率：</span>"
				+ "<span class=\"notice\" >${r1}</span><span class=\"\" >, see </span>"
				+ "<a class=\"\" href=\"http://example.com/notes\">说明</a>"
				+ "<span class=\"\" > below. </span></p>\n"
				+ "<table>\n"
				+ "  <tr><td><p class=\"[TH]\"><span class=\"\" >项目</span></p></td>"
				+ "<td><p class=\"[TH]\"><span class=\"\" >数值</span></p></td></tr>\n"
				+ "  <tr><td><p class=\"[TD]\"><span class=\"\" >${AA}</span></p></td>"
				+ "<td><p class=\"[TD]\"><span class=\"\" >${CC}</span></p></td></tr>\n"
				+ "</table>\n"
				+ "<p class=\"\"><span class=\"\" >${Unknown}</span></p>\n", doc.toString());
		// An empty span gives an empty text, not an error.
		assertEquals("<p class=\"\"><span class=\"\" >a</span></p>\n", factory.load(
				new ByteArrayInputStream("<html><body><p><span class=\"x\"></span>a</p></body></html>".getBytes("UTF-8"))).toString());
	}

	/**
	 * A link keeps the text of markup nested in it, and the paragraph goes on after it.
	 */
	@Test
	public void testLoadLinkWithMarkup() throws IOException {
		assertEquals("<p class=\"\"><span class=\"\" >See </span><a class=\"\" href=\"u\">the notes</a>"
				+ "<span class=\"\" > now</span></p>\n", new HtmlDocumentFactory().load(new ByteArrayInputStream(
				"<html><body><p>See <a href=\"u\">the <strong>notes</strong></a> now</p></body></html>".getBytes("UTF-8"))).toString());
	}

	/**
	 * A percentage width is read as its number.
	 */
	@Test
	public void testLoadPercentWidth() throws IOException {
		final Table table = (Table) new HtmlDocumentFactory().load(new ByteArrayInputStream(
				"<html><body><table><tr><td width=\"30%\"><p>a</p></td></tr></table></body></html>".getBytes("UTF-8"))).iterator().next();
		assertEquals(30, table.get(0).get(0).getWidth());
	}

	/**
	 * Input that is not well-formed after the body tag fails instead of giving the blocks before it.
	 */
	@Test(expected = IOException.class)
	public void testLoadMalformed() throws IOException {
		new HtmlDocumentFactory().load(new ByteArrayInputStream("<html><body><p>a</p></div></body></html>".getBytes("UTF-8")));
	}
}
