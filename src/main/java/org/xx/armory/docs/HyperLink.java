/*
 * A Text run that also carries a URL and renders as an HTML anchor. The text comes from Text, so
 * it is never null, and the url is kept as Validators.checkString returns it. toString escapes the
 * class, href and text with its own copy of the escape helper that Paragraph and Text also each
 * define.
 */
package org.xx.armory.docs;

import org.xx.armory.commons.Validators;

public final class HyperLink extends Text
{
    private static final long serialVersionUID = 1L;
    
    private final String url;
    
    public HyperLink(String className, String text, String url)
    {
        super(className, text);
        this.url = Validators.checkString(url);
    }
    
    public final String getUrl()
    {
        return this.url;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString()
    {
        // Each attribute and the text are escaped separately. Example: class link, url a?b&c and
        // text x render as <a class="link" href="a?b&amp;c">x</a>.
        StringBuilder sb = new StringBuilder();
        
        sb.append("<a class=\"");
        sb.append(escapeHtml(getClassName()));
        sb.append("\" href=\"");
        sb.append(escapeHtml(this.url));
        sb.append("\">");
        sb.append(escapeHtml(getText()));
        sb.append("</a>");
        
        return sb.toString();
    }
    
    /**
     * Escapes the five HTML-sensitive characters; null becomes empty. For example, a<"b" becomes
     * a&lt;&quot;b&quot;.
     */
    private static String escapeHtml(String s)
    {
        // A null value renders as an empty attribute rather than the word null.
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
}
