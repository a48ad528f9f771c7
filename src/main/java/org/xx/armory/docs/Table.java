/*
 * A table block that holds TableRow items in an ArrayList and exposes them through the full List
 * interface, each method passing to that list. getColumnsCount works out the column count from the
 * first row's cells. toString renders an HTML table with one indented line per row, built from
 * each row's own toString.
 */
package org.xx.armory.docs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class Table extends Element implements Block, List<TableRow>
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Assigned once in the constructor. ArrayList accepts null, so a null row can be stored, and
     * toString then prints it as null.
     */
    private List<TableRow> rows;
    
    public Table(String className)
    {
        super(className);
        this.rows = new ArrayList<TableRow>();
    }
    
    /**
     * Sums colspan over the cells of the first row only; later rows are not checked. Example:
     * first-row cells with colspan 2, 1 and 1 give 4. An empty table reports 1, and a first row
     * with no cells reports 0.
     */
    public final int getColumnsCount()
    {
        if (rows.size() == 0)
            return 1;
        
        int c = 0;
        TableRow row = rows.get(0);
        for (TableCell cell : row)
        {
            c += cell.getColspan();
        }
        
        return c;
    }
    
    @Override
    public final int size()
    {
        return rows.size();
    }
    
    @Override
    public final boolean isEmpty()
    {
        return rows.isEmpty();
    }
    
    @Override
    public final boolean contains(Object o)
    {
        return rows.contains(o);
    }
    
    @Override
    public final Iterator<TableRow> iterator()
    {
        // The ArrayList iterator is fail-fast. Adding or removing rows other than through the
        // iterator while iterating throws ConcurrentModificationException.
        return rows.iterator();
    }
    
    @Override
    public final Object[] toArray()
    {
        return rows.toArray();
    }
    
    @Override
    public final <T> T[] toArray(T[] a)
    {
        return rows.toArray(a);
    }
    
    @Override
    public final boolean add(TableRow e)
    {
        return rows.add(e);
    }
    
    @Override
    public final boolean remove(Object o)
    {
        return rows.remove(o);
    }
    
    @Override
    public final boolean containsAll(Collection<?> c)
    {
        return rows.containsAll(c);
    }
    
    @Override
    public final boolean addAll(Collection<? extends TableRow> c)
    {
        return rows.addAll(c);
    }
    
    @Override
    public final boolean addAll(int index, Collection<? extends TableRow> c)
    {
        return rows.addAll(index, c);
    }
    
    @Override
    public final boolean removeAll(Collection<?> c)
    {
        return rows.removeAll(c);
    }
    
    @Override
    public final boolean retainAll(Collection<?> c)
    {
        return rows.retainAll(c);
    }
    
    @Override
    public final void clear()
    {
        rows.clear();
    }
    
    @Override
    public final TableRow get(int index)
    {
        return rows.get(index);
    }
    
    @Override
    public final TableRow set(int index, TableRow element)
    {
        return rows.set(index, element);
    }
    
    @Override
    public final void add(int index, TableRow element)
    {
        rows.add(index, element);
    }
    
    @Override
    public final TableRow remove(int index)
    {
        return rows.remove(index);
    }
    
    @Override
    public final int indexOf(Object o)
    {
        return rows.indexOf(o);
    }
    
    @Override
    public final int lastIndexOf(Object o)
    {
        return rows.lastIndexOf(o);
    }
    
    @Override
    public final ListIterator<TableRow> listIterator()
    {
        return rows.listIterator();
    }
    
    @Override
    public final ListIterator<TableRow> listIterator(int index)
    {
        return rows.listIterator(index);
    }
    
    @Override
    public final List<TableRow> subList(int fromIndex, int toIndex)
    {
        // Returns a view backed by the row list, so changes made through it change the table.
        return rows.subList(fromIndex, toIndex);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString()
    {
        // The table's class name is not written. Example: two rows render as <table>, then each
        // row on its own line after two spaces, then </table>, with a newline after every line but
        // the last.
        StringBuilder sb = new StringBuilder();
        
        sb.append("<table>\n");
        for (TableRow row : rows)
        {
            sb.append("  " + row);
            sb.append("\n");
        }
        sb.append("</table>");
        
        return sb.toString();
    }
}
