package org.xx.armory.db.impl;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbException;
import org.xx.armory.db.Transaction;

/**
 * Wraps one JDBC connection as a manual transaction; the transaction owns the connection and
 * closes it in close().
 */
class BasicTransaction implements Transaction, AutoCloseable {
    /** Logger. */
    @SuppressWarnings("unused")
    private final Log logger = LogFactory.getLog(BasicTransaction.class);

    /** Underlying connection. */
    private Connection connection;

    /** Whether this transaction has committed or rolled back. */
    private boolean done;


    public BasicTransaction(final Connection connection, final boolean serializable) throws SQLException {
        Validators.notNull(connection, "connection");
        // Auto-commit is switched off first so that statements stay pending until commit() or
        // rollback(). The transaction owns the connection, so it closes it when this fails.
        try {
            connection.setAutoCommit(false);
            connection.setTransactionIsolation(serializable ? Connection.TRANSACTION_SERIALIZABLE
                    : Connection.TRANSACTION_READ_COMMITTED);
        } catch (SQLException ex) {
            MiscUtils.closeQuietly(connection);
            throw ex;
        }

        this.connection = connection;
        this.done = false;

        // Registered only after the fields are set, so a constructor that throws never leaves an
        // entry behind.
        TransactionRecorder.add(this);
    }


    @Override
    public final Connection getConnection() {
        return connection;
    }

    @Override
    public final boolean isDone() {
        return done;
    }

    @Override
    public void close() throws Exception {
        // Closing without commit rolls back, so an unfinished transaction never commits its
        // pending work.
        try {
            if (!done) {
                rollback();
            }
        } finally {
            if (connection != null) {
                MiscUtils.closeQuietly(connection);
                connection = null;
            }
            // Removal happens even when the connection was already released or the rollback
            // failed, so the recorder entry is always dropped on close.
            TransactionRecorder.remove(this);
        }
    }


    @Override
    public void commit() throws SQLException {
        // Commit and rollback may happen once in total; a second call of either throws
        // DbException.
        if (done) {
            throw new DbException("Transaction is done.");
        }
        // After close() the connection is null, and the call then does nothing and leaves done
        // unchanged.
        if (connection != null) {
            connection.commit();
            done = true;
        }
    }

    @Override
    public void rollback() throws SQLException {
        if (done) {
            throw new DbException("Transaction is done.");
        }
        if (connection != null) {
            connection.rollback();
            done = true;
        }
    }
}
