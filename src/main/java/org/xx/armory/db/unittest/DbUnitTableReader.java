package org.xx.armory.db.unittest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Abstract helper class to read XML definitions for a table from a resource.
 */
public abstract class DbUnitTableReader {
    /**
     * The element names are matched ignoring case, so "ROWS" and "Row" are accepted too.
     */
    private static final String ROOT_ELEMENT_NAME = "rows";
    private static final String ROW_ELEMENT_NAME = "row";

    private DbUnitTableReader() {
    }

    /**
     * Reads the rows from the given resource.
     *
     * @param tableName
     *         the table name to read data for.
     * @param stream
     *         the resource to read from.
     *
     * @return the read values.
     *
     * @throws XMLStreamException
     *         an XML error.
     */
    public static final Collection<Map<String, String>> read(final String tableName, final InputStream stream)
            throws XMLStreamException
    {
        if(tableName == null) {
            throw new NullPointerException("tableName");
        }

        if(stream == null) {
            throw new NullPointerException("stream");
        }

        XMLStreamReader reader = null;
        List<Map<String, String>> ret = new ArrayList<Map<String, String>>();

        XMLInputFactory factory = XMLInputFactory.newFactory();
        // Turning off external entities keeps the parser from loading outside content named in the
        // document.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        reader = factory.createXMLStreamReader(stream);

        try {
            // read stuff
            while(true) {
                // first event is always a start-document
                // go to the next row start-element or the root end-element
                while(!(reader.isStartElement() && ROW_ELEMENT_NAME.equalsIgnoreCase(reader.getLocalName())) &&
                      !(reader.isEndElement() && ROOT_ELEMENT_NAME.equalsIgnoreCase(reader.getLocalName())))
                {
                    // Skips everything that is neither a row start nor the root end. If the stream
                    // ends without a closing rows element, next() throws instead of looping forever.
                    reader.next();
                }

                // check if the end of the root element has been reached
                if(reader.isEndElement() && ROOT_ELEMENT_NAME.equalsIgnoreCase(reader.getLocalName())) {
                    // No row elements give an empty collection. The stream is not closed here; the
                    // caller owns it.
                    return Collections.unmodifiableCollection(ret);
                }

                // row found, read it
                ret.add(readRow(reader));
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Internal helper method to read a row from the given reader.
     *
     * <p>
     * The reader must be at its start, e.g. the current element is the <code>row</code> element from xpath
     * <code>/rows/row</code>.
     *
     * @param reader
     *         the reader to read a row from.
     *
     * @return the read row.
     *
     * @throws XMLStreamException
     *         an XML related error occurred.
     */
    public static final Map<String, String> readRow(final XMLStreamReader reader) throws XMLStreamException {
        if(reader == null) {
            throw new NullPointerException("reader");
        }

        Map<String, String> ret = new HashMap<String, String>();

        // Only the attributes become values. A repeated attribute name would keep only the last
        // value, though well-formed XML does not allow repeats.
        long attributeCount = reader.getAttributeCount();
        for(int i = 0; i < attributeCount; i++) {
            ret.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
        }

        // Moves the reader to the row's end element and throws away any text. A row holding child
        // elements makes this throw.
        reader.getElementText();

        // The column names are the attribute names as written, with their case kept.
        return Collections.unmodifiableMap(ret);
    }
}
