package org.xx.armory.docs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The blocks a DocumentFactory loads, in document order.
 */
public final class Document implements Iterable<Block>, Serializable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Serializing needs every block to be serializable too, since Block does not extend
     * Serializable.
     */
    private final List<Block> blocks;
    
    public Document()
    {
        this.blocks = new ArrayList<Block>();
    }
    
    /**
     * Any block is accepted, null included, and appended in order. The result is always true.
     */
    public final boolean add(Block block)
    {
        return blocks.add(block);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public final Iterator<Block> iterator()
    {
        return blocks.iterator();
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
        
        // One block per line, each through its own toString.
        for (Block block : blocks)
        {
            sb.append(block);
            sb.append("\n");
        }
        
        return sb.toString();
    }
}
