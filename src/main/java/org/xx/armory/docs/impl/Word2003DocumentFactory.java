package org.xx.armory.docs.impl;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.DocumentFactory;

/**
 * Does not yet parse input: load always returns an empty Document and ignores the stream.
 */
public final class Word2003DocumentFactory extends DocumentFactory {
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
		Document ret = new Document();
		
		return ret;
	}
	
}
