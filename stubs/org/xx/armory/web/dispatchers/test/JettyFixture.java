package org.xx.armory.web.dispatchers.test;

import java.io.File;
import java.util.EnumSet;
import java.util.function.Supplier;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.xx.armory.web.dispatchers.CoreDispatcher;

/**
 * Test helper, not a stand-in: an embedded Jetty 9.4 serving a web root through {@link CoreDispatcher} on "/*",
 * as a webapp maps it. Kept with the test sources, where Jetty (test scope) can be compiled against; TestCoreDispatcher
 * creates it by name. {@link #get()} gives the base URL.
 */
public final class JettyFixture implements Supplier<String>, AutoCloseable {

    private final Server server;
    private final ServerConnector connector;

    public JettyFixture(final File webRoot) throws Exception {
        server = new Server();
        connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(0);
        server.addConnector(connector);

        final ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.setResourceBase(webRoot.getAbsolutePath());
        context.addFilter(CoreDispatcher.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        server.start();
    }

    @Override
    public String get() {
        return "http://localhost:" + connector.getLocalPort();
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
