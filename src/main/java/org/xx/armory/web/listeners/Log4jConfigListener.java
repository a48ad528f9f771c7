package org.xx.armory.web.listeners;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * 
 * log4j bootstrap listener
 * <p>
 * 
 * The following initialization parameter is used to locate different log4j configuration source:
 * <p>
 * <b>armory.log4j.config</b>: the location of log4j config. If it is an absolute path,
 * the file is read from the file system, otherwise it's loaded via {@link javax.servlet.ServletContext#getResourceAsStream(String)}
 * from WEB-INF directory. If this parameter is not set, default file name "log4j.properties"
 * will be used as the location.
 * <p>
 * <b>armory.log.dir</b>: the directory where log will be written to. Default is ".". The value will be picked up by log4j
 * configuration file by
 * reading system property "armory.log.dir". The system property is set even if the value is not a valid directory.
 * 
 */

public final class Log4jConfigListener implements ServletContextListener {
    private static final String CONFIG_LOCATION_KEY = "armory.log4j.config";
    private static final String LOG_LOCATION_KEY = "armory.log.dir";
    private static final String DEFAULT_CONFIG_LOCATION = "log4j.properties";
    private static final String DEFAULT_LOG_DIR = ".";

    /**
     * 
     * {@inheritDoc}
     * 
     * @see ServletContextListener#contextInitialized(ServletContextEvent)
     */
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // Check config location
        String configLocation = sce.getServletContext().getInitParameter(CONFIG_LOCATION_KEY);
        // A null or empty value falls back to the default name; a blank value is only trimmed,
        // which leaves an empty location.
        if (configLocation == null || configLocation.length() == 0) {
            configLocation = DEFAULT_CONFIG_LOCATION;
        } else {
            configLocation = configLocation.trim();
        }

        // Check log location
        String logDir = sce.getServletContext().getInitParameter(LOG_LOCATION_KEY);
        // Blank values, including whitespace only, fall back to the current directory.
        if (StringUtils.isBlank(logDir)) {
            logDir = DEFAULT_LOG_DIR;
        } else {
            logDir = logDir.trim();
        }

        // An invalid directory is only reported; startup goes on and the property is still set
        // below.
        if (!new File(logDir).isDirectory()) {
            System.err.println("Parameter \"" + LOG_LOCATION_KEY + "\"[" + logDir + "] is not a valid directory");
        } else {
            System.out.println("Parameter \"" + LOG_LOCATION_KEY + "\" is set to [" + logDir + "]");
        }
        // The parameter is global, set it.
        System.setProperty(LOG_LOCATION_KEY, logDir);

        // Determine config location
        InputStream configStream;
        File configFile = new File(configLocation);
        // Relative locations are resolved inside WEB-INF, e.g. "conf/log4j.properties" and
        // "/conf/log4j.properties" both become "/WEB-INF/conf/log4j.properties".
        if (!configFile.isAbsolute()) {
            String fullPath;
            if (configLocation.startsWith("/")) {
                fullPath = "/WEB-INF" + configLocation;
            } else {
                fullPath = "/WEB-INF/" + configLocation;
            }

            // Yields null when the resource is absent, which skips configuration below.
            configStream = sce.getServletContext().getResourceAsStream(fullPath);
        } else if (configFile.exists() && configFile.isFile() && configFile.canRead()) {
            System.out.println("found log4j config: [" + configLocation + "]");
            InputStream nins;
            // The file can vanish or become unreadable between the checks above and the open, so
            // the exception is still handled.
            try {
                nins = new FileInputStream(configFile);
            } catch (FileNotFoundException e) {
                nins = null;
                System.err.println("log4j config: [" + configLocation + "] does not exist");
            }
            configStream = nins;
        } else {
            System.err.println("log4j config: [" + configLocation + "] does not exist");
            configStream = null;
        }
        // With no config stream log4j is left unconfigured and no error is thrown.
        if (configStream == null) { return; }

        try {
            PropertyConfigurator.configure(configStream);
        } finally {
            // The stream is closed whether or not configuration succeeds.
            IOUtils.closeQuietly(configStream);
        }
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see ServletContextListener#contextDestroyed(ServletContextEvent)
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // Flushes and closes all appenders when the web application stops.
        LogManager.shutdown();
    }
}
