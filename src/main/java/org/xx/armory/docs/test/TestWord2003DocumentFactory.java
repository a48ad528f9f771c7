package org.xx.armory.docs.test;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.DocumentFactory;
import org.xx.armory.docs.impl.Word2003DocumentFactory;

/**
 * Loads test1.doc, a Word 2003 XML document: a styled heading, bold runs, a break and a link, and a
 * table inside wx:sect; the header and footer in w:sectPr and the footnote are not read.
 */
public class TestWord2003DocumentFactory {

	@Test
	public void testLoadWord2003() throws IOException {
		DocumentFactory factory = new Word2003DocumentFactory();
		Document doc = factory.load(getClass().getResourceAsStream("test1.doc"));
		System.out.println(doc);
		assertEquals("<p class=\"Heading1\"><span class=\"\" >价格通知</span></p>\n"
				+ "<p class=\"\"><span class=\"\" >日期：${Date}，生效：</span>"
				+ "<span class=\"strong\" >${Date2}</span><br/><span class=\"\" >see </span>"
				+ "<a class=\"\" href=\"http://example.com/notes\">说明</a><span class=\"\" > below.</span></p>\n"
				+ "<table>\n"
				+ "  <tr><td><p class=\"[TD]\"><span class=\"\" >${AA}</span></p></td>"
				+ "<td><p class=\"[TD]\"><span class=\"\" >${CC}</span></p></td></tr>\n"
				+ "  <tr><td><p class=\"Note\"><span class=\"\" >合计</span></p></td></tr>\n"
				+ "</table>\n", doc.toString());
	}
}
