/*
 * Checks that an aggregated service hands out cached sub-services and DAOs wired to its session
 * factory. It also checks that a batch task runs on a pool thread with a different factory, and
 * that this thread later ends. The nested sample classes call the inherited getService, getDao and
 * addBatch for the single test. A latch and atomic references carry results back from the worker
 * thread.
 */
package org.xx.armory.services.test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.db.AbstractDao;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.impl.BasicSessionFactory;
import org.xx.armory.services.AbstractService;
import org.xx.armory.services.ConcurrentAggregatedService;

/**
 * test {@link org.xx.armory.services.ConcurrentAggregatedService}.
 */
public final class TestAggregatedService {

    public static final class SampleDao extends AbstractDao {
    }

    public static final class SampleService extends AbstractService {
        SampleDao dao() {
            return getDao(SampleDao.class);
        }
    }

    public static final class SampleAggregate extends ConcurrentAggregatedService {
        SampleService service() {
            return getService(SampleService.class);
        }

        /**
         * The latch is counted down last, so once the test's await returns, both references
         * written before it hold the worker's values.
         */
        void batch(final AtomicReference<SessionFactory> used, final AtomicReference<Thread> worker,
                   final CountDownLatch done) {
            addBatch(new Task() {
                @Override
                protected void execute() {
                    used.set(getSessionFactory());
                    worker.set(Thread.currentThread());
                    done.countDown();
                }
            });
        }
    }

    @Test
    public void testServicesAndBatch() throws InterruptedException {
        final SessionFactory factory = BasicSessionFactory.newInstance();
        factory.setDataSource(new BasicDataSource());
        final SampleAggregate aggregate = new SampleAggregate();
        aggregate.setSessionFactory(factory);

        // Sub-services and their DAOs are created once, cached, and share the aggregate's factory.
        final SampleService service = aggregate.service();
        Assert.assertSame(service, aggregate.service());
        Assert.assertSame(factory, service.getSessionFactory());
        Assert.assertSame(service.dao(), service.dao());
        Assert.assertSame(factory, service.dao().getSessionFactory());

        // A batch task runs on the pool with its own fork of the factory.
        final AtomicReference<SessionFactory> used = new AtomicReference<>();
        final AtomicReference<Thread> worker = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        aggregate.batch(used, worker, done);
        // The 10-second bound makes a task that never runs fail the test instead of hanging it.
        Assert.assertTrue(done.await(10, TimeUnit.SECONDS));
        Assert.assertNotNull(used.get());
        Assert.assertNotSame(factory, used.get());

        // An idle pool thread ends by itself, so the aggregate keeps no thread alive once its
        // batches are done.
        worker.get().join(TimeUnit.SECONDS.toMillis(30));
        Assert.assertFalse(worker.get().isAlive());
    }
}
