package org.xx.armory.logging;

import java.io.Closeable;

/**
 * Output target whose level decides which messages it is given.
 */
public interface LogWriter extends Closeable {
    
    /**
     * get log level.
     * @return log level
     */
    LogLevel getLevel();
    
    /**
     * write log.
     * @param s string
     */
    void write(final String s);
    
    /**
     * write log for specified level.
     * @param level log level
     * @param s string
     */
    void write(final LogLevel level, final String s);
    
}
