package org.xx.armory.logging;

/**
 * Declaration order is the filter order: a writer set to a level receives that level and all
 * earlier ones.
 */
public enum LogLevel {
    
    /**
     * for error.
     */
    ERROR,
    
    /**
     * for success info.
     */
    GOOD,
    
    /**
     * for title.
     */
    TITLE,
    
    /**
     * for warning message.
     */
    WARN,
    
    /**
     * for general info message.
     */
    INFO,
    
    /**
     * for verbose message.
     */
    VERBOSE,
    
    /**
     * The trailing semicolon allows members to be added later.
     */
    ;
    
}
