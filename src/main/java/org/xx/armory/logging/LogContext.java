package org.xx.armory.logging;

import java.io.Closeable;

/**
 * Receives formatted messages and passes them to named writers; closing it closes those writers.
 */
public interface LogContext extends Closeable {
    
    /**
     * Adding under an existing name replaces the previous writer.
     */
    void addWriter(final String name, final LogWriter writer);
    
    /**
     * Removing an unknown name is a no-op in the basic implementation.
     */
    void removeWriter(final String name);
    
    /**
     * log "success" style message.
     * @param fmt format
     * @param params parameters
     */
    void good(final String fmt, final Object... params);
    
    /**
     * log "warning" style message.
     * @param fmt format
     * @param params parameters
     */
    void warn(final String fmt, final Object... params);
    
    /**
     * log "error" style message.
     * @param fmt format
     * @param params parameters
     */
    void error(final String fmt, final Object... params);
    
    /**
     * log "title" style message.
     * @param fmt format
     * @param params parameters
     */
    void title(final String fmt, final Object... params);
    
    /**
     * log "info" style message.
     * @param fmt format
     * @param params parameters
     */
    void info(final String fmt, final Object... params);
    
    /**
     * log "verbose" style message.
     * @param fmt format
     * @param params parameters
     */
    void verbose(final String fmt, final Object... params);
    
    /**
     * increase indent count.
     */
    void indent();
    
    /**
     * decrease indent count.
     */
    void unindent();
    
}
