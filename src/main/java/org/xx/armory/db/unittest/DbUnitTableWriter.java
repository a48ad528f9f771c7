package org.xx.armory.db.unittest;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xx.armory.xml.IndentedXMLStreamWriter;

/**
 * Abstract helper class to write XML definitions for a table to XML.
 */
public abstract class DbUnitTableWriter {
    private static final String ROOT_ELEMENT_NAME = "rows";
    private static final String ROW_ELEMENT_NAME = "row";

    private DbUnitTableWriter() {
    }

    /**
     * Write a XML document with XML rows specifying the given value-array.
     *
     * @param tableName
     *         the table to write the rows for; this param is not used.
     * @param columns
     *         the columns to create.
     * @param rows
     *         the rows to write.
     * @param stream
     *         the stream to write to.
     *
     * @throws XMLStreamException
     *         some writing error occurred.
     */
    public static final void write(@SuppressWarnings("UnusedParameters") final String tableName,
                                   final DbUnitHelper.Column[] columns,
                                   final DbUnitHelper.Row[] rows,
                                   final OutputStream stream)
            throws XMLStreamException
    {
        XMLStreamWriter writer = null;

        try {
            writer = new IndentedXMLStreamWriter(
                    XMLOutputFactory.newFactory().createXMLStreamWriter(stream));

            // The declared encoding must match the writer's output encoding. The factory writer is
            // made without an encoding argument, so the two may not match.
            writer.writeStartDocument("utf-8", "1.0");
            writer.writeStartElement(ROOT_ELEMENT_NAME);

            // A null rows array writes an empty root element.
            for(int i = 0; rows != null && i < rows.length; i++) {
                writeRow(writer, i, columns, rows[i]);
            }

            writer.writeEndElement(); // ROOT_ELEMENT_NAME
            writer.writeEndDocument();
            // A failure to flush the finished document reaches the caller.
            writer.flush();
        } finally {
            if(writer != null) {
                try {
                    // Closing does not close the underlying stream, so the caller still owns it
                    // and must close it. Flush and close errors here are swallowed, so an error
                    // from the body is the one that reaches the caller.
                    writer.flush();
                    writer.close();
                } catch(Exception ignored) {
                }
            }
        }
    }

    /**
     * Internal helper method to write a value array to the given writer.
     *
     * @param writer
     *         the writer to write it to.
     * @param rowIndex
     *         the row-index; this param is not used.
     * @param columns
     *         the columns to create.
     * @param row
     *         the row to write.
     *
     * @throws XMLStreamException
     *         some writing error occurred.
     */
    private static final void writeRow(final XMLStreamWriter writer,
                                       @SuppressWarnings("UnusedParameters") final int rowIndex,
                                       final DbUnitHelper.Column[] columns,
                                       final DbUnitHelper.Row row)
            throws XMLStreamException
    {
        // Each row is an empty element with one attribute per column, which is the shape
        // DbUnitTableReader reads back.
        writer.writeEmptyElement(ROW_ELEMENT_NAME);
        // The loop runs over columns, so a row with fewer values than there are columns throws
        // ArrayIndexOutOfBoundsException.
        for(int i = 0; i < columns.length; i++) {
            // The writer may reject a null value, which can happen for a column holding SQL NULL.
            writer.writeAttribute(columns[i].getName(), row.get(i));
        }
    }
}
