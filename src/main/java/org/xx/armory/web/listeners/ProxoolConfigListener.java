/*
 * Reads a Proxool connection-pool configuration when the web application starts and shuts Proxool
 * down when it stops. The file location comes from the "armory.proxool.config" init parameter, or
 * "proxool.properties" when that is missing or empty. A relative location is looked up as a
 * resource under /WEB-INF through the servlet context, and an absolute one is read from the file
 * system. The file is loaded into Properties and passed to Proxool's configurator. Failures are
 * logged and never rethrown, so startup continues without pools when the file is missing or
 * invalid.
 */
package org.xx.armory.web.listeners;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.configuration.PropertyConfigurator;

/**
 * 
 * Proxool bootstrap listener
 * <p>
 * 
 * The following initialization parameter is used to locate different proxool configuration source:
 * <p>
 * <b>armory.proxool.config</b>: the location of proxool config. If it is an absolute path,
 * the file is read from the file system, otherwise it's loaded via {@link javax.servlet.ServletContext#getResourceAsStream(String)}
 * from WEB-INF directory. If this parameter is not set, default file name "proxool.properties"
 * will
 * be used as the location.
 * 
 */

public final class ProxoolConfigListener implements ServletContextListener {
	private Log logger ;
    private static final String CONFIG_LOCATION_KEY = "armory.proxool.config";
    private static final String DEFAULT_CONFIG_LOCATION = "proxool.properties";

    public ProxoolConfigListener() {
		logger=LogFactory.getLog(ProxoolConfigListener.class);
	}

	/**
     * 
     * {@inheritDoc}
     * 
     * @see ServletContextListener#contextInitialized(ServletContextEvent)
     */
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // This runs before the config is looked up, so on Linux the property is set even when no
        // config file is found.
        if (SystemUtils.IS_OS_LINUX) {
            LogFactory
                    .getLog(ProxoolConfigListener.class
                            ).info("######\nSet java.security.egd = file:///dev/urandom\n######");
            System.setProperty(
                    "java.security.egd", "file:///dev/urandom");
        }
        // Check config location
        String configLocation = sce.getServletContext().getInitParameter(CONFIG_LOCATION_KEY);
        if (configLocation == null || configLocation.length() == 0) {
            configLocation = DEFAULT_CONFIG_LOCATION;
        } else {
            configLocation = configLocation.trim();
        }

        // Determine config location
        InputStream configStream;
        File configFile = new File(configLocation);
        // Relative locations map under WEB-INF, e.g. "db/proxool.properties" becomes
        // "/WEB-INF/db/proxool.properties". On Unix a leading slash already makes File report the
        // path as absolute, so such a value takes the file-system branch instead.
        if (!configFile.isAbsolute()) {
            String fullPath;
            if (configLocation.startsWith("/")) {
                fullPath = "/WEB-INF" + configLocation;
            } else {
                fullPath = "/WEB-INF/" + configLocation;
            }

            configStream = sce.getServletContext().getResourceAsStream(fullPath);
        } else if (configFile.exists() && configFile.isFile() && configFile.canRead()) {
        	logger.debug("Found proxool config: [" + configLocation + "]");
            InputStream nins;
            try {
                // The open can still fail after the checks above, for example if the file is
                // removed in between; that case is logged and leaves the stream null.
                nins = new FileInputStream(configFile);
            } catch (FileNotFoundException e) {
                nins = null;
                logger.error("Proxool config: [" + configLocation + "] does not exist", e);
            }
            configStream = nins;
        } else {
            logger.error("Proxool config: [" + configLocation + "] does not exist");
            configStream = null;
        }
        // A null stream means nothing was found, including a missing resource under WEB-INF; the
        // listener then returns without configuring Proxool.
        if (configStream == null) { return; }

        try {
        	// Errors from reading the properties or from configuring Proxool are both caught below
        	// and logged, not propagated.
        	Properties props=new Properties();
        	props.load(configStream);
            PropertyConfigurator.configure(props);
        } catch (ProxoolException | IOException e) {
           if(logger.isErrorEnabled()){
        	   logger.error("Cannot initialize proxool",e);
           }
        } finally {
            // Runs on every path once a stream was obtained, so it is closed whether or not
            // configuration succeeded.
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
        ProxoolFacade.shutdown();
    }

}
