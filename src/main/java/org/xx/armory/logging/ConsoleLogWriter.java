package org.xx.armory.logging;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes log text to standard output in plain form, ignoring the level passed to write, and
 * flushes after every call so that lines appear immediately.
 */
public class ConsoleLogWriter implements LogWriter {

    // ---------------------------------------------------- [instance field]
    
    private LogLevel level;
    /**
     * Wraps System.out and flushes after each write; closing this writer leaves standard output
     * open.
     */
    private PrintWriter writer;
    
    private PrintWriter getWriter() {
        return writer;
    }
    
    private void setWriter(final PrintWriter writer) {
        this.writer = writer;
    }
    
    // ---------------------------------------------------- [constructor]
    
    public ConsoleLogWriter() {
        // The default of VERBOSE admits every level until setLevel narrows it.
        setLevel(LogLevel.VERBOSE);
        // The PrintWriter is built without auto-flush, which is why each write below flushes
        // explicitly.
        this.setWriter(new PrintWriter(System.out));
    }
    
    // --------------------------------------------------------- [method]
    
    public void setLevel(final LogLevel level) {
        this.level = level;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public LogLevel getLevel() {
        return this.level;
    }
    
    /**
     * flush the underlying writer; standard output itself stays open.
     */
    @Override
    public void close() throws IOException {
        if(getWriter() != null){
            getWriter().flush();
        }
    }
    
    @Override
    public void write(final String s) {
        if(getWriter() != null){
            getWriter().print(s);
            getWriter().flush();
        }
    }
    
    @Override
    public void write(final LogLevel level, final String s) {
        if(getWriter() != null){
            // Level-tagged text is printed exactly like plain text; the level matters only to the
            // caller's filter through getLevel.
            getWriter().print(s);
            getWriter().flush();
        }
    }
    
}
