package org.xx.armory.db.tools.autodb.test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.BasicConfigurator;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.db.tools.autodb.DbModule;
import org.xx.armory.db.tools.autodb.DbStaticText;
import org.xx.armory.db.tools.autodb.Main;
import org.xx.armory.db.tools.autodb.impl.JavaCodeTemplate;
import org.xx.armory.db.tools.autodb.impl.XMLSourceFileParser;
import org.xx.armory.logging.BasicLogContext;
import org.xx.armory.logging.ConsoleLogWriter;
import org.xx.armory.logging.LogContext;

/**
 * A test-case class for the {@link org.xx.armory.db.tools.autodb.impl.JavaCodeTemplate} class.
 */
public class TestJavaCodeTemplate {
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
        // Log4j's BasicConfigurator adds a console appender to the root logger each time it is
        // called, so a second call in the same JVM would print every log line twice.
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
        // A fresh log context per test keeps writers from one test out of the next, and the close
        // in dispose pairs with this.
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
     * Tests the {@link JavaCodeTemplate#render(String, Iterable)} method.
     *
     * @throws java.io.IOException
     *         an error occurred.
     */
    @Test
    public void testWrite() throws IOException {
        XMLSourceFileParser parser = new XMLSourceFileParser(logContext);
        Collection<DbModule> modules = new ArrayList<DbModule>();
        // The resource is found relative to this class's package, so test_autodb_1.xml must sit
        // next to this class on the classpath.
        parser.parse(this.getClass().getResourceAsStream("test_autodb_1.xml"), modules);

        JavaCodeTemplate tmpl = new JavaCodeTemplate(logContext);
        // Only checks that rendering returns some bytes for the parsed modules; the generated
        // content is not checked.
        byte[] data = tmpl.render("test1", modules);
        Assert.assertNotNull(data);
    }

    /**
     * An entity named with capitals is found by a reference in any case, and a list-array
     * statement that allows paging renders (it is never paged).
     *
     * @throws IOException
     *         an error occurred.
     */
    @Test
    public void testEntityRefAndListArrayPaging() throws IOException {
        final String xml = "<root><module name=\"m\"><entity name=\"Book\"><field name=\"id\" type=\"int\"/>"
                + "<field name=\"title\" type=\"string\"/></entity>"
                + "<statement name=\"all\" resultType=\"uc\">UPDATE BOOK SET ({Book}) = ({book})</statement>"
                + "<statement name=\"rows\" resultType=\"list-array\" allowPaging=\"true\">SELECT * FROM BOOK</statement>"
                + "</module></root>";
        final Collection<DbModule> modules = new ArrayList<DbModule>();
        new XMLSourceFileParser(logContext).parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), modules);

        final DbModule module = modules.iterator().next();
        Assert.assertEquals("UPDATE BOOK SET (ID,TITLE) = (ID,TITLE)",
                ((DbStaticText) module.getStatements().iterator().next().getTexts().iterator().next()).getText());
        Assert.assertNotNull(new JavaCodeTemplate(logContext).render("test1", modules));
    }

    /**
     * The command line needs a root package.
     *
     * @throws Exception
     *         an error occurred.
     */
    @Test(expected = MissingOptionException.class)
    public void testMainNeedsPackage() throws Exception {
        Main.main(new String[]{"-s", "missing.xml"});
    }

    /**
     * The help flag alone shows the usage.
     *
     * @throws Exception
     *         an error occurred.
     */
    @Test
    public void testMainHelp() throws Exception {
        Main.main(new String[]{"-h"});
    }

    /**
     * The doc page names its stylesheet classes in {@code class} attributes.
     *
     * @throws IOException
     *         an error occurred.
     */
    @Test
    public void testDocsClassAttributes() throws IOException {
        final Collection<DbModule> modules = new ArrayList<DbModule>();
        new XMLSourceFileParser(logContext).parse(this.getClass().getResourceAsStream("test_autodb_1.xml"), modules);

        String html = "";
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(new JavaCodeTemplate(logContext).docs("test1", modules)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().endsWith("BookDao.html")) {
                    html = IOUtils.toString(zip, StandardCharsets.UTF_8);
                }
            }
        }
        Assert.assertTrue(html, html.contains("<div class=\"header\">"));
    }
}
