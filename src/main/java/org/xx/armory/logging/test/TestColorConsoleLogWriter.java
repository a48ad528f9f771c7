package org.xx.armory.logging.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.logging.ColorConsoleLogWriter;
import org.xx.armory.logging.LogLevel;

/**
 * <code>ColorConsoleLogWriter</code> test case, on the colorcon stand-in (stubs/colorcon.c).
 */
public final class TestColorConsoleLogWriter {
    /**
     * Each level has its colours, written as ANSI codes around the text; write(String) writes the
     * text plain.
     */
    @Test
    public void testWrite() throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, so every write is in the buffer before it is read.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            // Built after the swap, so it sees the buffer whether it reads System.out at
            // construction or on each write.
            final ColorConsoleLogWriter writer = new ColorConsoleLogWriter();
            writer.write(LogLevel.ERROR, "e\n");
            writer.write(LogLevel.WARN, "w\n");
            writer.write("plain");
        } finally {
            // Restored in finally, so a failure still leaves later tests writing to the real
            // console.
            System.setOut(out);
        }
        // ERROR: red (31) on light gray (47); WARN: yellow (93) on black (40); each then reset.
        Assert.assertEquals("\033[31;47me\n\033[0m\033[93;40mw\n\033[0mplain",
                new String(buffer.toByteArray(), StandardCharsets.UTF_8));
    }
}
