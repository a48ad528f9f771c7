/*
 * Wraps an XMLStreamWriter so that each element, empty element and comment starts on a new line,
 * indented two spaces per open ancestor. The indentation is written to the wrapped writer as
 * ordinary character events. A stack holds one flag per open element, recording whether anything
 * laid out on its own line has been written inside it. A start sets its parent's flag and pushes
 * false. An end pops the flag and, if it was true, puts the end tag on its own line at the
 * parent's depth. Attributes, text, CDATA and processing instructions pass straight through
 * without affecting layout.
 */
package org.xx.armory.xml;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xx.armory.commons.Validators;

/**
 * An {@link XMLStreamWriter} that writes through another one, putting each element on a line of its
 * own, indented by its depth. Nothing is written inside empty elements, and an element holding only
 * text keeps its text on its own line.
 */
public class IndentedXMLStreamWriter implements XMLStreamWriter {
    // =========================================================
    // Fields
    private static final String INDENT = "  ";

    /**
     * Every call is forwarded here, and the newlines and indents go through it as character data.
     */
    private final XMLStreamWriter writer;

    /**
     * One entry for each open element: whether it holds child elements.
     */
    private final Deque<Boolean> hasChildren = new ArrayDeque<>();

    /**
     * Whether anything stands before the next element, so that it starts on a new line.
     */
    private boolean started;

    // =========================================================
    // Constructors
    public IndentedXMLStreamWriter(XMLStreamWriter writer) {
        Validators.notNull(writer, "writer");
        this.writer = writer;
    }

    // =========================================================
    // Methods
    private void beforeElement() throws XMLStreamException {
        // The item now being written sits inside the innermost open element, so that element's
        // flag is set to true. At top level the stack is empty and nothing is marked.
        if (!this.hasChildren.isEmpty()) {
            this.hasChildren.pop();
            this.hasChildren.push(Boolean.TRUE);
        }
        // Depth is the number of open elements; for example, inside <a><b> a new element is
        // preceded by a newline and four spaces.
        if (this.started) {
            newLine(this.hasChildren.size());
        }
        // Unless a start-document call came first, the first element gets no leading newline.
        // After that, every element-like item does.
        this.started = true;
    }

    private void newLine(int depth) throws XMLStreamException {
        final StringBuilder s = new StringBuilder("\n");
        for (int i = 0; i < depth; ++i) {
            s.append(INDENT);
        }
        this.writer.writeCharacters(s.toString());
    }

    @Override
    public void writeStartElement(String localName) throws XMLStreamException {
        beforeElement();
        this.writer.writeStartElement(localName);
        // Pushed after beforeElement, so that beforeElement marks the parent rather than the new
        // element, and the new element's indent counts only its ancestors.
        this.hasChildren.push(Boolean.FALSE);
    }

    @Override
    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
        beforeElement();
        this.writer.writeStartElement(namespaceURI, localName);
        this.hasChildren.push(Boolean.FALSE);
    }

    @Override
    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        beforeElement();
        this.writer.writeStartElement(prefix, localName, namespaceURI);
        this.hasChildren.push(Boolean.FALSE);
    }

    @Override
    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
        beforeElement();
        // Empty elements close themselves and can hold no children, so no flag is pushed.
        this.writer.writeEmptyElement(namespaceURI, localName);
    }

    @Override
    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        beforeElement();
        this.writer.writeEmptyElement(prefix, localName, namespaceURI);
    }

    @Override
    public void writeEmptyElement(String localName) throws XMLStreamException {
        beforeElement();
        this.writer.writeEmptyElement(localName);
    }

    @Override
    public void writeEndElement() throws XMLStreamException {
        // Popping first makes the stack size equal the parent's depth, so the end tag lines up
        // with its start tag; for example, closing <b> inside <a> writes a newline and two spaces.
        // An element with no child on its own line closes right after its text, and with an empty
        // stack the end is passed through unchanged.
        if (!this.hasChildren.isEmpty() && this.hasChildren.pop()) {
            newLine(this.hasChildren.size());
        }
        this.writer.writeEndElement();
    }

    @Override
    public void writeEndDocument() throws XMLStreamException {
        // Closes each still-open element through writeEndElement, so each gets the same layout as
        // an explicit close.
        while (!this.hasChildren.isEmpty()) {
            writeEndElement();
        }
        this.writer.writeEndDocument();
        // A final newline is written after the document ends.
        this.writer.writeCharacters("\n");
    }

    @Override
    public void close() throws XMLStreamException {
        this.writer.close();
    }

    @Override
    public void flush() throws XMLStreamException {
        this.writer.flush();
    }

    @Override
    public void writeAttribute(String localName, String value) throws XMLStreamException {
        this.writer.writeAttribute(localName, value);
    }

    @Override
    public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
        this.writer.writeAttribute(prefix, namespaceURI, localName, value);
    }

    @Override
    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
        this.writer.writeAttribute(namespaceURI, localName, value);
    }

    @Override
    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
        this.writer.writeNamespace(prefix, namespaceURI);
    }

    @Override
    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
        this.writer.writeDefaultNamespace(namespaceURI);
    }

    @Override
    public void writeComment(String data) throws XMLStreamException {
        // Comments are laid out like elements: each goes on its own line and marks the enclosing
        // element, so that element's end tag also moves to a new line.
        beforeElement();
        this.writer.writeComment(data);
    }

    @Override
    public void writeProcessingInstruction(String target) throws XMLStreamException {
        // Processing instructions, like CDATA and text, stay on the current line and do not mark
        // the parent.
        this.writer.writeProcessingInstruction(target);
    }

    @Override
    public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
        this.writer.writeProcessingInstruction(target, data);
    }

    @Override
    public void writeCData(String data) throws XMLStreamException {
        this.writer.writeCData(data);
    }

    @Override
    public void writeDTD(String dtd) throws XMLStreamException {
        this.writer.writeDTD(dtd);
    }

    @Override
    public void writeEntityRef(String name) throws XMLStreamException {
        this.writer.writeEntityRef(name);
    }

    @Override
    public void writeStartDocument() throws XMLStreamException {
        this.writer.writeStartDocument();
        // Marks started, so the first element after the declaration begins on a new line.
        this.started = true;
    }

    @Override
    public void writeStartDocument(String version) throws XMLStreamException {
        this.writer.writeStartDocument(version);
        this.started = true;
    }

    @Override
    public void writeStartDocument(String encoding, String version) throws XMLStreamException {
        this.writer.writeStartDocument(encoding, version);
        this.started = true;
    }

    @Override
    public void writeCharacters(String text) throws XMLStreamException {
        // Text does not touch the flags, so in mixed content only elements and comments get new
        // lines.
        this.writer.writeCharacters(text);
    }

    @Override
    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
        this.writer.writeCharacters(text, start, len);
    }

    @Override
    public String getPrefix(String uri) throws XMLStreamException {
        return this.writer.getPrefix(uri);
    }

    @Override
    public void setPrefix(String prefix, String uri) throws XMLStreamException {
        this.writer.setPrefix(prefix, uri);
    }

    @Override
    public void setDefaultNamespace(String uri) throws XMLStreamException {
        this.writer.setDefaultNamespace(uri);
    }

    @Override
    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
        this.writer.setNamespaceContext(context);
    }

    @Override
    public NamespaceContext getNamespaceContext() {
        return this.writer.getNamespaceContext();
    }

    @Override
    public Object getProperty(String name) throws IllegalArgumentException {
        return this.writer.getProperty(name);
    }
}
