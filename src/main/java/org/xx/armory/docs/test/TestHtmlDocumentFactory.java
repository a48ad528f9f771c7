package org.xx.armory.docs.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.DocumentFactory;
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
		Document doc1 = factory.load(getClass().getResourceAsStream("test1.html"));
		System.out.println(doc1);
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
				+ "<p class=\"\"><span class=\"\" >${Unknown}</span></p>\n", doc1.toString());
		// An empty span gives an empty text, not an error.
		assertEquals("<p class=\"\"><span class=\"\" >a</span></p>\n", factory.load(
				new ByteArrayInputStream("<html><body><p><span class=\"x\"></span>a</p></body></html>".getBytes("UTF-8"))).toString());
	}
}
