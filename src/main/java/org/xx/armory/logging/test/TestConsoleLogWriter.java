/*
 * Captures standard output, logs one line through a BasicLogContext with a ConsoleLogWriter, and
 * checks that the line arrived and that closing the context left the stream open; the finally
 * block restores the real output even after a failed assertion.
 */
package org.xx.armory.logging.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.logging.BasicLogContext;
import org.xx.armory.logging.ConsoleLogWriter;
import org.xx.armory.logging.LogContext;

/**
 * <code>ConsoleLogWriter</code> test case.
 */
public final class TestConsoleLogWriter {
    /**
     * A line logged through a context reaches standard output at once, and closing the context
     * leaves standard output open.
     */
    @Test
    public void testWriteAndClose() throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is off, so the check after logging passes only if the writer flushes the line
        // itself.
        final PrintStream captured = new PrintStream(buffer, false, "UTF-8");
        System.setOut(captured);
        try {
            final LogContext logContext = new BasicLogContext();
            logContext.addWriter("console", new ConsoleLogWriter());
            logContext.info("line %d", 1);
            Assert.assertTrue(new String(buffer.toByteArray(), StandardCharsets.UTF_8).contains("line 1"));
            logContext.close();
            System.out.print("after");
            // Printing to a closed PrintStream sets its error flag, so true here would mean close
            // had closed the captured stream.
            Assert.assertFalse(captured.checkError());
        } finally {
            System.setOut(out);
        }
    }
}
