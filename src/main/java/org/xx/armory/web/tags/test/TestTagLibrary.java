/*
 * Checks that the tag library descriptor and the tag handler classes agree, and that JspRenderer
 * skips null values and escapes text. The first test builds two maps from class name to attribute
 * names and compares them key by key. One map comes from scanning the handler package's class
 * files with bean introspection, the other from parsing the descriptor's tag elements. The second
 * test feeds the renderer a JspWriter that records output only through write(char[], int, int),
 * capturing it in a StringWriter.
 */
package org.xx.armory.web.tags.test;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xx.armory.web.response.JspRenderer;
import org.xx.armory.web.tags.TagUtils;

/**
 * test META-INF/armory.tld against the tag handlers of {@link org.xx.armory.web.tags}, and the renderer they write
 * with.
 */
public class TestTagLibrary {

    /**
     * Setters of TagSupport and BodyTag that the container calls, not the page.
     */
    private static final Set<String> CONTAINER_PROPERTIES = new TreeSet<>(
            Arrays.asList("bodyContent", "pageContext", "parent"));

    @Test
    public void testTags() throws Exception {
        // Every concrete tag handler has one tag, whose attributes are the properties its setters take.
        final TreeMap<String, Set<String>> handlers = new TreeMap<>();
        // new File rejects a URI that is not a file URI, so this scan needs the handler package on
        // the class path as a directory.
        for (final String file : new File(TagUtils.class.getResource("").toURI()).list()) {
            // Nested and anonymous classes, whose names contain $, are skipped, so only top-level
            // handlers need a tag.
            if (!file.endsWith(".class") || file.contains("$")) {
                continue;
            }
            final Class<?> c = Class.forName(TagUtils.class.getPackage().getName() + "." + file.replace(".class", ""));
            // Abstract handlers have no tag of their own; only concrete TagSupport subclasses are
            // counted.
            if (TagSupport.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
                final Set<String> props = new TreeSet<>();
                for (final PropertyDescriptor pd : Introspector.getBeanInfo(c).getPropertyDescriptors()) {
                    // Attributes are the writable bean properties minus those the container sets,
                    // and a property with only a getter does not count. Inherited setters are
                    // included by introspection as well.
                    if (pd.getWriteMethod() != null && !CONTAINER_PROPERTIES.contains(pd.getName())) {
                        props.add(pd.getName());
                    }
                }
                handlers.put(c.getName(), props);
            }
        }

        final TreeMap<String, Set<String>> tags = new TreeMap<>();
        try (InputStream in = TagUtils.class.getResourceAsStream("/META-INF/armory.tld")) {
            final NodeList tagList = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("tag");
            for (int i = 0; i < tagList.getLength(); ++i) {
                final Element tag = (Element) tagList.item(i);
                final Set<String> attrs = new TreeSet<>();
                final NodeList attrList = tag.getElementsByTagName("attribute");
                for (int j = 0; j < attrList.getLength(); ++j) {
                    // Only the first name child of each attribute element is read.
                    attrs.add(((Element) attrList.item(j)).getElementsByTagName("name").item(0).getTextContent());
                }
                final String className = tag.getElementsByTagName("tag-class").item(0).getTextContent();
                // put returns the previous set, so a non-null result means two tags name the same
                // handler class.
                Assert.assertNull("two tags for " + className, tags.put(className, attrs));
            }
        }

        // Equal key sets mean every handler has a tag and every tag names a handler. The loop then
        // compares the attribute sets, and set equality ignores order.
        Assert.assertEquals(handlers.keySet(), tags.keySet());
        for (final String className : handlers.keySet()) {
            Assert.assertEquals(className, handlers.get(className), tags.get(className));
        }
    }

    @Test
    public void testRendererWritesNull() throws Exception {
        // A missing value writes nothing, as writeScript does; the text is escaped.
        final StringWriter out = new StringWriter();
        // The other overrides discard their input, so output reaches the StringWriter only through
        // Writer's write methods, which end in write(char[], int, int).
        final JspRenderer renderer = new JspRenderer(new JspWriter(0, false) {
            @Override public void write(final char[] cbuf, final int off, final int len) { out.write(cbuf, off, len); }
            @Override public void newLine() { }
            @Override public void print(final boolean b) { }
            @Override public void print(final char c) { }
            @Override public void print(final int i) { }
            @Override public void print(final long l) { }
            @Override public void print(final float f) { }
            @Override public void print(final double d) { }
            @Override public void print(final char[] s) { }
            @Override public void print(final String s) { }
            @Override public void print(final Object obj) { }
            @Override public void println() { }
            @Override public void println(final boolean x) { }
            @Override public void println(final char x) { }
            @Override public void println(final int x) { }
            @Override public void println(final long x) { }
            @Override public void println(final float x) { }
            @Override public void println(final double x) { }
            @Override public void println(final char[] x) { }
            @Override public void println(final String x) { }
            @Override public void println(final Object x) { }
            @Override public void clear() { }
            @Override public void clearBuffer() { }
            @Override public void flush() { }
            @Override public void close() { }
            @Override public int getRemaining() { return 0; }
        });
        // If writing null printed anything, such as "null", the exact comparison below would fail.
        renderer.write(null);
        renderer.write("a<b");
        // The "<" becomes "&lt;", and the expected string shows that the other characters are
        // written unchanged.
        Assert.assertEquals("a&lt;b", out.toString());
    }
}
