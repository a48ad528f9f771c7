package org.xx.armory.docs.test;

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
	 * Only checks that test1.html loads without an exception; the parsed document is printed, not
	 * asserted.
	 */
	@Test
	public void testLoadHtml() throws IOException {
		DocumentFactory factory = new HtmlDocumentFactory();
		Document doc1 = factory.load(getClass().getResourceAsStream("test1.html"));
		System.out.println(doc1);
	}
}
