package org.xx.armory.logging;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Plain console writer; every level is printed identically with no color.
 */
public class ConsoleLogWriter implements LogWriter {

    // ---------------------------------------------------- [instance field]
    
    private LogLevel level;
    /**
     * Wraps System.out, so closing this writer closes standard output too.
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
        setLevel(LogLevel.VERBOSE);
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
     * close the underlying writer.
     */
    @Override
    public void close() throws IOException {
        if(getWriter() != null){
            getWriter().close();
        }
    }
    
    @Override
    public void write(final String s) {
        if(getWriter() != null){
            // PrintWriter is not auto-flushing here, so output may remain buffered until close.
            getWriter().print(s);
        }
    }
    
    @Override
    public void write(final LogLevel level, final String s) {
        if(getWriter() != null){
            getWriter().print(s);
        }
    }
    
}
