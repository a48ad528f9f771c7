/*
 * An ordered run of Text items that forms one paragraph, exposed as a Collection backed by an
 * ArrayDeque. Most collection methods pass straight to the deque. add is the filtering entry point
 * and quietly refuses null items and items with empty text. toString renders an HTML p element:
 * the escaped class name, then the toString of each run in insertion order.
 */
package org.xx.armory.docs;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;

public final class Paragraph extends Element implements Block, Collection<Text>, Serializable
{
    /**
     * Alignment codes 0 to 2. This class itself stores no alignment.
     */
    public static final int ALIGN_LEFT   = 0;
    
    public static final int ALIGN_CENTER = 1;
    
    public static final int ALIGN_RIGHT  = 2;
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Holds the runs in insertion order. ArrayDeque throws on null elements, so add returns false
     * for null before it delegates.
     */
    private final Deque<Text> texts;
    
    public Paragraph(String className)
    {
        super(className);
        this.texts = new ArrayDeque<Text>();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#size()
     */
    @Override
    public int size()
    {
        return texts.size();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#isEmpty()
     */
    @Override
    public boolean isEmpty()
    {
        return texts.isEmpty();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#contains(java.lang.Object)
     */
    @Override
    public boolean contains(Object o)
    {
        // Text and Element define no equals, so contains and remove match only the very same
        // instance.
        return texts.contains(o);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#iterator()
     */
    @Override
    public Iterator<Text> iterator()
    {
        return texts.iterator();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#toArray()
     */
    @Override
    public Object[] toArray()
    {
        return texts.toArray();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#toArray(T[])
     */
    @Override
    public <T> T[] toArray(T[] a)
    {
        return texts.toArray(a);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#add(java.lang.Object)
     */
    @Override
    public boolean add(Text e)
    {
        // Refusals return false instead of throwing, so callers can pass loader output without
        // checking it first. Example: new Text("c", "") is refused, while new Text("c", " ") is
        // kept.
        if (e == null)
            return false;
        if (e.getText() == null)
            return false;
        if (e.getText().length() == 0)
            return false;
        return texts.add(e);
    }
    
    /**
     * Removes and returns the last run, or null when the paragraph is empty, following
     * ArrayDeque.pollLast.
     */
    public final Text pollLast()
    {
        return texts.pollLast();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#remove(java.lang.Object)
     */
    @Override
    public boolean remove(Object o)
    {
        return texts.remove(o);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#containsAll(java.util.Collection)
     */
    @Override
    public boolean containsAll(Collection<?> c)
    {
        return texts.containsAll(c);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#addAll(java.util.Collection)
     */
    @Override
    public boolean addAll(Collection<? extends Text> c)
    {
        // Goes straight to the deque, so the null and empty-text checks in add do not apply here.
        // A null element makes ArrayDeque throw NullPointerException.
        return texts.addAll(c);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#removeAll(java.util.Collection)
     */
    @Override
    public boolean removeAll(Collection<?> c)
    {
        return texts.removeAll(c);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#retainAll(java.util.Collection)
     */
    @Override
    public boolean retainAll(Collection<?> c)
    {
        return texts.retainAll(c);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#clear()
     */
    @Override
    public void clear()
    {
        texts.clear();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Runs escape their own content, so they are appended as they are. Example: class a&b with
        // one run x of class c gives <p class="a&amp;b"><span class="c" >x</span></p>, and an
        // empty paragraph gives just the p tags.
        StringBuilder sb = new StringBuilder();
        
        sb.append("<p class=\"" + escapeHtml(getClassName()) + "\">");
        for (Text txt : texts)
        {
            sb.append(txt.toString());
        }
        sb.append("</p>");
        
        return sb.toString();
    }
    
    /**
     * The same five-character escape as in HyperLink and Text, with null turned into an empty
     * string.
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
}
