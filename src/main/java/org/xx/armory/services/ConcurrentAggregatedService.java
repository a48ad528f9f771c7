/*
 * Runs Task objects on a lazily created thread pool and gives each task its own fork of this
 * service's session factory. addBatch builds the pool on first use under eslock, so maxThreads
 * only takes effect if it is set before the first batch. Each Task runs execute, keeps any thrown
 * exception for getException, and closes its factory when it finishes. A session factory must be
 * set before addBatch, because addBatch forks it for every task.
 */
package org.xx.armory.services;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbContext;

/**
 * 并发AggregatedService
 */
public abstract class ConcurrentAggregatedService extends AggregatedService
        implements DbContext {

    /**
     * Used as both the core and the maximum pool size unless setMaxThreads changes it first.
     */
    private static final int DEFAULT_MAX_THREADS = 5;

    private static final long IDLE_SECONDS = 5L;

    protected static abstract class Task extends AggregatedService
            implements Runnable, DbContext {

        private Log logger = LogFactory.getLog(getClass());

        /**
         * Stays null unless execute threw; otherwise it holds the exception that run caught.
         */
        private Exception exception;

        protected abstract void execute() throws Exception;

        public final Exception getException() {
            return exception;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            try {
                execute();
            } catch (Exception e) {
                exception = e;
                logger.error (e);
            } finally {
                // Runs whether execute succeeded or failed, so each forked factory is closed once
                // its task ends.
                if (getSessionFactory() != null) {
                    MiscUtils.closeQuietly(getSessionFactory());
                }
            }
        }

    }

    private Object eslock = new Object();

    private ExecutorService es = null;

    private int maxThreads = DEFAULT_MAX_THREADS;

    /**
     * 构造ConcurrentAggregatedService的实例。
     */
    protected ConcurrentAggregatedService() {
        super ();
    }

    /**
     * @param maxThreads
     */
    public final void setMaxThreads(int maxThreads) {
        // The value is checked to be at least 1. A change after the first addBatch does not resize
        // a pool that already exists.
        Validators.greaterThanOrEqual(maxThreads, "maxThreads", 1);
        this.maxThreads = maxThreads;
    }

    /**
     * 向任务池中加入一个批处理任务。
     *
     * @param task
     */
    protected void addBatch(Task task) {
        if (task == null)
            throw new NullPointerException("task");
        // The first check skips the lock once the pool exists. The second check, inside the lock,
        // stops two racing threads from each building a pool.
        if (es == null) {
            synchronized (eslock) {
                if (es == null) {
                    // Threads idle for a few seconds end, and the pool starts new ones for later
                    // batches, so an aggregate that is dropped keeps no thread alive.
                    ThreadPoolExecutor pool = new ThreadPoolExecutor(maxThreads, maxThreads,
                            IDLE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                    pool.allowCoreThreadTimeOut(true);
                    es = pool;
                }
            }
        }
        // Every submitted task gets a fresh fork() of this service's factory, which the task's run
        // method closes in its finally block.
        task.setSessionFactory(getSessionFactory().fork());
        es.submit(task);
    }

}
