package org.xx.armory.web.response;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.http.HttpMethod;
import org.xx.armory.web.MIMEParse;

/**
 * 
 * Http writer factory, according to incoming accept header, returns best matched
 * writer.
 * 
 */

public final class HttpWriterFactory {
    private static Object instanceLock = new Object();
    private static volatile HttpWriterFactory instance = null;

    /**
     * Get factory instance.
     * 
     * @return factory instance
     */

    public static HttpWriterFactory getInstance() {
        // Double-checked lazy init; the writers are added before publishing, so callers never see
        // a partly filled factory.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    HttpWriterFactory factory = new HttpWriterFactory();
                    factory.add(new TextWriter());
                    factory.add(new HtmlWriter());
                    factory.add(new JsonWriter());
                    instance = factory;
                }
            }
        }

        return instance;
    }

    private final Map<String, HttpWriter> writers;

    private HttpWriterFactory() {
        writers = new HashMap<String, HttpWriter>();
    }

    /**
     * Add writer to mapping.
     * 
     * @param writer
     *            writer to append/replace
     * @return factory instance for chaining
     */

    public final HttpWriterFactory add(HttpWriter writer) {
        Validators.notNull(writer, "writer");
        // Keys are lowercased MIME types; a writer with the same type replaces the earlier one.
        writers.put(writer.mimeType().toLowerCase(), writer);

        return this;
    }

    /**
     * Get {@link HttpWriter} according to incoming request.
     * 
     * @param accept
     *            HTTP accept header
     * @param verb
     *            HTTP request method
     * @return writer, will never be null.
     */

    public final HttpWriter get(String accept, HttpMethod verb) {
        HttpWriter ret;

        if (!StringUtils.isBlank(accept)) {
            // Negotiates among registered types only; no match leads to the fallback below.
            String bestMime = MIMEParse.bestMatch(writers.keySet(), accept);
            ret = writers.get(bestMime);
        } else {
            ret = null;
        }

        if (ret != null) { return ret; }

        // Without a usable Accept header, GET defaults to HTML and other verbs to JSON.
        return HttpMethod.GET.equals(verb) ? writers.get("text/html") : writers.get("application/json");
    }
}
