package org.xx.armory.db.tools.autodb.test;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.db.tools.autodb.DbModule;
import org.xx.armory.db.tools.autodb.DbStatement;
import org.xx.armory.db.tools.autodb.Entity;
import org.xx.armory.db.tools.autodb.impl.XMLSourceFileParser;
import org.xx.armory.logging.BasicLogContext;
import org.xx.armory.logging.ConsoleLogWriter;
import org.xx.armory.logging.LogContext;

/**
 * A test-case class for the {@link org.xx.armory.db.tools.autodb.impl.XMLSourceFileParser} class.
 */
public final class TestXmlSourceFileParser {
    private LogContext logContext;

    /**
     * Initializes the test case, called only once per JUnit session.
     *
     * @throws ClassNotFoundException
     *         an error occurred.
     * @throws java.sql.SQLException
     *         a db error occurred.
     */
    @BeforeClass
    public static void initOnce() throws ClassNotFoundException, SQLException {
        BasicConfigurator.configure();
    }

    /**
     * Initializes the test case for each such case execution.
     *
     * @throws Exception
     *         an error occurred.
     */
    @Before
    public void init() throws Exception {
        logContext = new BasicLogContext();
        logContext.addWriter("first", new ConsoleLogWriter());
    }

    /**
     * Destroys the test case at the tear-down of each instance.
     *
     * @throws Exception
     *         an error occurred.
     */
    @After
    public void dispose() throws Exception {
        logContext.close();
    }

    /**
     * Tests the {@link org.xx.armory.db.tools.autodb.impl.XMLSourceFileParser#parse(java.io.InputStream, java.util.Collection)}
     * method.
     *
     * @throws Exception
     *         an error occurred.
     */
    @Test
    public void testLoad() throws Exception {
        XMLSourceFileParser parser = new XMLSourceFileParser(logContext);

        List<DbModule> modules = new ArrayList<DbModule>();
        parser.parse(this.getClass().getResourceAsStream("test_autodb_1.xml"), modules);

        // The expected values below must match test_autodb_1.xml; editing that resource means
        // editing these asserts.
        Assert.assertEquals(1L, modules.size());
        Assert.assertEquals("Test module", modules.get(0).getDescription());
        Assert.assertEquals("test1", modules.get(0).getPackage());

        // Copying into a list gives index access; the index checks depend on the order the
        // module's collection returns.
        List<Entity> entities = new ArrayList<Entity>(modules.get(0).getEntities());
        Assert.assertEquals(1L, entities.size());
        Assert.assertEquals("book", entities.get(0).getName());

        // The four statements must come back in the order asserted below, so this checks that the
        // parser keeps the order of the source file.
        List<DbStatement> statements = new ArrayList<DbStatement>(modules.get(0).getStatements());
        Assert.assertEquals(4L, statements.size());
        Assert.assertEquals("find_all", statements.get(0).getName());
        Assert.assertEquals("insert", statements.get(1).getName());
        Assert.assertEquals("find_all_titles", statements.get(2).getName());
        Assert.assertEquals("find_all_titles_count", statements.get(3).getName());
    }
}
