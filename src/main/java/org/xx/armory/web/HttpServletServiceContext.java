/*
 * Provides a per-request service context that is stored as an attribute of the servlet request, so
 * repeated calls to load within one request return the same object. The context is a
 * name-to-object bag. It keeps the client address and an authentication token under fixed keys,
 * and it can hold further objects that find looks up by type and destroy closes.
 */
package org.xx.armory.web;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.NameObjectBag;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.services.ServiceContext;

public final class HttpServletServiceContext extends NameObjectBag implements ServiceContext {
    /**
     * Returns the context already cached on the request, or builds one and caches it. The response
     * is captured only when the context is first built, so a later call with a different response
     * still returns the first one.
     */
    public static ServiceContext load(HttpServletRequest req, HttpServletResponse rsp) {
        if (req == null) {
            throw new NullPointerException("req");
        }

        // Do we have a service context object in request ?
        Object obj = req.getAttribute(SERVICE_CONTEXT_KEY);
        // A missing attribute (null) or one of another type fails this test, so a new context is
        // built and overwrites that attribute.
        if (obj instanceof HttpServletServiceContext) {
            // We got the cached object, return it !
            return (ServiceContext)obj;
        }

        // No cached object, create a new service context object.
        ServiceContext ctx = new HttpServletServiceContext(req, rsp);

        // Keep this thing and return it!
        req.setAttribute(SERVICE_CONTEXT_KEY, ctx);
        return ctx;
    }

    private HttpServletRequest request;
    private HttpServletResponse response;

    private HttpServletServiceContext(HttpServletRequest request, HttpServletResponse response) {
        // The token key starts out present with a null value; getToken replaces it with an
        // empty-named token on the first read.
        super.put(AUTH_TOKEN, null);

        this.request = request;
        this.response = response;

        // Get the remote address.
        String remoteAddr = request.getRemoteAddr();

        // The server may be behind a reverse-proxy ?
        if (StringUtils.isBlank(remoteAddr)) {
            // The X-Real-IP header is consulted only when the container reports a blank remote
            // address.
            remoteAddr = request.getHeader("X-Real-IP");
        }

        // Got it ?
        if (!StringUtils.isBlank(remoteAddr)) {
            // Convert the string to Inet address.
            try {
                // For a host name, getByName may do a DNS lookup. If it fails, the address key
                // stays unset and getRemoteAddr returns null.
                super.put(REMOTE_ADDR, InetAddress.getByName(remoteAddr));
            } catch (UnknownHostException ignore) {
            }
        }
    }

    public final HttpServletRequest getRequest() {
        return this.request;
    }

    public final HttpServletResponse getResponse() {
        return this.response;
    }

    @Override
    public final InetAddress getRemoteAddr() {
        return (InetAddress)super.get(REMOTE_ADDR);
    }

    @Override
    public final AuthenticationToken getToken() {
        // The token is created lazily and stored, so later calls return the same instance. A null
        // passed to setToken is also replaced here on the next read.
        AuthenticationToken token = (AuthenticationToken)super.get(AUTH_TOKEN);

        if (token == null) {
            token = new AuthenticationToken("");

            super.put(AUTH_TOKEN, token);
        }

        return token;
    }

    @Override
    public final void setToken(AuthenticationToken token) {
        super.put(AUTH_TOKEN, token);

        // Log the operation.
        StringBuilder traceString = new StringBuilder();
        // Frame 0 (the getStackTrace call) is skipped and frames 1 to 5 are logged. When more
        // frames follow, an ellipsis is appended, so a 10-frame trace logs 5 lines and the
        // ellipsis.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int i = 0;
        for (StackTraceElement ele : trace) {
            if (i == 0) {
                // Skip the first frame.
                ++i;
                continue;
            }

            if (i > 5) {
                traceString.append("  ...");
                break;
            }

            traceString.append("  at " + ele + "\n");
            ++i;
        }
        getLog().debug("Token was changed to : " + token + "\n" + traceString);
    }

    @Override
    public <T> T find(Class<T> clazz) {
        // Returns the first non-null value whose class is the requested type or a subtype,
        // following the bag's entry order. The built-in entries count too, so
        // find(InetAddress.class) yields the remote address.
        for (Map.Entry<String, Object> entry : super.entrySet()) {
            // The current value.
            Object value = entry.getValue();
            if (value == null) {
                // Skip to next.
                continue;
            }

            // So, this value is assignable to the class ?
            if (clazz.isAssignableFrom(value.getClass())) {
                return clazz.cast(value);
            }
        }

        return null;
    }

    @Override
    public void destroy() {
        // Values stay in the bag after closing. A Closeable is closed and then skipped, so the
        // AutoCloseable branch, which every Closeable also satisfies, does not close it a second
        // time.
        for (Map.Entry<String, Object> entry : super.entrySet()) {
            // The current value.
            Object value = entry.getValue();
            if (value == null) {
                // Skip to next.
                continue;
            }

            // If this value is closeable ?
            if (value instanceof Closeable) {
                IOUtils.closeQuietly((Closeable)value);
                // Skip to next.
                continue;
            }

            // If this value is AutoCloseable ?
            if (value instanceof AutoCloseable) {
                MiscUtils.closeQuietly((AutoCloseable)value);
            }
        }
    }

    /**
     * The fully qualified class name is used as the request attribute key that holds the cached
     * context.
     */
    private static final String SERVICE_CONTEXT_KEY = HttpServletServiceContext.class.getName();
    private static final String AUTH_TOKEN = "__auth__";
    private static final String REMOTE_ADDR = "__remote_addr__";

    private static Log getLog() {
        return LogFactory.getLog(HttpServletServiceContext.class);
    }
}
