package org.xx.armory.web.dispatchers.test;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.bindings.ParamName;
import org.xx.armory.services.ServiceNotAccessibleException;

/**
 * CoreDispatcher in an embedded servlet container, with the route file under webapp/WEB-INF.
 */
public final class TestCoreDispatcher {

    /**
     * The module the route file names.
     */
    public static final class Books {
        /**
         * Echoes the bound parameters, so the test can see how route and query values were
         * converted.
         */
        public Map<String, Object> show(@ParamName("id") final long id, @ParamName("tag") final String tag,
                                        @ParamName("pages") final int[] pages) {
            final Map<String, Object> ret = new LinkedHashMap<>();
            ret.put("id", id);
            ret.put("tag", tag);
            ret.put("pages", pages);
            return ret;
        }

        /**
         * Always throws, so the test can check that this exception gives a 403 response.
         */
        public String secret() {
            throw new ServiceNotAccessibleException();
        }
    }

    private static AutoCloseable server;
    private static String baseUrl;

    @SuppressWarnings("unchecked")
    @BeforeClass
    public static void start() throws Exception {
        // Jetty is a test dependency, so its fixture is compiled with the test sources (stubs/).
        final File webRoot = new File(TestCoreDispatcher.class.getResource("webapp").toURI());
        // Loaded by name, so this class compiles without Jetty. The fixture must take the web root
        // as its one constructor argument, be AutoCloseable, and be a Supplier of the base URL.
        server = (AutoCloseable) Class.forName("org.xx.armory.web.dispatchers.test.JettyFixture")
                .getConstructor(File.class).newInstance(webRoot);
        // Paths are appended to this directly, so each one starts with "/".
        baseUrl = ((Supplier<String>) server).get();
    }

    @AfterClass
    public static void stop() throws Exception {
        // @AfterClass runs even when a test fails, so the server is always stopped.
        server.close();
    }

    private static HttpURLConnection request(final String method, final String path, final String accept)
            throws Exception {
        // openConnection does not send anything; the request goes out when the response code or a
        // stream is first asked for, so method and headers must be set before that.
        final HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        conn.setRequestMethod(method);
        // With null, no Accept header is set here, and HttpURLConnection sends its own default.
        if (accept != null) {
            conn.setRequestProperty("Accept", accept);
        }
        return conn;
    }

    @Test
    public void testModuleCall() throws Exception {
        // id from the route, tag and the int[] pages from the query; JSON because Accept asks for it.
        HttpURLConnection conn = request("GET", "/books/7?tag=new&pages=3,4", "application/json");
        Assert.assertEquals(200, conn.getResponseCode());
        Assert.assertTrue(conn.getContentType().startsWith("application/json"));
        final String body = IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8);
        Assert.assertTrue(body, body.contains("\"id\":7"));
        Assert.assertTrue(body, body.contains("\"tag\":\"new\""));
        // "3,4" from the query is split on the comma into the int array.
        Assert.assertTrue(body, body.contains("\"pages\":[3,4]"));

        // The same call without tag or pages still succeeds; the content type follows the Accept
        // header.
        conn = request("GET", "/books/7", "text/plain");
        Assert.assertEquals(200, conn.getResponseCode());
        Assert.assertTrue(conn.getContentType().startsWith("text/plain"));
    }

    @Test
    public void testErrors() throws Exception {
        // The restriction \d+ fails, so no route matches.
        Assert.assertEquals(404, request("GET", "/books/x", "application/json").getResponseCode());
        // A verb the dispatcher does not know.
        Assert.assertEquals(405, request("OPTIONS", "/books/7", null).getResponseCode());
        // The module's own ServiceNotAccessibleException.
        Assert.assertEquals(403, request("GET", "/books/7/secret", "application/json").getResponseCode());
    }
}
