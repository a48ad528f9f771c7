/*
 * Serializes a service result to JSON text with org.json and writes it as UTF-8 bytes, setting
 * Content-Length first. Null becomes the literal null, a Map becomes a JSON object with
 * stringified keys, an array becomes a JSON array, and anything else goes through JSONObject.wrap.
 * The writer declares "application/json" and counts as text.
 */
package org.xx.armory.web.response;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.Charsets;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * A service result writer that writes HTTP result as JSON.
 * 
 */

public class JsonWriter implements HttpWriter {
    private final Log logger;

    /**
     * Constructor.
     * 
     */

    public JsonWriter() {
        this.logger = LogFactory.getLog(JsonWriter.class);
    }

    /**
     *
     * {@inheritDoc}
     * 
     * @see org.xx.armory.web.response.HttpWriter#mimeType()
     */

    @Override
    public final String mimeType() {
        return "application/json";
    }

    /**
     *
     * {@inheritDoc}
     * 
     * @see org.xx.armory.web.response.HttpWriter#isText()
     */

    @Override
    public final boolean isText() {
        return true;
    }

    /**
     *
     * {@inheritDoc}
     * 
     * @see org.xx.armory.web.response.HttpWriter#write(java.lang.Object,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse, java.lang.String)
     */

    @Override
    public void write(Object obj, HttpServletRequest request, HttpServletResponse response,
            String template) throws IOException {
        String s;
        if (obj == null) {
            s = "null";
        } else if (obj instanceof Map<?, ?>) {
            JSONObject jo = new JSONObject();
            for (Map.Entry<?, ?> entry: ((Map<?, ?>) obj).entrySet()) {
                Object key = entry.getKey();
                // Keys are turned into strings, so distinct keys with the same text, such as 1 and
                // "1", collapse into one entry and the later one wins.
                jo.put(key == null ? null : key.toString(), JSONObject.wrap(entry.getValue()));
            }
            s = jo.toString();
        } else if (obj.getClass().isArray()) {
            // JSONArray accepts any Java array here, primitive arrays included.
            s = new JSONArray(obj).toString();
        } else {
            s = JSONObject.wrap(obj).toString();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Write " + obj + " to " + s);
        }
        // Content-Length counts bytes, not characters: "é" is one character but two UTF-8 bytes,
        // so the length is taken from the encoded array.
        byte[] bytes = s.getBytes(Charsets.UTF_8);
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
    }
}
