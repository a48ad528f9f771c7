/*
 * Keeps a debugging record of open transactions: while recording is enabled, add stores the
 * caller's stack trace per transaction in a static concurrent map, and remove drops it.
 * BasicTransaction calls add in its constructor and remove in close, so entries left in the map
 * belong to transactions that were created but not yet closed. dumpAll prints every recorded
 * trace. add and remove do nothing while disabled, so entries stored before disable() stay until
 * clear() is called.
 */
package org.xx.armory.db.impl;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.Transaction;

/** Used for recording trasnactions, for debugging when things got weird. */
public final class TransactionRecorder {
    private static final Map<Transaction, StackTraceElement[]> STACK_TRACES = new ConcurrentHashMap<>();
    private static boolean enabled = false;

    private TransactionRecorder() {
    }

    public static void enable() {
        enabled = true;
    }


    public static void disable() {
        enabled = false;
    }


    public static void clear() {
        STACK_TRACES.clear();
    }


    public static void add(final Transaction transaction) {
        Validators.notNull(transaction, "transaction");

        if (!enabled) {
            return;
        }

        StackTraceElement[] eles = Thread.currentThread().getStackTrace();
        // The first three elements of the captured trace are dropped, so the stored trace starts
        // above this method's own frames. putIfAbsent keeps the first trace if the same
        // transaction is added twice.
        STACK_TRACES.putIfAbsent(transaction, Arrays.copyOfRange(eles, 3, eles.length));
    }


    public static void remove(final Transaction transaction) {
        Validators.notNull(transaction, "transaction");

        if (!enabled) {
            return;
        }

        STACK_TRACES.remove(transaction);
    }


    public static void dumpAll(final OutputStream out) throws UnsupportedEncodingException {
        // An empty map writes nothing at all, not even the header or footer lines.
        if (STACK_TRACES.size() == 0) {
            return;
        }

        // The writer is flushed but not closed, so the caller keeps ownership of out; text is
        // encoded as UTF-8.
        PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "utf-8")));

        pw.printf("---- BEGIN (%3d) TRANSACTIONS ----\n", STACK_TRACES.size());
        int i = 0;
        for (Map.Entry<Transaction, StackTraceElement[]> entry : STACK_TRACES.entrySet()) {
            // Entries are numbered from 0 in the map's iteration order, which is not the order in
            // which they were added.
            pw.println("[" + (i++) + "]");
            for (StackTraceElement ele : entry.getValue()) {
                pw.println("  at " + ele.toString());
            }
        }

        pw.println("-------- END TRANSACTIONS --------");

        pw.flush();
    }
}
