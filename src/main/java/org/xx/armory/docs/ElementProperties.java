package org.xx.armory.docs;

import java.util.HashMap;
import java.util.Map;

/**
 * Style properties of an element by name, such as "font-size" or "text-align"; values are numbers
 * or strings.
 */
public class ElementProperties
{
    private final Map<String, Object> properties;
    
    public ElementProperties()
    {
        this.properties = new HashMap<String, Object>();
    }
    
    /**
     * Returns a new copy of base with each non-null item of over laid on it in order, so later
     * values win; base is not changed.
     */
    public static ElementProperties extend(ElementProperties base, ElementProperties... over)
    {
        // base must not be null. Null items of over are skipped.
        final ElementProperties ret = new ElementProperties();
        ret.properties.putAll(base.properties);
        for (ElementProperties o : over)
        {
            if (o != null)
                ret.properties.putAll(o.properties);
        }
        return ret;
    }
    
    public final Object put(String name, Object value)
    {
        // Returns the previous value, or null. A null value reads back as absent in the getters.
        return properties.put(name, value);
    }
    
    public final Object get(String name)
    {
        return properties.get(name);
    }
    
    /**
     * @return the value as a string, or null when absent.
     */
    public final String getString(String name)
    {
        final Object value = properties.get(name);
        return value == null ? null : value.toString();
    }
    
    /**
     * @return the numeric value, or 0 when absent.
     */
    public final float getFloat(String name)
    {
        final Object value = properties.get(name);
        // A non-Number value throws ClassCastException. A stored Integer 12 yields 12.0f.
        return value == null ? 0f : ((Number) value).floatValue();
    }
    
    /**
     * @return the numeric value, or 0 when absent.
     */
    public final int getInteger(String name)
    {
        final Object value = properties.get(name);
        // Fractions are cut toward zero: a stored 12.7 yields 12, and -12.7 yields -12.
        return value == null ? 0 : ((Number) value).intValue();
    }
}
