/*
 * Abstract loader that reads an input stream into a Document. The static getters build a new
 * factory object on every call rather than sharing one.
 */
package org.xx.armory.docs;

import java.io.IOException;
import java.io.InputStream;

import org.xx.armory.docs.impl.HtmlDocumentFactory;
import org.xx.armory.docs.impl.Word2003DocumentFactory;

public abstract class DocumentFactory
{
    protected DocumentFactory()
    {
    }
    
    /**
     * Implementations report read or parse failures through IOException.
     */
    public abstract Document load(InputStream stream) throws IOException;
    
    public static DocumentFactory getWord2003Factory()
    {
        return new Word2003DocumentFactory();
    }
    
    public static DocumentFactory getHtmlFactory()
    {
        return new HtmlDocumentFactory();
    }
}
