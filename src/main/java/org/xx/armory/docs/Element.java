/*
 * Base of every document node. It holds the class name that Validators.checkString returns for the
 * constructor argument, and that name never changes afterwards.
 */
package org.xx.armory.docs;

import java.io.Serializable;

import org.xx.armory.commons.Validators;

public abstract class Element implements Serializable
{
    private static final long serialVersionUID = 1L;
    private final String className;
    
    protected Element(String className)
    {
        this.className = Validators.checkString(className);
    }
    
    public String getClassName()
    {
        return className;
    }
}
