package org.xx.armory.docs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A document template that renders itself to a stream, filling its placeholders from a
 * TemplateContext.
 */
public interface Template
{
    String getTitle();
    
    String getAuthor();
    
    String getSubject();
    
    String[] getKeywords();
    
    /**
     * Writes to out. Any failure while writing surfaces as IOException.
     */
    void render(OutputStream out, TemplateContext context) throws IOException;
}
