package org.xx.armory.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;

import org.apache.commons.io.IOUtils;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;

/**
 * Static helpers for loading servlet resources and decoding form-encoded bodies.
 */
public class ServletUtils {

    public static Properties loadProperties(ServletContext context, String url) throws IOException {
        return loadProperties(context, url, null);
    }

    /**
     * Loads properties.
     * @param context
     *     The servlet context.
     * @param url
     *     The resource path.
     * @param defaults
     *     The default properties, may be null.
     * @return
     *     The properties object.
     * @throws IOException
     *     Loading error.
     */
    public static Properties loadProperties(ServletContext context, String url, Properties defaults)
        throws IOException
    {
        // Check the parameters.
        Validators.notNull(context, "context");
        Validators.notBlank(url, "url");

        // Output.
        Properties props = null;
        if (defaults != null) {
            // Defaults are chained as fallbacks, not copied; lookups that miss in the loaded file
            // fall through to them.
            props = new Properties(defaults);
        }
        else {
            props = new Properties();
        }

        // The resource may be missing, in which case the stream is null.
        InputStream ins = context.getResourceAsStream(url);
        // A missing resource yields an empty (or defaults-only) properties object rather than an
        // error.
        if (ins != null) {
            try {
                props.load(ins);
            }
            finally {
                IOUtils.closeQuietly(ins);
            }
        }

        return props;
    }

    /**
     * Decodes application/x-www-form-urlencoded content to map.
     * @param request
     *     The request object.
     * @return
     *     Decoded values.
     * @throws IOException
     *     Decoding error for reading from request.
     */
    public static Map<String, String> decodeFormEncoded(ServletRequest request) throws IOException {
        // Validate arguments.
        Validators.notNull(request, "request");

        // Get the string content.
        String s = MiscUtils.readString(request.getInputStream(), "UTF-8");

        // The body is read as UTF-8 regardless of the request's declared character encoding.
        return decodeFormEncoded(s);
    }

    /**
     * Decodes application/x-www-form-urlencoded content to map.
     * @param s
     *     The string content.
     * @return
     *     Decoded values.
     * @throws UnsupportedEncodingException
     *     The encoding is not supported.
     */
    public static Map<String, String> decodeFormEncoded(String s) throws UnsupportedEncodingException {
        // Output.
        Map<String, String> ret = new HashMap<String, String>();

        // Can we do something ?
        if (s == null || s.isEmpty()) {
            return ret;
        }

        // Split tokens.
        String[] segs = s.split("&");
        // Decode every segs.
        for (String seg : segs) {
            // A pair without "=" or with an empty value ("a=") splits to fewer than two parts and
            // is dropped; anything after a second "=" is also lost, so "a=b=c" gives "b".
            // Duplicate keys keep the last value.
            String[] kv = seg.split("=");
            if (kv.length >= 2) {
                String key = URLDecoder.decode(kv[0], "UTF-8");
                String value = URLDecoder.decode(kv[1], "UTF-8");

                ret.put(key, value);
            }
        }

        return ret;
    }

    private ServletUtils() { }

}
