package org.xx.armory.docs;

/**
 * A line break inside a Paragraph. Its text is a newline, so Paragraph.add keeps it.
 */
public final class Breaker extends Text
{
    private static final long serialVersionUID = 1L;
    
    public Breaker()
    {
        super("", "\n");
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString()
    {
        // The tag stands in for the newline, so a dump shows where the break falls.
        return "<br/>";
    }
}
