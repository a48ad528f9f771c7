/*
 * Fans each log call out to a set of named LogWriters, filtering by level and tracking one indent
 * depth shared by all calls. The headline calls (good, warn, error, title) reset the depth to
 * zero. Info and verbose first write two spaces per depth level and then the line, so nesting
 * built with indent() lasts only until the next headline message. Each line is formatted once and
 * wrapped as "[LEVEL  ] text" before it goes to every writer whose level admits it.
 */
package org.xx.armory.logging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public final class BasicLogContext implements LogContext {

    // ---------------------------------------------------- [static field]
    
    private static final String INDENT_CHARS = "  ";
    
    // --------------------------------------------------- [instance field]
    
    private int indentCount;
    /**
     * Keyed by name, so adding under an existing name replaces that writer; null writers are kept
     * but skipped on every write and on close.
     */
    private final Map<String, LogWriter> writers = new HashMap<String, LogWriter>();
    
    private Map<String, LogWriter> getWriters() {
        return writers;
    }
    
    private int getIndentCount() {
        return this.indentCount;
    }
    
    private void setIndentCount(final int indentCount) {
        this.indentCount = indentCount;
    }
    
    // --------------------------------------------------------- [method]
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // Closes writers without removing them from the map; IOUtils.closeQuietly swallows any
        // IOException a writer throws.
        for(LogWriter writer : getWriters().values()){
            if(writer != null){
                IOUtils.closeQuietly(writer);
            }
        }
    }
    
    @Override
    public void addWriter(final String name, final LogWriter writer) {
        getWriters().put(name, writer);
    }
    
    @Override
    public void removeWriter(final String name) {
        getWriters().remove(name);
    }
    
    @Override
    public void good(final String fmt, final Object... params) {
        resetIndent();
        write(LogLevel.GOOD, fmt, params);
    }
    
    @Override
    public void warn(final String fmt, final Object... params) {
        resetIndent();
        write(LogLevel.WARN, fmt, params);
    }
    
    @Override
    public void error(final String fmt, final Object... params) {
        resetIndent();
        write(LogLevel.ERROR, fmt, params);
    }
    
    @Override
    public void title(final String fmt, final Object... params) {
        resetIndent();
        write(LogLevel.TITLE, fmt, params);
    }
    
    @Override
    public void info(final String fmt, final Object... params) {
        writeIndentChars(LogLevel.INFO);
        write(LogLevel.INFO, fmt, params);
    }
    
    @Override
    public void verbose(final String fmt, final Object... params) {
        writeIndentChars(LogLevel.VERBOSE);
        write(LogLevel.VERBOSE, fmt, params);
    }
    
    @Override
    public void indent() {
        int c = getIndentCount();
        setIndentCount(c+1);
    }
    
    @Override
    public void unindent() {
        int c = getIndentCount();
        // Clamped at zero so extra unindent calls cannot push the depth negative.
        setIndentCount(c>0?c-1:0);
    }
    
    private void writeIndentChars(final LogLevel level) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < getIndentCount(); i++){
            sb.append(INDENT_CHARS);
        }
        String s = sb.toString();
        for(LogWriter writer : getWriters().values()){
            // The filter relies on enum declaration order ERROR, GOOD, TITLE, WARN, INFO, VERBOSE:
            // a writer set to INFO receives INFO and everything declared before it, but not
            // VERBOSE.
            if(writer != null && writer.getLevel().compareTo(level) >= 0){
                writer.write(s);
            }
        }
    }
    
    private void write(final LogLevel level, final String fmt, final Object... params) {
        String t = String.format(fmt, params);
        for(LogWriter writer : getWriters().values()){
            if(writer != null && writer.getLevel().compareTo(level) >= 0){
                // %-7s left-justifies the level name to seven characters, so WARN becomes "[WARN
                // ] " and VERBOSE fills the field exactly.
                writer.write(level, String.format("[%-7s] %s\n", level, t));
            }
        }
    }
    
    private void resetIndent() {
        setIndentCount(0);
    }

}
