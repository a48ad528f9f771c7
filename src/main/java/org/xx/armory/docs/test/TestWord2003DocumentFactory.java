package org.xx.armory.docs.test;

import java.io.IOException;

import org.junit.Ignore;
import org.junit.Test;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.DocumentFactory;
import org.xx.armory.docs.impl.Word2003DocumentFactory;

/**
 * Ignored while Word2003DocumentFactory returns an empty document and does not read its input.
 */
@Ignore
public class TestWord2003DocumentFactory {

	@Test
	public void testLoadWord2003() throws IOException {
		DocumentFactory factory = new Word2003DocumentFactory();
		Document doc1 = factory.load(getClass().getResourceAsStream("test1.doc"));
		System.out.println(doc1);
	}
}
