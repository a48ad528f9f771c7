package org.xx.armory.logging;

import java.io.IOException;

/**
 * Prints log text to the console through native printf routines, choosing a foreground and
 * background colour pair from the message level. Indent text written without a level goes through
 * the colourless overload, and close has nothing to release.
 */
public final class ColorConsoleLogWriter implements LogWriter {
    
    private static final int BLACK        = 0;
    private static final int BLUE         = 1;
    private static final int GREEN        = 2;
    private static final int RED          = 4;
    private static final int CYAN         = 3;
    private static final int MAGENTA      = 5;
    private static final int BROWN        = 6;
    private static final int LIGHTGRAY    = 7;
    private static final int DARKGRAY     = 8;
    private static final int LIGHTBLUE    = 9;
    private static final int LIGHTGREEN   = 10;
    private static final int LIGHTRED     = 12;
    private static final int LIGHTCYAN    = 11;
    private static final int LIGHTMAGENTA = 13;
    private static final int YELLOW       = 14;
    private static final int WHITE        = 15;
    
    static{
        // Runs when the class is first loaded; if the colorcon native library cannot be found on
        // the library path, loading fails with UnsatisfiedLinkError and no instance can be
        // created.
        System.loadLibrary("colorcon");
    }
    
    // ---------------------------------------------------- [native method]
    
    private static native void printf(String text);
    
    private static native void printf(int foreground, int background, String text);
    
    // ---------------------------------------------------- [instance field]
    
    private LogLevel level;
    
    // ---------------------------------------------------- [constructor]
    
    public ColorConsoleLogWriter() {
        // VERBOSE is last in LogLevel order, so by default this writer passes the filter for every
        // level.
        setLevel(LogLevel.VERBOSE);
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
     * nothing to close.
     */
    @Override
    public void close() throws IOException {
    }
    
    @Override
    public void write(final String s) {
        printf(s);
    }
    
    @Override
    public void write(final LogLevel level, final String s) {
        switch(level){
        case ERROR:
            // Error is the only level drawn on a light gray background instead of black, which
            // sets it apart from the rest.
            printf(RED, LIGHTGRAY, s);
            break;
        case WARN:
            printf(YELLOW, BLACK, s);
            break;
        case GOOD:
            printf(LIGHTGREEN, BLACK, s);
            break;
        case TITLE:
            printf(LIGHTCYAN, BLACK, s);
            break;
        case INFO:
            printf(LIGHTGRAY, BLACK, s);
            break;
        case VERBOSE:
            printf(DARKGRAY, BLACK, s);
            break;
        // No current LogLevel constant reaches this branch, since each has its own case above; it
        // uses the same colours as INFO.
        default:
            printf(LIGHTGRAY, BLACK, s);
        }
    }
    
}
