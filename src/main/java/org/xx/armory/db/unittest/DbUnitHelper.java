package org.xx.armory.db.unittest;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.xx.armory.commons.MiscUtils;

/**
 * A helper utility to handle some common tasks on db unit testing.
 *
 * <p>
 * This component allows dumping db table-contents into XML-streams, and also reading them from XML-streams into db
 * tables.
 */
public interface DbUnitHelper {
    /**
     * Reads the given resource into the table defined by the provided table-name.
     *
     * @param tableName
     *         the table-name to read values for, e.g. <code>Book</code>-table name is <code>Book</code>.
     * @param stream
     *         the resource to read data from.
     *
     * @throws XMLStreamException
     *         an error occurred.
     */
    void readXml(String tableName, InputStream stream) throws XMLStreamException;

    /**
     * Load the metadata for the given table name to handle for further operations.
     *
     * @param tableName
     *         the table name to handle.
     *
     * @throws SQLException
     *         a db error occurred.
     */
    void loadMetaData(String tableName) throws SQLException;

    /**
     * Load all available entries for the given table into this helper.
     *
     * @param tableName
     *         the table to load the entries from.
     *
     * @throws SQLException
     *         a db error occurred.
     */
    void load(String tableName) throws SQLException;

    /**
     * Loads the entries of the given table that match the given where-statement into this helper.
     *
     * @param tableName
     *         the table to load the entries from.
     * @param whereStatement
     *         the SQL where-statement to filter from the given table.
     *
     * @throws SQLException
     *         a db error occurred.
     */
    void load(String tableName, String whereStatement) throws SQLException;

    /**
     * Writes all loaded entries for the given table.
     *
     * @param tableName
     *         the table-name to write data for.
     * @param stream
     *         the resource to write data to.
     *
     * @throws SQLException
     *         a db error occurred.
     * @throws XMLStreamException
     *         an error occurred.
     */
    void writeXml(String tableName, OutputStream stream) throws SQLException, XMLStreamException;

    /**
     * Inserts all previously read values into the according tables.
     *
     * @param clean
     *         whether all handled tables are emptied before the inserts.
     *
     * @throws SQLException
     *         a db error.
     */
    void insertAll(boolean clean) throws SQLException;

    /**
     * Clears all handled tables to free them from values.
     *
     * @throws SQLException
     *         a db error.
     */
    void clearAll() throws SQLException;

    /**
     * Executes the given query and returns a single result row.
     *
     * @param sql
     *         the query to execute.
     * @param params
     *         the query parameters to bind.
     *
     * @return the result as an object array, each object column being represented by an element.
     *
     * @throws SQLException
     *         a db error.
     */
    Object[] executeQuery(String sql, Object... params) throws SQLException;

    /**
     * Executes the given query and returns all result rows.
     *
     * @param sql
     *         the query to execute.
     * @param params
     *         the query parameters to bind.
     *
     * @return the result as a list of an object array, each object column being represented by an element.
     *
     * @throws SQLException
     *         a db error occurred.
     */
    List<Object[]> executeQueryList(String sql, Object... params) throws SQLException;

    /** A column-descriptor. */
    static final class Column {
        /**
         * The name is written as an XML attribute name, so it has to be a valid XML name.
         */
        private final String name;
        /**
         * The type takes a java.sql.Types code.
         */
        private final int type;

        /**
         * Creates a new value to encapsulate.
         *
         * @param name
         *         the column-name as XML.
         * @param type
         *         the column-type as in {@link java.sql.Types}.
         */
        public Column(String name, int type) {
            this.name = name;
            this.type = type;
        }

        /**
         * Getter-method for the column-name as XML.
         *
         * @return the name.
         */
        public String getName() {
            return name;
        }

        /**
         * Getter-method for the column-type as in {@link java.sql.Types}.
         *
         * @return the type.
         */
        public int getType() {
            return type;
        }
    }

    /**
     * A row as data-holder.
     *
     * <p>
     * This class just wraps a number of values into an object.
     */
    static final class Row {
        /**
         * The values are held as strings and lined up by position with the column array given to
         * the writer.
         */
        private final String[] values;

        /**
         * Creates a new row entry for the given values.
         *
         * @param values
         *         the values to store as a row, containing the values in proper order.
         */
        public Row(String[] values) {
            // Keeps its own clone of the array, so later changes to the caller's array do not
            // change this row.
            this.values = MiscUtils.clone(values);
        }

        /**
         * Returns the value for the given column.
         *
         * @param index
         *         the column index.
         *
         * @return the value of that column as a string.
         */
        public final String get(final int index) {
            // An index outside 0 to size() - 1 throws ArrayIndexOutOfBoundsException.
            return values[index];
        }

        /**
         * Returns the number of values inside.
         *
         * @return the number of values inside.
         */
        public final int size() {
            return values.length;
        }
    }
}
