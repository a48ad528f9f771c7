/*
 * Serves every request of the web application, either itself or by passing JSP pages under /web/
 * on to the rest of the filter chain. At startup init loads the properties configuration, parses
 * the XML route files plus one built-in route, and stores the route table and module wrappers as
 * servlet context attributes that doFilter reads back on each request. A request is tried in turn
 * against embedded .res resources, existing public static files and the route table. A matched
 * route names a module class and method, which are loaded by reflection and invoked with arguments
 * built from path variables, the query string, a form body or the raw body. The result is written
 * by a writer chosen from its type or from the Accept header; unmatched .htm and .html paths get
 * the HTML template, and any other unmatched path gets 404.
 */
package org.xx.armory.web.dispatchers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.ValueEnum;
import org.xx.armory.bindings.ParamDefaultValue;
import org.xx.armory.bindings.ParamName;
import org.xx.armory.bindings.RawContent;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.config.ConfigurationProviders;
import org.xx.armory.config.PropertiesConfigurationProvider;
import org.xx.armory.http.HttpMethod;
import org.xx.armory.logging.BasicLogContext;
import org.xx.armory.logging.ConsoleLogWriter;
import org.xx.armory.logging.LogContext;
import org.xx.armory.logging.LogLevel;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.ServiceException;
import org.xx.armory.services.ServiceNotAccessibleException;
import org.xx.armory.services.ServiceNotFoundException;
import org.xx.armory.vfs.FileObject;
import org.xx.armory.vfs.FileSystemProvider;
import org.xx.armory.web.HttpServletServiceContext;
import org.xx.armory.web.MIMETypes;
import org.xx.armory.web.Paths;
import org.xx.armory.web.ServletKeys;
import org.xx.armory.web.ServletUtils;
import org.xx.armory.web.TempFileObject;
import org.xx.armory.web.dispatchers.routing.Route;
import org.xx.armory.web.dispatchers.routing.RouteData;
import org.xx.armory.web.dispatchers.routing.RouteTable;
import org.xx.armory.web.dispatchers.routing.impl.XmlRouteFileParser;
import org.xx.armory.web.modules.VFSService;
import org.xx.armory.web.res.EmbeddedRes;
import org.xx.armory.web.response.FileWriter;
import org.xx.armory.web.response.HtmlWriter;
import org.xx.armory.web.response.HttpWriter;
import org.xx.armory.web.response.HttpWriterFactory;
import org.xx.armory.web.response.TempFileWriter;
import org.xx.armory.wrappers.ModuleWrapper;
import org.xx.armory.wrappers.ModuleWrappers;
import org.xx.armory.wrappers.WrapperChain;

/**
 * Keeps no fields: every helper is static, and the route table and wrappers that requests need are
 * read back from servlet context attributes written by init.
 */
public class CoreDispatcher implements Filter {

    //~ constants ................................................................................................................................

    private static final String      HTTP_GET              = "GET";
    /**
     * These and HTTP_GET are compared ignoring case in verb, so a request method of get is treated
     * as GET; any other method maps to HttpMethod.UNKNOWN and is answered with 405.
     */
    private static final String      HTTP_POST             = "POST";
    private static final String      HTTP_PUT              = "PUT";
    private static final String      HTTP_DELETE           = "DELETE";
    /**
     * Only paths that begin with this prefix and end in .jsp are handed to the filter chain; other
     * paths under it go through the same resource, static and route steps as any path.
     */
    public static final String       WEB_CONTENT_PREFIX    = "/web/";
    /**
     * Appended by getPathInfo to any path ending in a slash, so /docs/ is looked up as
     * /docs/index.html.
     */
    public static final String       DEFAULT_RESOURCE_NAME = "index.html";
    /**
     * Name of the single built-in route that loadRouteTable adds after the configured ones.
     */
    private static final String      DEFAULT_ROUTE_NAME    = "__default__";
    /**
     * Used when the filter init parameter config-locations is blank; like every route location it
     * is resolved under /WEB-INF.
     */
    private static final String      DEFAULT_ROUTE_LOCATIONS = "armory-web-routes.xml";
    /**
     * Used when the context parameter armory.web.config is absent; a relative value is read from
     * /WEB-INF, an absolute one from the file system.
     */
    private static final String      DEFAULT_USER_CONFIG_LOCATION = "armory-web.properties";

    //~ methods ..................................................................................................................................

    /**
     * Destroy.
     */
    @Override
    public void destroy() {
        // nop
    }

    /**
     * Initialize.
     *
     * @param config servlet config
     *
     * @throws ServletException on internal error
     */
    @Override
    public void init(final FilterConfig config) throws ServletException {

        // Configuration must be loaded before the armory.web section is read below, since that
        // section comes from the provider that loadConfig sets up. Any failure, checked or
        // unchecked, is wrapped in ServletException, which keeps the container from putting the
        // filter into service.
        try {
            loadConfig(config);
            loadRouteTable(config);
            ServletContext sctx = config.getServletContext();
            // expose the armory.web settings as servlet context attributes
            Map<String, String> section = ConfigurationProviders.getInstance().getSection("armory.web");
            for (Map.Entry<String, String> entry : section.entrySet()) {
                // Each entry key k is stored as the attribute __k__, e.g. an entry title with
                // value Demo becomes attribute __title__ holding Demo.
                sctx.setAttribute("__" + entry.getKey() + "__", entry.getValue());
            }
            // load wrappers
            sctx.setAttribute(ServletKeys.MODULE_WRAPPERS, ModuleWrappers.INSTANCE);
        }
        catch( Exception ex ) {
            throw new ServletException(ex);
        }
    }

    /**
     * Get resource as stream.
     *
     * @param context       servlet context
     * @param name          resource name, may relative path or absolute path
     *
     * @return null if the resource configuation file is not found
     */
    private static InputStream getResourceAsStream(final ServletContext context,
                                                   String name)
        throws IOException {

        Validators.notNull(context,
                           "context");
        name = Validators.checkString(name,
                                      "name");
        // Every name is resolved under /WEB-INF whether or not it starts with a slash, so
        // routes.xml and /routes.xml both become /WEB-INF/routes.xml; the servlet context returns
        // null for a resource that does not exist.
        name = name.startsWith("/")
                   ? "/WEB-INF" + name
                   : "/WEB-INF/" + name;
        return context.getResourceAsStream(name);
    }

    /**
     * Load route table from config files.
     */
    private static final void loadRouteTable(final FilterConfig config)
        throws IOException {

        // Filled completely from all sources and only then stored in the servlet context, at the
        // end of this method.
        RouteTable routeTable = new RouteTable();
        // configure internal log context
        LogContext logContext = new BasicLogContext();
        // The route parser gets its own log context whose console writer passes only ERROR
        // messages; this is separate from the commons-logging log used by the rest of the class.
        ConsoleLogWriter logWriter = new ConsoleLogWriter();
        logWriter.setLevel(LogLevel.ERROR);
        logContext.addWriter("ROOT", logWriter);
        // get route file name(s) from filter init parameters
        String routeLocations = config.getInitParameter("config-locations");
        // isBlank covers null too, so an absent init parameter falls back to the default file
        // name.
        if( StringUtils.isBlank(routeLocations) ) {
            routeLocations = DEFAULT_ROUTE_LOCATIONS;
        }
        // parse routers
        XmlRouteFileParser parser = new XmlRouteFileParser(logContext);
        // Locations are split on commas with surrounding whitespace dropped, e.g. "a.xml , b.xml"
        // gives a.xml and b.xml; a location with no resource behind it is skipped without any
        // message.
        for( String routeLocation : routeLocations.split("\\s*,\\s*") ) {
            InputStream ins = getResourceAsStream(config.getServletContext(),
                                                  routeLocation);
            if( ins == null ) {
                continue;
            }
            // do load
            try {
                if( getLog().isDebugEnabled() ) {
                    getLog().debug("Loading route " + routeLocation + " ...");
                }
                // Routes are parsed into a scratch list and added to the table only after parse
                // returns, so a file that fails part-way contributes none of its routes; the
                // failure is logged as a warning and later files are still read.
                Collection<Route> routes = new ArrayList<>();
                parser.parse(ins, routes);
                routeTable.addAll(routes);
                if( getLog().isDebugEnabled() ) {
                    getLog().debug("Loaded route table");
                }
            }
            catch( Exception e ) {
                if( getLog().isWarnEnabled() ) {
                    getLog().warn("Cannot load route table",
                                  e);
                }
            }
            finally{
                // Closed after both a successful and a failed parse.
                IOUtils.closeQuietly(ins);
            }
        }
        if( getLog().isDebugEnabled() ) {
            getLog().debug("Loading default route ...");
        }
        // The built-in route is added after all routes from the configured files.
        routeTable.addAll(defaultRouteTable());

        // save to servlet context
        config.getServletContext().setAttribute(ServletKeys.ROUTE_TABLE,
                                                routeTable);
    }

    /**
     * Default routes.
     *
     * @return default route table, currently only has one entry.
     */
    private static List<Route> defaultRouteTable() {

        List<Route> ret = new ArrayList<>();

        // Restricts the fileId path variable to the regular expression \d+; hashId has no
        // restriction.
        RouteData restrict = new RouteData(null);
        restrict.put("fileId",
                     "\\d+");

        // Serves GET /files/${fileId}/${hashId} by calling the method get of VFSService, with no
        // resource, MIME type or default arguments.
        ret.add(new Route(null,                       // resource
                          DEFAULT_ROUTE_NAME,         // name
                          "/files/${fileId}/${hashId}",  // accessPath
                          VFSService.class.getName(), // moduleClassName
                          "get",                      // moduleMethodName
                          HttpMethod.GET,               // httpMethod
                          null,                       // mimeType
                          null,                       // defaultArgs
                          restrict));                     // restrict
        return ret;
    }

    /**
     * Load configuration.
     */
    private static final void loadConfig(final FilterConfig config)
        throws IOException {

        // config file may specified by servlet context parameters
        String userConfigLocation = config.getServletContext().getInitParameter("armory.web.config");
        // A set parameter is trimmed before use; an unset one uses the default name.
        userConfigLocation = userConfigLocation == null
                                 ? DEFAULT_USER_CONFIG_LOCATION
                                 : userConfigLocation.trim();
        // The File object only decides whether the location is an absolute file-system path or a
        // servlet resource path.
        File userConfigFile = new File(userConfigLocation);
        // open user config as InputStream
        // user config can be absolute file path or servlet resource path
        InputStream userConfigStream;
        // A relative location is read through the servlet context under /WEB-INF, the same mapping
        // as getResourceAsStream, and yields null when there is no such resource.
        if( !userConfigFile.isAbsolute() ) {
            userConfigStream = config.getServletContext().getResourceAsStream(
                                   userConfigLocation.startsWith("/")
                                       ? "/WEB-INF" + userConfigLocation
                                       : "/WEB-INF/" + userConfigLocation);
        }
        else if( !userConfigFile.exists()
                 || !userConfigFile.isFile()
                 || !userConfigFile.canRead() ) {
            // A missing, non-regular or unreadable absolute file leaves the stream null instead of
            // raising an error, so startup goes on without a user config.
            getLog().debug("User config: [" + userConfigLocation + "] does not exist");
            userConfigStream = null;
        }
        else {
            getLog().debug("Found user config: [" + userConfigLocation + "]");
            userConfigStream = new FileInputStream(userConfigFile);
        }
        // load config with (null ok) InputStream
        try {
            // closeQuietly in the finally block accepts null and runs whether or not configure
            // throws.
            PropertiesConfigurationProvider.configure(userConfigStream);
        }
        finally{
            IOUtils.closeQuietly(userConfigStream);
        }
    }

    /**
     * Do filter.
     *
     * @param req   http servlet request
     * @param rsp   http servlet response
     * @param chain filter chain
     *
     * @throws ServletException on internal error
     * @throws IOException      on internal error
     */
    @Override
    public void doFilter(final ServletRequest req,
                         final ServletResponse rsp,
                         final FilterChain chain)
        throws ServletException,
               IOException {

        // The steps below run in a fixed order and the first one that applies ends the request:
        // method check, JSP pass-through, embedded resource, static file, then route match.
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) rsp;
        // bad method
        HttpMethod httpMethod = verb(request);
        // Only GET, POST, PUT and DELETE get past this point; HEAD, OPTIONS and any other method
        // receive 405 with no body.
        if( httpMethod == HttpMethod.UNKNOWN ) {
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        // jsp under /web/: pass to the next filter
        String path = getPathInfo(request); // decoded, non-encoded, with leading slash
        // path already has index.html appended when it ended with a slash, so a request for /web/
        // is not a JSP pass-through but is looked up as /web/index.html.
        if( path.startsWith(WEB_CONTENT_PREFIX)
            && path.endsWith(".jsp") ) {
            chain.doFilter(request,
                           response);
            return;
        }
        // resource
        if( path.endsWith(".res") ) {
            // The resource name is the last path segment without the .res suffix, e.g.
            // /a/b/logo.png.res gives logo.png; the directory part plays no role.
            int slashIndex = path.lastIndexOf('/');
            writeResource(response,
                          path.substring(slashIndex + 1,
                                         path.length() - ".res".length()));
            return;
        }
        // real static file
        File sFile = matchStatic(request,
                                 path);
        if( sFile != null ) { // matched a static file
            // Stays -1 when there is no usable header: getDateHeader returns -1 for a missing
            // header and throws IllegalArgumentException for an unparsable one, which is caught
            // below; with -1 the file is always sent in full.
            long since = -1;
            try {
                since = request.getDateHeader("If-Modified-Since");
            }
            catch( IllegalArgumentException e ) {
                // ignore the invalid header
            }
            // the header has whole seconds only
            if( since < sFile.lastModified() / 1000 * 1000 ) {
                // Sent with 200 when the file is newer than the header's second or when there is
                // no usable header.
                writeStaticFile(response,
                                sFile);
            }
            else {
                // Reached when the header time is at or after the file time cut down to whole
                // seconds, e.g. a lastModified of 5750 ms is compared as 5000, so a header of 5000
                // gives 304 rather than a resend.
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            }
            return;
        }
        // find match routing , module class and module method
        RouteTable.MatchResult mr = matchResult(request,
                                                path,
                                                httpMethod);
        // No matching route: .htm and .html paths fall back to the HTML writer, every other path
        // gets 404.
        if( mr == null ) { // not matched
            // html pages simply return the html template
            if( path.endsWith(".htm")
                || path.endsWith(".html") ) {
                HttpWriter htmlWriter = new HtmlWriter();
                // For GET the template reply may be cached publicly for one day (86400 seconds),
                // and Last-Modified is the current time rather than any file time.
                if( httpMethod == HttpMethod.GET ) {
                    response.setHeader("Cache-Control",
                                       "public,max-age=86400");
                    response.setDateHeader("Last-Modified",
                                           new Date().getTime());
                }
                // Writes a null result with an empty template name through HtmlWriter.
                htmlWriter.write(null,
                                 request,
                                 response,
                                 "");
                return;
            }
            if( getLog().isDebugEnabled() ) {
                getLog().debug("no matched route for: ["
                               + httpMethod
                               + "] "
                               + path);
            }
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        logDebug("matched route for: ["
                 + httpMethod
                 + "] "
                 + path
                 + " ==> "
                 + mr.getRoute());
        // load module class
        Class<?> moduleClass = importModule(mr.getRoute().getModuleClassName());
        // Failing to load the class, create the instance or find the method all answer 404 rather
        // than 500; the reason is only logged.
        if( moduleClass == null ) { // cannot load module
            logError("cannot import module \""
                     + mr.getRoute().getModuleClassName()
                     + "\"");
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // load module object
        Object module;
        try {
            // A new instance is made for every request with the public no-argument constructor, so
            // module instance fields do not carry over between requests.
            module = moduleClass.newInstance();
        }
        catch( ReflectiveOperationException ex ) {
            logError("cannot initialize module",
                     ex);
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // load module method
        Method method = method(moduleClass,
                               mr.getRoute().getModuleMethodName());
        if( method == null ) { // cannot load module method
            logError("cannot get method \""
                     + mr.getRoute().getModuleClassName()
                     + "."
                     + mr.getRoute().getModuleMethodName()
                     + "\"");
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // new service context, destroyed manually after execution
        ServiceContext sctx = HttpServletServiceContext.load(request, response);
        // Stored under __route__ before arguments are built and the method runs, so the wrappers
        // and the module method can read the matched route from the context.
        sctx.put("__route__", mr.getRoute()); // route found in route table
        try {
            // Argument building sits inside the try, so an exception while converting a value is
            // answered like a failing module: 500 with the root message as body.
            Object[] args = args(mr.getRouteData(),
                                 request,
                                 method,
                                 sctx);
            executeMethod(request,
                          response,
                          sctx,
                          module,
                          method,
                          args,
                          mr.getTemplate());
        }
        catch( ServiceNotFoundException ex ) { // in case of service not found
            // Checked before ServiceException and the general Exception handler, so these two
            // kinds get 404 and 403 instead of 500.
            logError("cannot execute method",
                     ex);
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        catch( ServiceNotAccessibleException ex ) { // no access to service
            logError("cannot access method",
                     ex);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        catch( ServiceException ex ) { // service throws exceptions
            logError("cannot execute method",
                     ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // The body is the root cause's localized message in UTF-8, with Content-Length set to
            // the byte count, not the character count: a 3-character message holding one 3-byte
            // character gives 5.
            String emsg = MiscUtils.getRootLocalizedMessage(ex);
            response.setCharacterEncoding("UTF-8");
            byte[] bemsg = emsg.getBytes("UTF-8");
            response.setContentLength(bemsg.length);
            response.getOutputStream().write(bemsg);
            return;
        }
        catch( Exception ex ) {  // in case of any other exception
            logError("cannot execute module",
                     ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // Same reply as the branch above for all other exceptions, including runtime errors
            // from argument conversion and failures while writing the result.
            String emsg = MiscUtils.getRootLocalizedMessage(ex);
            response.setCharacterEncoding("UTF-8");
            byte[] bemsg = emsg.getBytes("UTF-8");
            response.setContentLength(bemsg.length);
            response.getOutputStream().write(bemsg);
            return;
        }
        finally { // destroy service context
            // Runs after success, after every error reply and after the returns inside the
            // catches; the context is destroyed before the flush, and a flush failure is only
            // logged so it does not replace the reply already chosen.
            sctx.destroy();
            try {
                response.flushBuffer();
            }
            catch( IOException ex ) {
                logError("cannot flush response",
                         ex);
            }
        }
    }

    /**
     * Get logger.
     *
     * @return logger, never null
     */
    private static Log getLog() {

        // Looked up on each call instead of being kept in a field; always the log named after this
        // class.
        return LogFactory.getLog(CoreDispatcher.class);
    }

    /**
     * Match relUrl with a static file.
     *
     * @param request http servlet request
     * @param relUrl relative path with context-path removed
     *
     * @return the static file if matched, null otherwise
     */
    private static File matchStatic(final HttpServletRequest request,
                                    final String relUrl) {

        Validators.notNull(request,
                           "request");
        ServletContext context = request.getServletContext();
        // getRealPath returns null when the container cannot map the path to a file, which here
        // means no static match.
        String fpath = context.getRealPath(Validators.checkString(relUrl,
                                                                  "relUrl"));
        if( fpath == null ) {
            return null;
        }
        File ret = new File(fpath);
        // Missing files and directories are not static matches, so such paths go on to route
        // matching.
        if( !ret.exists() || !ret.isFile() ) {
            return null;
        }
        // Both sides are made canonical before the containment check, which resolves .. segments
        // and symbolic links, so the file that is served must really lie under the web root.
        String root = context.getRealPath("/");
        // When the root itself has no real path the containment check is not done and the file is
        // returned as found.
        if( root != null ) {
            try {
                if( !isPublicStatic(new File(root).getCanonicalFile(),
                                    ret.getCanonicalFile()) ) {
                    return null;
                }
            }
            catch( IOException ex ) {
                // A failure to make a path canonical counts as no static match.
                return null;
            }
        }
        return ret;
    }

    /**
     * Check whether the file lies inside the web root and outside WEB-INF and META-INF.
     *
     * @param base   canonical web root
     * @param target canonical file
     *
     * @return true if the file may be served as a static file
     */
    private static boolean isPublicStatic(final File base,
                                          final File target) {

        // Both files are expected in canonical form, as matchStatic passes them.
        String basePath = base.getPath();
        // A trailing separator is added so that a sibling such as /srv/webroot2 is not taken as
        // lying inside /srv/webroot.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String targetPath = target.getPath();
        if( !targetPath.startsWith(prefix) ) {
            return false;
        }
        // A separator is appended so a file named exactly WEB-INF at the root is caught too; e.g.
        // root /r and target /r/web-inf/x give rel web-inf/x/, which starts with WEB-INF/ ignoring
        // case, so the file is refused.
        String rel = targetPath.substring(prefix.length()) + File.separator;
        return !StringUtils.startsWithIgnoreCase(rel, "WEB-INF" + File.separator)
               && !StringUtils.startsWithIgnoreCase(rel, "META-INF" + File.separator);
    }

    /**
     * Match relUrl against route table.
     *
     * @param request   request
     * @param relUrl    relative path with leading slash and context-path removed
     * @param httpMethod http method
     *
     * @return MatchResult if matched, null otherwise
     */
    private static RouteTable.MatchResult matchResult(final HttpServletRequest request,
                                                      final String relUrl,
                                                      final HttpMethod httpMethod) {

        Validators.notNull(request,
                           "request");
        // Reads the table stored by loadRouteTable in init; find yields null when no route
        // matches, which doFilter checks.
        return ((RouteTable) request.getServletContext().getAttribute(ServletKeys.ROUTE_TABLE)).find(Validators.checkString(relUrl,
                                                                                                                      "relUrl"),
                                                                                               httpMethod);
    }

    /**
     * Get arguments for method invocation.
     *
     * @param routeData         route data
     * @param request           http servlet request
     * @param method            target method
     * @param ctx               service context
     *
     * @return arguments
     */
    private static Object[] args(final RouteData routeData,
                                 final HttpServletRequest request,
                                 final Method method,
                                 final ServiceContext ctx) {

        Validators.notNull(routeData,
                           "routeData");
        Validators.notNull(request,
                           "request");
        Validators.notNull(method,
                           "method");
        Validators.notNull(ctx,
                           "ctx");

        // Keys ignore case, so a request field named Id satisfies @ParamName("id"); body fields
        // are added after query fields and so replace a query field of the same name.
        Map<String, String> postFormData = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // parse query string to form-urlencoded
        try {
            // A failure to read the query string is only logged; the method still runs with the
            // other sources.
            postFormData.putAll(ServletUtils.decodeFormEncoded(request.getQueryString()));
        }
        catch( IOException ex ) {
            logWarn("canot read parameters from URL",
                    ex);
        }
        // parse form-urlencoded body of PUT and POST requests
        if( (routeData.getRoute().getHttpMethod() == HttpMethod.PUT
            || routeData.getRoute().getHttpMethod() == HttpMethod.POST)
            && StringUtils.startsWithIgnoreCase(request.getContentType(),
                                                "application/x-www-form-urlencoded") ) {
            // The body is decoded only when the route, not the request, is declared PUT or POST
            // and the content type starts with application/x-www-form-urlencoded ignoring case, so
            // a charset suffix still matches and a missing content type never does.
            try {
                postFormData.putAll(ServletUtils.decodeFormEncoded(request));
            }
            catch( IOException ex ) {
                logWarn("cannot read parameters from input stream",
                        ex);
            }
        }

        // argument types
        Class<?>[] paramTypes = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        // arguments
        List<Object> args = new ArrayList<>();

        // Each branch below adds exactly one value, so the argument positions stay aligned with
        // the parameters in declaration order.
        for( int i = 0; i < paramTypes.length; i++ ) {
            // A parameter whose type is HttpServletServiceContext or any supertype of it, Object
            // included, receives the service context.
            if( paramTypes[i].isAssignableFrom(HttpServletServiceContext.class) ) {
                args.add(ctx);
            }
            else { // get parametrs from route data or from post-form-data
                Annotation[] annos = annotations[i];
                ParamName paramName = null;
                ParamDefaultValue paramDefValue = null;
                RawContent rawContent = null;
                // get argument meta-data
                if( annos != null ) {
                    for( Annotation anno : annos ) {
                        if( anno instanceof ParamName ) {
                            paramName = (ParamName) anno;
                        }
                        else if( anno instanceof ParamDefaultValue ) {
                            paramDefValue = (ParamDefaultValue) anno;
                        }
                        else if( anno instanceof RawContent ) {
                            rawContent = (RawContent) anno;
                        }
                    }
                }
                // read query parameter
                if( paramName != null ) { // get from route data
                    // Lookup order is path variables from the route, then query and form fields,
                    // then the annotated default; e.g. a route binding fileId to 42 ignores a
                    // fileId query field.
                    String paramValue = routeData.get(paramName.value(),
                                                      null);
                    if( paramValue == null ) { // get from form encoded query string
                        paramValue = postFormData.get(paramName.value());
                    }
                    if( paramValue == null ) { // use default value
                        paramValue = paramDefValue == null ? null : paramDefValue.value();
                    }
                    // An empty default value also turns on trimming of the found value, including
                    // values of text types that arg would leave untrimmed.
                    if( paramDefValue != null
                        && paramDefValue.value() != null
                        && paramDefValue.value().isEmpty() ) {  // do trim spaces
                        paramValue = paramValue.trim();
                    }
                    args.add(arg(paramTypes[i],
                                 paramValue));
                }
                else if( rawContent != null ) { // get raw from input stream
                    // getContentLength gives -1 when the length is unknown; the value is passed on
                    // as the size for byte-array reads.
                    int size = request.getContentLength();
                    if( size < 0 ) {
                        getLog().debug("unknown raw content length");
                    }
                    else {
                        getLog().debug("raw content length: " + size);
                    }
                    try {
                        InputStream ins = request.getInputStream();
                        // The stream is read here directly, so the raw body and a form-decoded
                        // body are not both available to one call.
                        args.add(arg(paramTypes[i],
                                     size,
                                     ins,
                                     rawContent.charset()));
                    }
                    catch( IOException ex ) { // in case of cannot get input stream
                        logWarn("cannot get input stream from request",
                                ex);
                        args.add(arg(paramTypes[i],
                                     null));
                    }
                }
                else { // unknown method parameter
                    // Unannotated parameters are converted from null: CharSequence types get an
                    // empty string, other object types null, and primitives go through their
                    // conversion in arg.
                    args.add(arg(paramTypes[i],
                                 null));
                }
            }
        }
        return args.toArray(new Object[0]);
    }

    /**
     * Get argument for method invocation.
     *
     * @param paramType parameter type
     * @param paramValue parameter value may be null
     *
     * @return argument value,
     * returns zero if paramValue is blank and paramType is primitive number,
     * returns false if paramValue is blank and paramType is primitive boolean,
     * returns null if paramValue is blank and paramType is Object number,
     * trims white spaces if paramValue not blank and paramType is not CharSequence
     */
    private static Object arg(final Class<?> paramType,
                                  String paramValue) {

        // Turns one text value into the parameter type; the rules below are checked in order and
        // the first matching type decides.
        Validators.notNull(paramType,
                           "paramType");

        // A null value returns right away for object types, "" for CharSequence types and null for
        // the rest, so the branches below only see null for primitives.
        if( paramValue == null ) { // if null
            if( paramType.isPrimitive() ) {
                // primitives fall through to their default values
            }
            else {
                return CharSequence.class.isAssignableFrom(paramType)
                           ? ""
                           : null;
            }
        }
        else { // if not null
            // Values for non-text types are trimmed, e.g. " 12 " becomes "12" for an int, while a
            // String keeps its spaces.
            if( !CharSequence.class.isAssignableFrom(paramType) ) { // do trim
                paramValue = paramValue.trim();
            }
        }

        // Numeric primitives pass the value through MiscUtils.removeNonDigit and NumberUtils,
        // which returns 0 when the result does not parse, null included.
        if( paramType.equals(int.class) ) {  // primitive int
            return NumberUtils.toInt(MiscUtils.removeNonDigit(paramValue));
        }
        else if( paramType.equals(long.class) ) {  // primitive long
            return NumberUtils.toLong(MiscUtils.removeNonDigit(paramValue));
        }
        else if( paramType.equals(byte.class) ) {  // primitive byte
            return NumberUtils.toByte(MiscUtils.removeNonDigit(paramValue));
        }
        else if( paramType.equals(short.class) ) {  // primitive short
            return NumberUtils.toShort(MiscUtils.removeNonDigit(paramValue));
        }
        else if( paramType.equals(float.class) ) {  // primitive float
            return NumberUtils.toFloat(MiscUtils.removeNonDigit(paramValue));
        }
        else if( paramType.equals(double.class) ) {  // primitive double
            return NumberUtils.toDouble(MiscUtils.removeNonDigit(paramValue));
        }
        else if( paramType.equals(char.class) ) {  // primitive char
            // Takes the first character, or the character 0 for an empty or null value.
            return CharUtils.toChar(paramValue,
                                    (char) 0);
        }
        else if( paramType.equals(boolean.class) ) {  // primitive boolean
            // BooleanUtils.toBoolean is true only for words such as true, on or yes in any case;
            // anything else, including null, gives false.
            return BooleanUtils.toBoolean(paramValue);
        }
        else if( paramType.equals(Integer.class) ) {  // object int
            // Wrapper number types give null for an empty value instead of 0, but a non-empty
            // value whose cleaned form does not parse still gives 0.
            return paramValue.isEmpty()
                       ? null
                       : Integer.valueOf(NumberUtils.toInt(MiscUtils.removeNonDigit(paramValue)));
        }
        else if( paramType.equals(Long.class) ) { // object long
            return paramValue.isEmpty()
                       ? null
                       : Long.valueOf(NumberUtils.toLong(MiscUtils.removeNonDigit(paramValue)));
        }
        else if( paramType.equals(Byte.class) ) { // object byte
            return paramValue.isEmpty()
                       ? null
                       : Byte.valueOf(NumberUtils.toByte(MiscUtils.removeNonDigit(paramValue)));
        }
        else if( paramType.equals(Short.class) ) { // object short
            return paramValue.isEmpty()
                       ? null
                       : Short.valueOf(NumberUtils.toShort(MiscUtils.removeNonDigit(paramValue)));
        }
        else if( paramType.equals(Float.class) ) { // object float
            return paramValue.isEmpty()
                       ? null
                       : Float.valueOf(NumberUtils.toFloat(MiscUtils.removeNonDigit(paramValue)));
        }
        else if( paramType.equals(Double.class) ) { // object double
            return paramValue.isEmpty()
                       ? null
                       : Double.valueOf(NumberUtils.toDouble(MiscUtils.removeNonDigit(paramValue)));
        }
        else if( paramType.equals(Character.class) ) { // object character
            // Takes the first character of a non-empty value.
            return paramValue.isEmpty()
                       ? null
                       : CharUtils.toCharacterObject(paramValue);
        }
        else if( paramType.equals(Boolean.class) ) { // object boolean
            // toBooleanObject gives null for a word it does not know, so "maybe" gives null while
            // "no" gives false.
            return paramValue.isEmpty()
                       ? null
                       : BooleanUtils.toBooleanObject(paramValue);
        }
        else if( paramType.equals(String.class) ) { // string
            return paramValue;
        }
        else if( paramType.equals(BigDecimal.class) ) { // big decimal
            // BigDecimal and BigInteger parse the trimmed value without MiscUtils cleaning and
            // give ZERO instead of null when it does not parse, e.g. "1,000" gives ZERO.
            try {
                return paramValue.isEmpty()
                           ? null
                           : new BigDecimal(paramValue);
            }
            catch( NumberFormatException e ) {
                return BigDecimal.ZERO;
            }
        }
        else if( paramType.equals(BigInteger.class) ) { // big integer
            try {
                return paramValue.isEmpty()
                           ? null
                           : new BigInteger(paramValue);
            }
            catch( NumberFormatException e ) {
                return BigInteger.ZERO;
            }
        }
        else if( paramType.equals(Date.class) ) { // datetime
            // Any non-empty value is handed to Converter.parseDate.
            return paramValue.isEmpty()
                       ? null : Converter.parseDate(paramValue);
        }
        else if( ValueEnum.class.isAssignableFrom(paramType) && paramType.isEnum() ) { // ValueEnum
            // The type must both implement ValueEnum and be an enum; the value is turned into an
            // int as for int parameters and matched against all the constants by
            // Converter.toValueEnum.
            return Converter.toValueEnum(paramType.getEnumConstants(), NumberUtils.toInt(MiscUtils.removeNonDigit(paramValue)));
        }
        else if( paramType.isArray() ) { // comma separated elements
            final Class<?> eleType = paramType.getComponentType();
            // Split on every comma, and String.split drops trailing empty items; each item is
            // converted by the element rules, e.g. "1, 2" for int[] gives {1, 2} because int items
            // are trimmed, and "1,,2" for Integer[] gives {1, null, 2}.
            String[] items = paramValue.split(",");
            Object ret = Array.newInstance(eleType,
                                           items.length);
            for( int i = 0; i < items.length; i++ ) {
                Array.set(ret,
                          i,
                          arg(eleType,
                              items[i]));
            }
            return ret;
        }
        else {
            // Every other type goes to Validators.invalidate; the null below is returned only if
            // that call returns normally.
            Validators.invalidate(paramType,
                                  "paramType");
        }
        return null;
    }

    /**
     * Reads the raw request body for a RawContent parameter: a String reads the stream in the
     * given charset, a byte[] reads it through MiscUtils.read with maxSize; a read failure is
     * logged and gives an empty string or an empty array.
     */
    private static Object arg(final Class<?> paramType, final long maxSize, final InputStream stream, final String charset) {

        if( paramType.equals(String.class) ) { // string
            if( stream != null ) {
                try {
                    return MiscUtils.readString(stream, charset);
                }
                catch( IOException ex ) {
                    logWarn("cannot read string from request",
                            ex);
                    return "";
                }
            }
            else {
                return "";
            }
        }
        else if( paramType.equals(byte[].class) ) {
            if( stream != null ) {
                try {
                    return MiscUtils.read(stream, maxSize);
                }
                catch( IOException ex ) {
                    logWarn("cannot read bytes from request",
                            ex);
                    return new byte[0];
                }
            }
            else {
                return new byte[0];
            }
        }
        else {
            Validators.invalidate(paramType, "paramType");
        }
        return null;
    }

    /**
     * Execute and output execute result.
     */
    private static void executeMethod(final HttpServletRequest request,
                                      final HttpServletResponse response,
                                      final ServiceContext sctx,
                                      final Object module,
                                      final Method method,
                                      final Object[] args,
                                      final String template)
        throws Exception {

        // http writer of the result
        HttpWriter writer;
        // execute with wrapper chain
        WrapperChain chain = new WrapperChain((ModuleWrapper[]) request.getServletContext().getAttribute(ServletKeys.MODULE_WRAPPERS));
        // Wrappers come from the servlet context attribute set in init and are all initialized
        // with this request's context before the module method is run through the chain.
        chain.initAll(sctx);
        Object obj = chain.executeMethod(module,
                                         method,
                                         args,
                                         sctx);
        // write response
        if( obj instanceof FileObject ) {
            FileObject fo = (FileObject) obj;
            // A FileObject with an empty name and size 0 counts as not found: 404 with nothing
            // written.
            if( StringUtils.isEmpty(fo.getName()) && fo.getSize() == 0 ) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            // Status, type and length are set before the writer produces the body.
            String mimeType = mimeType(fo.getName());
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType(mimeType);
            response.setContentLength((int) fo.getSize());
            // The file content is written by id through the FileSystemProvider found in the
            // service context.
            writer = new FileWriter(sctx.find(FileSystemProvider.class),
                                    fo.getId());
        }
        else if( obj instanceof TempFileObject ) {
            TempFileObject tfo = (TempFileObject) obj;
            String mimeType = mimeType(tfo.getName());
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType(mimeType);
            response.setContentLength((int) tfo.getSize());
            // The temporary file's content is handed to its own writer, with the MIME type taken
            // from its name.
            writer = new TempFileWriter(tfo.getContent());
        }
        else { // write according to Accept header
            String accept = request.getHeader("Accept");
            writer = HttpWriterFactory.getInstance().get(accept == null
                                                             ? "*/*"
                                                             : accept,
                                                         verb(request));
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType(writer.mimeType());
            // UTF-8 is declared only for writers that produce text.
            if( writer.isText() ) {
                response.setCharacterEncoding("UTF-8");
            }
        }
        // template is the one from the route match and is passed to every kind of writer.
        writer.write(obj,
                     request,
                     response,
                     template);
    }

    /**
     * Get http method from servlet request.
     *
     * @param request http servlet request
     *
     * @return http method, never null
     */
    private static HttpMethod verb(final HttpServletRequest request) {

        String httpMethod = request.getMethod();
        if( StringUtils.equalsIgnoreCase(httpMethod, HTTP_GET) ) {
            return HttpMethod.GET;
        }
        if( StringUtils.equalsIgnoreCase(httpMethod, HTTP_POST) ) {
            return HttpMethod.POST;
        }
        if( StringUtils.equalsIgnoreCase(httpMethod, HTTP_PUT) ) {
            return HttpMethod.PUT;
        }
        if( StringUtils.equalsIgnoreCase(httpMethod, HTTP_DELETE) ) {
            return HttpMethod.DELETE;
        }
        return HttpMethod.UNKNOWN;
    }

    /**
     * Import module class by name.
     *
     * @param className module class name
     *
     * @return non-null if imported successfully, null if failed
     */
    private static final Class<?> importModule(final String className) {

        try {
            // Loads and initializes the class with this filter's class loader;
            // ClassNotFoundException becomes null, which doFilter answers with 404.
            return Class.forName(className,
                                 true,
                                 CoreDispatcher.class.getClassLoader());
        }
        catch( ClassNotFoundException ex ) {
            logError("cannot import module \"" + className + "\".",
                     ex);
            return null;
        }
    }

    /**
     * Get method from module class.
     * Search method ignore case by simple method name.
     *
     * @param moduleClass     module class
     * @param moduleMethodName method name
     *
     * @return method object, non-null if found, null if not found
     */
    private static Method method(final Class<?> moduleClass,
                                 final String moduleMethodName) {

        Validators.notNull(moduleClass,
                           "moduleClass");
        String name = Validators.checkString(moduleMethodName,
                                             "moduleMethodName");
        // getMethods lists public methods only, inherited ones included; the first whose name
        // equals the route's method name ignoring case is used, and with overloads the choice
        // follows getMethods order, which the platform does not specify.
        for( Method method : moduleClass.getMethods() ) {
            if( name.equalsIgnoreCase(method.getName()) ) {
                return method;
            }
        }
        return null;
    }

    /**
     * Get path info of the request, a trailing slash is completed with the default resource name.
     *
     * @param request http servlet request
     *
     * @return path info identify
     */
    private static String getPathInfo(final HttpServletRequest request) {

        Validators.notNull(request,
                           "request");
        String url = Paths.getPathInfo(request);
        // e.g. /docs/ becomes /docs/index.html and / becomes /index.html; other paths are returned
        // unchanged.
        return url.endsWith("/")
                   ? url + DEFAULT_RESOURCE_NAME
                   : url;
    }

    /**
     * Write static file to response with appropriate headers.
     *
     * @param response http servlet response
     * @param file     static file
     *
     * @throws IOException on IO error
     */
    private static void writeStaticFile(final HttpServletResponse response,
                                        final File file)
        throws IOException {

        Validators.notNull(response,
                           "response");
        Validators.notNull(file,
                           "file");

        response.setStatus(HttpServletResponse.SC_OK);
        // Expires is one day (86400000 ms) after the file's modification time, not after the
        // request, so for an older file it already lies in the past.
        response.setHeader("Cache-Control",
                           "public");
        response.setDateHeader("Last-Modified",
                               file.lastModified());
        // expires one day after last modification
        response.setDateHeader("Expires",
                               file.lastModified() + 86400000L);
        response.setContentType(mimeType(file.getName()));
        response.setContentLength((int) file.length());
        // All headers are set before the copy, since writing the body can commit the response.
        FileUtils.copyFile(file,
                           response.getOutputStream());
    }

    /**
     * Write embedded resources to response.
     *
     * @param response http servlet response
     * @param resName resource name
     *
     * @throws IOException on IO errors
     */
    private static void writeResource(final HttpServletResponse response,
                                      final String resName)
        throws IOException {

        Validators.notNull(response,
                           "response");
        // Content is looked up by bare name; null means the name is unknown and gives 404. No
        // content type is set for these replies.
        byte[] content = EmbeddedRes.content(Validators.checkString(resName,
                                                                    "resName"));
        if( content == null ) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
        else {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentLength(content.length);
            response.getOutputStream().write(content);
        }
    }

    /**
     * Log debug messages when debug enabled.
     *
     * @param message message
     */
    private static void logDebug(final String message) {

        // Each logging helper checks the level before building the call; getLog is looked up again
        // for each check and write.
        if( getLog().isDebugEnabled() ) {
            getLog().debug(message);
        }
    }

    /**
     * Log warnings when warn enabled.
     *
     * @param message message
     * @param cause   cause
     */
    private static void logWarn(final String message,
                                final Throwable cause) {

        if( getLog().isWarnEnabled() ) {
            getLog().warn(message, cause);
        }
    }

    /**
     * Log error when error enabled.
     *
     * @param message message
     */
    private static void logError(final String message) {

        if( getLog().isErrorEnabled() ) {
            getLog().error(message);
        }
    }

    /**
     * Log error when error enabled.
     *
     * @param message message
     * @param cause   cause
     */
    private static void logError(final String message,
                                 final Throwable cause) {

        if( getLog().isErrorEnabled() ) {
            getLog().error(message,
                           cause);
        }
    }

    /**
     * The MIME type of a file by its extension; {@link MIMETypes#DEFAULT_MIME} for an unknown one.
     */
    private static String mimeType(String fileName) {
        // The extension is lower-cased and prefixed with a dot to form the key, e.g. Photo.JPG
        // looks up .jpg, and a name with no extension looks up the key "."; keys not in the map
        // give the default type.
        return MIMETypes.EXT_MIME_MAP.getOrDefault('.' + FilenameUtils.getExtension(fileName).toLowerCase(),
                                                   MIMETypes.DEFAULT_MIME);
    }
}
