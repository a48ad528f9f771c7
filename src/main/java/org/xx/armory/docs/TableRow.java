/*
 * Collects the cells of one table row in insertion order and exposes them by index, by iteration
 * and as an HTML-like string; the class name is handed to the Element base.
 */
package org.xx.armory.docs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A row of a Table, holding its cells in order.
 */
public class TableRow extends Element implements Iterable<TableCell>
{
    private static final long serialVersionUID = 1L;
    
    private final List<TableCell> cells;
    
    public TableRow(String className)
    {
        super(className);
        this.cells = new ArrayList<TableCell>();
    }
    
    public final boolean add(TableCell cell)
    {
        return cells.add(cell);
    }
    
    public final TableCell get(int index)
    {
        // An index outside 0 to the cell count minus one throws IndexOutOfBoundsException from the
        // list.
        return cells.get(index);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public final Iterator<TableCell> iterator()
    {
        return cells.iterator();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        // Each cell renders through its own toString between the tags, so an empty row gives
        // "<tr></tr>".
        sb.append("<tr>");
        for (TableCell cell : cells)
        {
            sb.append(cell);
        }
        sb.append("</tr>");
        
        return sb.toString();
    }
}
