/*
 * A table cell block that holds Paragraph items in an ArrayList, with every List method passing to
 * that list. It also carries span and width values. The constructors normalise those numbers once,
 * so colspan and rowspan are always at least 1 and width at least 0. toString renders an HTML td
 * containing each paragraph's markup.
 */
package org.xx.armory.docs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class TableCell extends Element implements Block, List<Paragraph>
{
    private static final long serialVersionUID = 1L;
    
    /**
     * At least 1. Table.getColumnsCount sums this over the first row.
     */
    private final int colspan;
    
    private final int rowspan;
    
    /**
     * Zero or more. HtmlDocumentFactory passes 0 when the width attribute is missing or has no
     * leading digits.
     */
    private final int width;
    
    private final List<Paragraph> paras;
    
    /**
     * A cell spanning one column and one row, with width 0.
     */
    public TableCell(String className)
    {
        this(className, 1, 1, 0);
    }
    
    /**
     * Non-positive spans become 1 and a negative width becomes 0. Example: colspan 0, rowspan -3
     * and width -5 become 1, 1 and 0, while colspan 3 and width 0 stay as given.
     */
    public TableCell(String className, int colspan, int rowspan, int width)
    {
        super(className);
        this.colspan = colspan <= 0 ? 1 : colspan;
        this.rowspan = rowspan <= 0 ? 1 : rowspan;
        this.width = width < 0 ? 0 : width;
        this.paras = new ArrayList<Paragraph>();
    }
    
    public final int getColspan()
    {
        return this.colspan;
    }
    
    public final int getRowspan()
    {
        return this.rowspan;
    }
    
    public final int getWidth()
    {
        return this.width;
    }
    
    @Override
    public final int size()
    {
        return paras.size();
    }
    
    @Override
    public final boolean isEmpty()
    {
        return paras.isEmpty();
    }
    
    @Override
    public final boolean contains(Object o)
    {
        return paras.contains(o);
    }
    
    @Override
    public final Iterator<Paragraph> iterator()
    {
        // The ArrayList iterator is fail-fast, so changing the paragraph list other than through
        // it during iteration throws ConcurrentModificationException.
        return paras.iterator();
    }
    
    @Override
    public final Object[] toArray()
    {
        return paras.toArray();
    }
    
    @Override
    public final <T> T[] toArray(T[] a)
    {
        return paras.toArray(a);
    }
    
    @Override
    public final boolean add(Paragraph e)
    {
        return paras.add(e);
    }
    
    @Override
    public final boolean remove(Object o)
    {
        return paras.remove(o);
    }
    
    @Override
    public final boolean containsAll(Collection<?> c)
    {
        return paras.containsAll(c);
    }
    
    @Override
    public final boolean addAll(Collection<? extends Paragraph> c)
    {
        return paras.addAll(c);
    }
    
    @Override
    public final boolean addAll(int index, Collection<? extends Paragraph> c)
    {
        return paras.addAll(index, c);
    }
    
    @Override
    public final boolean removeAll(Collection<?> c)
    {
        return paras.removeAll(c);
    }
    
    @Override
    public final boolean retainAll(Collection<?> c)
    {
        return paras.retainAll(c);
    }
    
    @Override
    public final void clear()
    {
        paras.clear();
    }
    
    @Override
    public final Paragraph get(int index)
    {
        return paras.get(index);
    }
    
    @Override
    public final Paragraph set(int index, Paragraph element)
    {
        return paras.set(index, element);
    }
    
    @Override
    public final void add(int index, Paragraph element)
    {
        paras.add(index, element);
    }
    
    @Override
    public final Paragraph remove(int index)
    {
        return paras.remove(index);
    }
    
    @Override
    public final int indexOf(Object o)
    {
        return paras.indexOf(o);
    }
    
    @Override
    public final int lastIndexOf(Object o)
    {
        return paras.lastIndexOf(o);
    }
    
    @Override
    public final ListIterator<Paragraph> listIterator()
    {
        return paras.listIterator();
    }
    
    @Override
    public final ListIterator<Paragraph> listIterator(int index)
    {
        return paras.listIterator(index);
    }
    
    @Override
    public final List<Paragraph> subList(int fromIndex, int toIndex)
    {
        // Returns a view backed by the paragraph list, so edits through it change the cell.
        return paras.subList(fromIndex, toIndex);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString()
    {
        // Span, width and class name are not written, and cells read from th tags render as td
        // too. Example: an empty cell gives <td></td>, and one paragraph p gives <td> followed by
        // p's markup and </td>.
        StringBuilder sb = new StringBuilder();
        
        sb.append("<td>");
        for (Paragraph para : paras)
        {
            sb.append(para);
        }
        sb.append("</td>");
        
        return sb.toString();
    }
}
