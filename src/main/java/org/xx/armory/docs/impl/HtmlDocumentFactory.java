/*
 * Builds a Document from XHTML markup read with a StAX stream reader. load moves the reader to the
 * body start tag and then walks blocks with BlockIterator. The iterator advances the single shared
 * reader to each start tag and hands it to loadParagraph, loadTable or skipFullElement. Each
 * loader consumes events up to its own end tag, so the next scan begins after it. Tables descend
 * through rows and cells to paragraphs, and paragraphs collect text, span, link and line-break
 * runs. Stream errors leave the iterator as UncheckedIOException and load turns them back into
 * IOException.
 */
package org.xx.armory.docs.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.LogFactory;
import org.xx.armory.docs.Block;
import org.xx.armory.docs.Breaker;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.DocumentFactory;
import org.xx.armory.docs.HyperLink;
import org.xx.armory.docs.Paragraph;
import org.xx.armory.docs.Table;
import org.xx.armory.docs.TableCell;
import org.xx.armory.docs.TableRow;
import org.xx.armory.docs.Text;

public final class HtmlDocumentFactory extends DocumentFactory
{
    /**
     * Compared without regard to case, so BODY or Body also starts the content.
     */
    private static final String BODY_TAG_NAME = "body";
    
    /**
     * A lazy sequence of blocks read from the reader it is given. It owns no events of its own, so
     * every iterator and nested iterator on the same reader moves the same position.
     */
    private static class BlockIterator implements Iterator<Block>
    {
        private final XMLStreamReader    reader;
        
        /**
         * Set when a div is met, and hasNext defers to it while it is set. The outer next still
         * parses whatever start tag this nested iterator stopped on, because both share the
         * reader.
         */
        private BlockIterator innerIterator = null;
        
        public BlockIterator(XMLStreamReader reader)
        {
            this.reader = reader;
        }
        
        /**
         * Not idempotent: without a pending nested iterator, every call moves the reader to the
         * next start tag. Call it exactly once before each next; a second call skips the element
         * it had found.
         */
        @Override
        public boolean hasNext()
        {
            // The nested iterator scans to the end of input just as this one does. It runs dry
            // only when the stream ends, and this iterator then reports false as well.
            if (this.innerIterator != null)
            {
                if (this.innerIterator.hasNext())
                {
                    return true;
                }
                
                this.innerIterator = null;
                return false;
            }
            
            try
            {
                // End tags and text are passed over, the closing body tag included. On true the
                // reader rests on a start tag.
                while (this.reader.hasNext())
                {
                    this.reader.next();
                    if (this.reader.isStartElement())
                    {
                        return true;   // OK
                    }
                }
            }
            catch (XMLStreamException e)
            {
                // load turns this back into an IOException.
                throw new UncheckedIOException(new IOException(e));
            }
            return false;
        }
        
        /**
         * Precondition: a true hasNext has left the reader on a start tag. Anything not handled
         * below is logged, skipped with its content, and yields null, which load filters out; h6
         * is one such case.
         */
        @Override
        public Block next()
        {
            try
            {
                String tagName = this.reader.getLocalName();
                
                if ("p".equalsIgnoreCase(tagName))   // P
                {
                    return loadParagraph(this.reader);
                }
                else if ("h1".equalsIgnoreCase(tagName))   // H1
                {
                    // A heading becomes a paragraph whose default class is its bracketed level.
                    // Example: <h2>Intro</h2> gives a Paragraph of class [H2], unless the tag has
                    // a class attribute.
                    return loadParagraph(this.reader, "[H1]");
                }
                else if ("h2".equalsIgnoreCase(tagName))   // H2
                {
                    return loadParagraph(this.reader, "[H2]");
                }
                else if ("h3".equalsIgnoreCase(tagName))   // H3
                {
                    return loadParagraph(this.reader, "[H3]");
                }
                else if ("h4".equalsIgnoreCase(tagName))   // H4
                {
                    return loadParagraph(this.reader, "[H4]");
                }
                else if ("h5".equalsIgnoreCase(tagName))   // H5
                {
                    return loadParagraph(this.reader, "[H5]");
                }
                else if ("table".equalsIgnoreCase(tagName))   // TABLE
                {
                    return loadTable(this.reader);
                }
                else if ("div".equalsIgnoreCase(tagName))   // DIV
                {
                    // The div's children are read by a new iterator on the same reader. The div
                    // itself yields null, and its end tag is later passed over by the scan.
                    this.innerIterator = new BlockIterator(this.reader);
                    return null;
                }
                else
                {
                    LogFactory.getLog(HtmlDocumentFactory.class).warn(
                            "Invalid block element <" + tagName + "> at "
                                    + location(this.reader));
                    skipFullElement(this.reader);
                    return null;
                }
            }
            catch (XMLStreamException e)
            {
                throw new UncheckedIOException(new IOException(e));
            }
        }
        
        /**
         * A no-op: blocks already read cannot be taken back from the stream.
         */
        @Override
        public void remove()
        {
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.xx.armory.docs.DocumentFactory#load(java.io.InputStream)
     */
    @Override
    public final Document load(InputStream stream) throws IOException
    {
        // UTF-8 is assumed when no encoding is given.
        return load(stream, "utf-8");
    }
    
    public final Document load(InputStream stream, String encoding)
            throws IOException
    {
        // Coalescing joins adjacent character data into one event, so a stretch of text arrives as
        // a single run. Entity references are replaced and external entities are not resolved.
        // Input must be well-formed XML, so markup with an unclosed tag such as a bare <br> fails
        // in the parser and comes out as IOException.
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.IS_COALESCING, true);
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES,
                true);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
                false);
        
        XMLStreamReader reader = null;
        
        try
        {
            reader = factory.createXMLStreamReader(stream, encoding);
            
            // skip element until body element
            while (!reader.isStartElement()
                    || !BODY_TAG_NAME.equalsIgnoreCase(reader.getLocalName()))
            {
                // Everything before the opening body tag is passed over; a document with no body
                // fails with an IOException at the end of the stream.
                if (!reader.hasNext())
                    throw new IOException("No <body> element");
                reader.next();
            }
            
            // The for-each loop calls hasNext once before each next, which the iterator requires.
            Document ret = new Document();
            for (Block b : loadBlocks(reader))
            {
                // Null marks a div or a skipped element and carries no content.
                if (b != null)
                    ret.add(b);
            }
            return ret;
        }
        catch (XMLStreamException | FactoryConfigurationError e)
        {
            // FactoryConfigurationError is an Error, so it is caught explicitly and a missing StAX
            // implementation also surfaces as IOException.
            throw new IOException(e);
        }
        catch (UncheckedIOException e)
        {
            // Unwraps the IOException that had to pass through the Iterator methods, which cannot
            // throw checked exceptions.
            throw e.getCause();
        }
        finally
        {
            // Closing the StAX reader frees parser resources but leaves the input stream open for
            // the caller. Close failures are ignored so they cannot hide the result or an
            // exception already in flight.
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (Exception e)
            {
                ;
            }
        }
    }
    
    /**
     * Each call to iterator starts a new BlockIterator on the same reader, so only the first pass
     * sees the blocks.
     */
    private static Iterable<Block> loadBlocks(final XMLStreamReader reader)
            throws XMLStreamException
    {
        return new Iterable<Block>()
        {
            @Override
            public Iterator<Block> iterator()
            {
                return new BlockIterator(reader);
            }
        };
    }
    
    private static Paragraph loadParagraph(XMLStreamReader reader)
            throws XMLStreamException
    {
        return loadParagraph(reader, "");
    }
    
    private static Table loadTable(XMLStreamReader reader)
            throws XMLStreamException
    {
        return loadTable(reader, "");
    }
    
    /**
     * Precondition: the reader is on the block's start tag. On return it is on the matching end
     * tag, or at the end of input. A class attribute takes priority over defaultClassName.
     * Example: <p>Hi <strong>there</strong></p> gives a run "Hi " with empty class, then a run
     * "there" with class strong.
     */
    private static Paragraph loadParagraph(XMLStreamReader reader,
            String defaultClassName) throws XMLStreamException
    {
        // Kept to find the closing tag. That comparison is exact, so the close tag must match the
        // open tag's case.
        String tag = reader.getLocalName();
        String className = loadClassName(reader);
        
        Paragraph p = new Paragraph(
                className.length() == 0 ? defaultClassName : className);
        LogFactory.getLog(HtmlDocumentFactory.class).debug(
                "[P] at " + location(reader));
        
        // Being a flag rather than a counter, every nested strong ends at the first closing strong
        // tag.
        boolean strong = false;   // only deep 1
        
        while (reader.hasNext())
        {
            reader.next();
            
            // True only for character events that are all whitespace. Spacing between two tags
            // therefore never becomes a run, even when it separates two links.
            if (reader.isWhiteSpace())
                continue;
            
            if (reader.isCharacters())
            {
                // first stays true until a run has been stored, so leading space is stripped only
                // from the opening run.
                Text ptext = loadText(reader, strong, p.isEmpty());
                if (!ptext.isEmpty())
                    p.add(ptext);
            }
            else if (reader.isStartElement())
            {
                String lname = reader.getLocalName();
                
                if ("strong".equalsIgnoreCase(lname))   // <strong>
                {
                    strong = true;
                }
                else if ("br".equalsIgnoreCase(lname))   // <br>
                {
                    p.add(new Breaker());
                }
                else if ("span".equals(lname))   // <span>
                {
                    // loadSpan leaves the reader inside the span. The span's close tag later
                    // reaches the end-tag branch below, which passes over it.
                    p.add(loadSpan(reader, strong));
                }
                else if ("a".equals(lname))   // <a>
                {
                    // loadHyperLink consumes events through the closing a tag.
                    p.add(loadHyperLink(reader, strong));
                }
                else
                {
                    LogFactory.getLog(HtmlDocumentFactory.class).warn(
                            "Invalid inline element: <" + lname + "> at "
                                    + location(reader));
                    // Unknown inline tags such as em or img are dropped together with all their
                    // content.
                    skipFullElement(reader);
                }
            }
            else if (reader.isEndElement())
            {
                String lname = reader.getLocalName();
                
                // Only strong and the paragraph's own tag change anything here; other close tags,
                // such as a span's, are ignored.
                if ("strong".equalsIgnoreCase(lname))   // </strong>
                {
                    strong = false;
                }
                else if (lname.equals(tag))   // p
                {
                    break;   // finished
                }
            }
        }
        
        // finished
        return p;
    }
    
    /**
     * Follows the same reader contract as loadParagraph. Only tr elements directly under the table
     * are read. thead, tbody, caption and anything else are skipped whole, together with any rows
     * inside them.
     */
    private static Table loadTable(XMLStreamReader reader,
            String defaultClassName) throws XMLStreamException
    {
        String className = loadClassName(reader);
        String tagName = reader.getLocalName();
        
        Table t = new Table(
                className.length() == 0 ? defaultClassName : className);
        LogFactory.getLog(HtmlDocumentFactory.class).debug(
                "[TABLE] at " + location(reader));
        
        while (reader.hasNext())
        {
            reader.next();
            
            if (reader.isStartElement())
            {
                String lname = reader.getLocalName();
                if ("tr".equalsIgnoreCase(lname))   // tr
                {
                    t.add(loadTableRow(reader, ""));
                }
                else
                {
                    skipFullElement(reader);
                }
            }
            else if (reader.isEndElement())
            {
                // Nested close tags do not reach here, because loadTableRow and skipFullElement
                // consume through their own end tags.
                if (tagName.equalsIgnoreCase(reader.getLocalName()))
                {
                    break;
                }
            }
        }
        
        return t;
    }
    
    /**
     * Same reader contract as loadParagraph. td and th children become cells with an empty default
     * class, and any other child is skipped whole.
     */
    private static TableRow loadTableRow(XMLStreamReader reader,
            String defaultClassName) throws XMLStreamException
    {
        String className = loadClassName(reader);
        String tagName = reader.getLocalName();
        
        TableRow r = new TableRow(
                className.length() == 0 ? defaultClassName : className);
        LogFactory.getLog(HtmlDocumentFactory.class).debug(
                "[TABLE ROW] at " + location(reader));
        
        while (reader.hasNext())
        {
            reader.next();
            
            if (reader.isStartElement())
            {
                String lname = reader.getLocalName();
                if ("td".equalsIgnoreCase(lname)
                        || "th".equalsIgnoreCase(lname)) // td or th
                {
                    r.add(loadTableCell(reader, ""));
                }
                else
                {
                    skipFullElement(reader);
                }
            }
            else if (reader.isEndElement())
            {
                if (tagName.equalsIgnoreCase(reader.getLocalName()))
                {
                    break;
                }
            }
        }
        
        return r;
    }
    
    /**
     * Missing or non-numeric attributes parse to 0, which TableCell turns into colspan 1, rowspan
     * 1 and width 0. Example: <td colspan="2" width="30%"> gives colspan 2, rowspan 1 and width
     * 30.
     */
    private static TableCell loadTableCell(XMLStreamReader reader,
            String defaultClassName) throws XMLStreamException
    {
        String className = loadClassName(reader);
        String tagName = reader.getLocalName();
        String colspan = loadAttribute(reader, "colspan");
        String rowspan = loadAttribute(reader, "rowspan");
        String width = loadAttribute(reader, "width");
        
        TableCell c = new TableCell(
                className.length() == 0 ? defaultClassName : className,
                parseInteger(colspan), parseInteger(rowspan), parseInteger(width));
        LogFactory.getLog(HtmlDocumentFactory.class).debug(
                "[TABLE CELL] at " + location(reader));
        
        while (reader.hasNext())
        {
            reader.next();
            
            if (reader.isStartElement())
            {
                String lname = reader.getLocalName();
                
                // Only p children become content. Bare text directly in a cell is ignored and
                // other elements are skipped whole, so <td>5</td> gives an empty cell.
                if ("p".equalsIgnoreCase(lname))   // <p>
                {
                    // Only the exact tag name th selects [TH]; any other cell tag gets [TD].
                    c.add(loadParagraph(reader, "th".equals(tagName) ? "[TH]"
                            : "[TD]"));
                }
                else
                {
                    skipFullElement(reader);
                }
            }
            else if (reader.isEndElement())
            {
                if (tagName.equalsIgnoreCase(reader.getLocalName()))
                {
                    break;
                }
            }
        }
        
        return c;
    }
    
    /**
     * Leading whitespace is dropped only from the first run of a paragraph, so the space between
     * runs (as in "See <a>x</a> for") is kept.
     */
    private static Text loadText(XMLStreamReader reader, boolean strong, boolean first)
    {
        String className = "";
        if (strong)
            className = "strong";
        
        // Example: "\n  Hello \t world " becomes " Hello world ", and then "Hello world " when it
        // is the first run.
        final String text = reduceWhitespace(reader.getText());
        return new Text(className, first ? text.replaceFirst("^\\s+", "") : text);
    }
    
    private static Text loadSpan(XMLStreamReader reader, boolean strong)
            throws XMLStreamException
    {
        String className = loadClassName(reader);
        // With no class attribute this gives " strong", with a leading space; loadHyperLink does
        // the same.
        if (strong)
            className = className + " strong";
        
        // Moves to the first event inside the span and reads its text; an empty span gives an
        // empty text, a span with nested elements may lose content here, and the close tag is
        // left for the paragraph loop.
        reader.next();
        return new Text(className, reader.isCharacters() ? reduceWhitespace(reader.getText()) : "");
    }
    
    /**
     * Precondition: the reader is on the a start tag; it returns with the reader on that tag's
     * end. A missing href gives an empty string as the URL.
     */
    private static HyperLink loadHyperLink(XMLStreamReader reader,
            boolean strong) throws XMLStreamException
    {
        String className = loadClassName(reader);
        if (strong)
            className = className + " strong";
        
        String href = loadAttribute(reader, "href");
        
        // Reads the text up to the closing a tag, that of nested markup such as strong included.
        StringBuilder text = new StringBuilder();
        for (int depth = 0; depth >= 0;)
        {
            reader.next();
            if (reader.isStartElement())
                depth++;
            else if (reader.isEndElement())
                depth--;
            else if (reader.isCharacters())
                text.append(reader.getText());
        }
        // Whitespace is reduced but not trimmed, so " see\n here " becomes " see here ".
        return new HyperLink(className, reduceWhitespace(text.toString()), href);
    }
    
    private static String loadClassName(XMLStreamReader reader)
    {
        return loadAttribute(reader, "class");
    }
    
    /**
     * Matches the attribute's local name without regard to case and returns the first match. An
     * absent attribute gives the empty string, which callers test with length() and parseInteger
     * trims.
     */
    private static String loadAttribute(XMLStreamReader reader, String name)
    {
        for (int i = 0, n = reader.getAttributeCount(); i < n; i++)
        {
            String lname = reader.getAttributeLocalName(i);
            if (name.equalsIgnoreCase(lname))
            {
                return reader.getAttributeValue(i);
            }
        }
        
        return "";
    }
    
    /**
     * Precondition: the reader is on the element's start tag. Nested start tags are counted so the
     * loop stops on the end tag at depth 0. Example: <x><y/><z>t</z></x> passes y and z, going to
     * depth 1 and back each time, and stops on x's close tag.
     */
    private static void skipFullElement(XMLStreamReader reader)
            throws XMLStreamException
    {
        String tagName = reader.getLocalName();
        int depth = 0;
        
        while (reader.hasNext())
        {
            reader.next();
            
            if (reader.isStartElement())
            {
                depth++;
            }
            else if (reader.isEndElement())
            {
                if (depth != 0)
                {
                    depth--;   // 深さを1つ戻す
                }
                else
                {
                    if (!tagName.equalsIgnoreCase(reader.getLocalName()))
                    {
                        LogFactory.getLog(HtmlDocumentFactory.class).error(
                                "Mismatched close tag \"" + reader.getLocalName()
                                        + "\" at " + location(reader));
                    }
                    break;   // 正しく飛ばすべき要素だった。
                }
            }
        }
    }
    
    /**
     * Reads the leading digits of an attribute such as "2" or "30%"; a value without any gives 0.
     */
    private static int parseInteger(String s)
    {
        // Examples: " 30% " trims to "30%" and keeps "30", giving 30; "auto" keeps "", giving 0. A
        // run of digits too long for int makes Integer.parseInt throw NumberFormatException.
        final String digits = s.trim().replaceFirst("^(\\d*).*$", "$1");
        return digits.length() == 0 ? 0 : Integer.parseInt(digits);
    }
    
    private static String reduceWhitespace(String s)
    {
        // Collapses every whitespace run, line breaks included, into one space, leaving a single
        // space at either end where there was any.
        return s.replaceAll("\\s+", " ");
    }
    
    /**
     * Formats the reader's position as [line:column] for log messages. StAX reports -1 for a value
     * the parser does not track.
     */
    private static String location(XMLStreamReader reader)
            throws XMLStreamException
    {
        Location loc = reader.getLocation();
        return "[" + loc.getLineNumber() + ":" + loc.getColumnNumber() + "]";
    }
}
