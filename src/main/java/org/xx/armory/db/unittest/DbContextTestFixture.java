package org.xx.armory.db.unittest;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.BasicConfigurator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.xx.armory.db.DbContext;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.impl.BasicSessionFactory;
import org.xx.armory.db.impl.TransactionRecorder;

/**
 * An abstract test-case class as a fixture for {@link org.xx.armory.db.DbContext} tests.
 *
 * <p>
 * This class migrates common tasks to implemented db tests:
 * <ul>
 * <li>DB-engine dependent datasource handling</li>
 * <li>Session-factory initialization and disposal.</li>
 * <li>Transaction recording.</li>
 * </ul>
 */
public abstract class DbContextTestFixture implements DbContext {
    private SessionFactory factory;
    private DataSource dataSource;

    /**
     * Initializes the test case, called only once per JUnit session.
     */
    @BeforeClass
    public static void initOnce() {
        BasicConfigurator.configure();
        // Recording is switched on once for the whole class, while init clears the recorded
        // transactions before each test.
        TransactionRecorder.enable();
    }

    /**
     * Destroy the test case, called only once per JUnit session.
     */
    @AfterClass
    public static void destroyOnce() {
    }

    /**
     * Initializes the test case for each such case execution.
     *
     * @throws Exception
     *         an error occurred.
     */
    @Before
    public void init() throws Exception {
        // The subclass supplies the data source, which must exist before the factory below is
        // given it.
        dataSource = initDataSource();

        factory = BasicSessionFactory.newInstance();
        factory.setDataSource(dataSource);

        // Clearing after setup means the dump in destroy shows only what this test recorded.
        TransactionRecorder.clear();
    }

    /**
     * Destroys the test case at the tear-down of each instance.
     */
    @After
    public void destroy() {
        // Each step in tear-down swallows its own failure, so the factory close, the data source
        // disposal and the transaction dump are each still tried after an earlier one fails.
        if(factory != null) {
            try {
                // The factory is closed before its data source is destroyed.
                factory.close();
            } catch(Exception ignored) {
            }
        }

        if(dataSource != null) {
            try {
                destroyDataSource(dataSource);
            } catch(Exception ignored) {
            }
        }

        try {
            // The dump runs after every test, pass or fail, and writes to standard error.
            TransactionRecorder.dumpAll(System.err);
        } catch(UnsupportedEncodingException ignored) {
        }
    }

    /**
     * Initializes the given data source on test initialization.
     *
     * @return the created data source for the test.
     *
     * @throws Exception
     *         some error occurred.
     */
    protected abstract DataSource initDataSource() throws Exception;

    /**
     * Disposes the given data source on test tear-down.
     *
     * @param dataSource
     *         the data source to dispose.
     *
     * @throws SQLException
     *         a db error occurred.
     */
    protected void destroyDataSource(final DataSource dataSource) throws SQLException {
        // Only a BasicDataSource is shut down; any other data source is left alone unless a
        // subclass overrides this method.
        if(dataSource instanceof BasicDataSource) {
            ((BasicDataSource)dataSource).shutdown();
        }
    }

    @Override
    public final SessionFactory getSessionFactory() {
        return factory;
    }

    @Override
    public final void setSessionFactory(final SessionFactory sessionFactory) {
        this.factory = sessionFactory;
    }
}
