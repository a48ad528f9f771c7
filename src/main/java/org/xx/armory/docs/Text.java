/*
 * A plain text run with a class name that renders as an escaped HTML span; HyperLink builds on it.
 * A null text is stored as the empty string, so getText never returns null, and isEmpty is true
 * exactly when the text has no characters.
 */
package org.xx.armory.docs;

public class Text extends Element
{
    private static final long serialVersionUID = 1L;
    
    private final String text;
    
    public Text(String className, String text)
    {
        super(className);
        // This replacement keeps getText non-null for Paragraph.add and the HTML loader, which
        // call length() on it.
        this.text = text == null ? "" : text;
    }
    
    /**
     * @return the text
     */
    public final String getText()
    {
        return text;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Example: class strong and text a<b give <span class="strong" >a&lt;b</span>. The space
        // before > is part of the output.
        return "<span class=\"" + escapeHtml(getClassName()) + "\" >" + escapeHtml(text) + "</span>";
    }
    
    /**
     * The same escape as in HyperLink and Paragraph: the five characters become entities, and null
     * becomes an empty string.
     */
    private static String escapeHtml(String s)
    {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * The Paragraph loader uses this to drop character runs that reduce to nothing.
     */
    public final boolean isEmpty()
    {
        return this.text == null || this.text.length() == 0;
    }
    
    private static String toHexColor(int color)
    {
        return String.format(
                "#%02x%02x%02x",
                (color >> 16) & 0xFF,
                (color >> 8) & 0xFF,
                color & 0xFF
                );
    }
}
