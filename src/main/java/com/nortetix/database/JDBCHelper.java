package com.nortetix.database;

import au.com.bytecode.opencsv.CSVWriter;

import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.sql.DataSource;
import javax.swing.BoundedRangeModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data Access Object helper that prepares statements, binds parameters, logs timings and closes connections,
 * statements and result sets. Each row of a query result is passed to a {@link RowHandler}, which converts it
 * to a Java object.
 * <p/>
 * Arguments that are the {@link #IGNORED_PARAM} constant are skipped when binding statement parameters.
 */
@SuppressWarnings("unused")
public class JDBCHelper {
    private static final Logger log = Logger.getLogger(JDBCHelper.class.getName());

    /**
     * See class javadoc for usage
     */
    public static final String IGNORED_PARAM = "IGNORED_PARAM";

    private static final long SLOW_QUERY_THRESHOLD = 1000;

    @NotNull
    private final DataSource dataSource;

    private Level logLevel = Level.FINE;

    private int initialCapacity = 100;

    /**
     * Set to null by default
     */
    @Nullable
    private Map<String, PreparedStatement> preparedStatementCache;

    @Nullable
    private BoundedRangeModel rangeModel;


    /**
     * Set to null for disabled (default behavior)
     */
    private Integer maxRows;

    /**
     * Set to null for disabled (default behavior)
     */
    private Integer queryTimeoutSeconds;

    /**
     * Set to null for disabled (default behavior)
     */
    private Integer maxFieldSize;
    private boolean disablePreparedStatement;



    public JDBCHelper(@NotNull final Connection connection) {
        this(new NonClosingDataSource(connection));

    }

    public JDBCHelper(@NotNull final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * @return log level to use
     */
    public final Level getLogLevel() {
        return logLevel;
    }

    /**
     * @param logLevel LogLevel to use
     */
    public final void setLogLevel(final @Nullable Level logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * @param sql sql to prepare
     * @param args optional params for sql, which may include IGNORED_PARAM
     * @throws SQLException for error
     * @return the affected rows.
     */
    public final int executeUpdate(final String sql, Object... args) throws SQLException {
        try {
            try (Connection connection = obtainConnection()) {
                try (PreparedStatement ps = (PreparedStatement) prepareStatement(connection, sql, args)) {
                    final long startTime = System.currentTimeMillis();
                    int result = ps.executeUpdate();
                    if (log.isLoggable(logLevel)) {
                        final long duration = System.currentTimeMillis() - startTime;
                        log.log(logLevel, "Executed update in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args));
                    }
                    return result;
                }
            }
        } catch (Throwable e) {
            String msg = "Failed to execute SQL update " + sql;
            if (args != null && args.length > 0) {
                msg += " with params " + Arrays.asList(args);
            }
            msg += "\nError: " + e.toString();
            if (e instanceof SQLException) {
                throw new SQLException(msg, ((SQLException) e).getSQLState(), ((SQLException) e).getErrorCode(), e);
            } else {
                log.log(Level.SEVERE, msg);
                throw e;
            }
        }
    }

    /**
     * Convenience method to handle inserts when you want the generated ID
     * <p>
     * If this method is used with a statement that did not generate keys, null will be returned.
     *
     * @param sql Statement to prepare
     * @param args Optional parameters for statement
     * @param generatedKeysHandler Passed the generated keys to handle it
     * @throws SQLException for error
     * @return the first key generated from the statement
     **/
    @Nullable
    public final <E> E executeUpdateWithGeneratedKeys(RowHandler<E> generatedKeysHandler, String sql, Object... args) throws SQLException {
        try (Connection connection = obtainConnection()) {
            @SuppressWarnings("resource")
            final PreparedStatement ps = (PreparedStatement) prepareStatement(connection, sql, args);
            try {
                final long startTime = System.currentTimeMillis();
                ps.executeUpdate();
                if (log.isLoggable(logLevel)) {
                    final long duration = System.currentTimeMillis() - startTime;
                    log.log(logLevel, "Executed update in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args));
                }

                try (final ResultSet generatedKeys = ps.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        return generatedKeysHandler.handle(generatedKeys);
                    }
                }
                return null;
            } catch (SQLException e) {
                throw new SQLException("Failed to execute SQL update " + sql + " with params " + Arrays.asList(args) + "\nError: " + e.toString(), e);
            } catch (Error e) {
                log.log(Level.SEVERE, "Failed to execute SQL update " + sql + " with params " + Arrays.asList(args) + "\nError: " + e.toString());
                throw e;
            } finally {
                closeQuietly(ps);
            }
        }
    }

    /**
     * Same as {@link #executeQuery(RowHandler, String, Object...)}, taking the parameters as a Collection.
     *
     * @param sql Statement to prepare
     * @return Result of converting the query to a Java Object
     * @throws SQLException for error
     */
    public final <E> List<E> executeQuery(@NotNull RowHandler<E> rowHandler, @NotNull String sql, Collection<?> args) throws SQLException {
        return executeQuery(rowHandler, sql, args.toArray(new Object[0]));
    }

    /**
     * Method to run a query.  "Generified" so you can <E> convert each row to any type of Java Object you want.
     * @param sql SQL Statement to prepare
     * @param args parameters to the query, which may include IGNORED_PARAM
     * @return Result of converting the query to a Java Object
     * @throws SQLException for error
     */
    @NotNull
    public final <E> List<E> executeQuery(@NotNull RowHandler<E> rowHandler, @NotNull String sql, Object... args) throws SQLException {
        final long startTime = System.currentTimeMillis();
        try (Connection connection = obtainConnection()) {
            try (Statement ps = prepareStatement(connection, sql, args);
                 ResultSet resultSet = _executeQuery(ps, sql, args)) {
                List<E> result = null;

                try {
                    final BoundedRangeModel rangeModel2 = rangeModel;
                    if (rangeModel2 != null) {
                        rangeModel2.setValue(0);
                    }
                    rowHandler.begin(resultSet);
                    while (resultSet.next()) {
                        final E handle = rowHandler.handle(resultSet);
                        if (handle != null) {
                            if (result == null) {
                                result = new ArrayList<E>(initialCapacity);
                            }
                            result.add(handle);
                            if (rangeModel2 != null) {
                                rangeModel2.setValue(result.size());
                            }
                        }
                    }
                    if (log.isLoggable(logLevel)) {
                        final long duration = System.currentTimeMillis() - startTime;
                        String speed = "";
                        if (duration > SLOW_QUERY_THRESHOLD) {
                            speed = "SLOW ";
                        }
                        //noinspection StringConcatenationArgumentToLogCall
                        log.log(logLevel, "Executed " + speed + "query in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args)
                                + " on connection " + connection);
                    }
                    return result != null ? result : new ArrayList<E>(0);
                } catch (SQLException e) {
                    throw new SQLException("Failed to execute SQL query " + sql + " with params " + Arrays.asList(args) + " on connection " + connection
                            + "\nError: " + e.toString(), e);
                } catch (Error e) {
                    log.log(Level.SEVERE, "Failed to execute SQL update " + sql + " with params " + Arrays.asList(args) + "\nError: " + e.toString());
                    throw e;
                }
            }
        }
    }

    private ResultSet _executeQuery(Statement ps, String sql, Object[] args) throws SQLException {
        if (ps instanceof PreparedStatement) {
            PreparedStatement ps2 = (PreparedStatement) ps;
            return ps2.executeQuery();
        } else if (args == null || args.length == 0) {
            return ps.executeQuery(sql);
        } else {
            throw new IllegalStateException("non-empty args array should have generated a PreparedStatement");
        }
    }

    private void closeQuietly(PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {
                log.log(Level.WARNING, "Unable to close " + ps, e);
            }
        }
    }

    /**
     * Use this query if you're only expecting zero or one row back.
     * If zero rows are returned, null is returned. If more than one row is returned, a warning is logged and the
     * first row is converted and returned.
     *
     * @param sql SQL Statement (SELECT) to prepare
     * @return Result of converting the query to a Java Object
     * @throws SQLException for error
     */
    @Nullable
    public final <E> E executeQuerySingleRow(RowHandler<E> rowHandler, String sql, Object... args) throws SQLException, IllegalArgumentException {
        try (Connection connection = obtainConnection()) {
            @SuppressWarnings("resource")
            final PreparedStatement ps = (PreparedStatement) prepareStatement(connection, sql, args);
            try {
                final long startTime = System.currentTimeMillis();
                // If more than one row comes back, we log but do not throw.
                @SuppressWarnings("resource")
                final ResultSet resultSet = ps.executeQuery();
                try {
                    E result = null;
                    rowHandler.begin(resultSet);
                    if (!resultSet.next()) {
                        if (logLevel.intValue() >= Level.FINE.intValue()) {
                            log.log(Level.FINE, "No rows returned for " + ps);
                        }
                        return null;
                    } else {
                        result = rowHandler.handle(resultSet);
                    }
                    if (resultSet.next()) {
                        log.log(Level.WARNING, "More than one row returned for " + ps);
                    }
                    if (log.isLoggable(logLevel)) {
                        final long duration = System.currentTimeMillis() - startTime;
                        log.log(logLevel, "Executed query in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args) + " on connection " + connection);
                    }
                    return result;
                } finally {
                    resultSet.close();
                }
            } catch (SQLException e) {
                throw new SQLException(
                        "Failed to execute SQL query " + sql + " with params " + Arrays.asList(args) + " on connection " + connection
                                + "via thread " + Thread.currentThread().getName() + "\nError: " + e.toString(), e);
            } catch (Error e) {
                log.log(Level.SEVERE, "Failed to execute SQL update " + sql + " with params " + Arrays.asList(args) + "\nError: " + e.toString());
                throw e;
            } finally {
                closeQuietly(ps);
            }
        }
    }

    private Connection obtainConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Convenience method to help with a query that simply returns an int, such as "SELECT COUNT(*) from foo"
     *
     * @param args Optional parameters for the query. These may include the special value IGNORED_PARAM
     * @param sql  SQL Statement (SELECT) to prepare. SELECT statement MUST return exactly one integer.
     * @return the first integer in the first column of the query.
     * @throws SQLException            for error
     * @throws IllegalArgumentException If null is returned for the integer.
     */
    @NotNull
    public final Integer executeQuerySingleInt(String sql, Object... args) throws SQLException, IllegalArgumentException {
        final Integer result = executeQuerySingleRow(new IntegerRowHandler(), sql, args);
        if (result == null) {
            throw new IllegalArgumentException("Null result for SQL: " + sql + " with args: " + Arrays.asList(args));
        } else {
            return result;
        }
    }

    /**
     * Variant of executeQuerySingleInt except allows returning a null value
     *
     * @param args Optional parameters for the query. These may include the special value IGNORED_PARAM
     * @param sql  SQL Statement (SELECT) to prepare. SELECT statement MUST return exactly one integer.
     * @return the first integer in the first column of the query. Null if not found.
     * @throws SQLException for error
     */
    @Nullable
    public final Integer executeQuerySingleIntNullable(String sql, Object... args) throws SQLException {
        return executeQuerySingleRow(new IntegerRowHandler(), sql, args);
    }

    /**
     * Convenience method to help with a query that simply returns a long, such as "SELECT COUNT(*) from foo"
     *
     * @param sql  SQL Statement (SELECT) to prepare. SELECT statement MUST return exactly one number.
     * @param args Optional parameters for the query. These may include the special value IGNORED_PARAM
     * @return the first value in the first column of the query, or null.
     * @throws SQLException for error
     */
    @Nullable
    public final Long executeQuerySingleLong(String sql, Object... args) throws SQLException {
        return executeQuerySingleRow(new LongRowHandler(), sql, args);
    }

    /**
     * Convenience method to help with a query that simply returns a string
     *
     * @param sql  SQL Statement (SELECT) to prepare. SELECT statement MUST return exactly one value.
     * @param args Optional parameters for the query. These may include the special value IGNORED_PARAM
     * @return the first value in the first column of the query, or null.
     * @throws SQLException for error
     */
    @Nullable
    public final String executeQuerySingleString(String sql, Object... args) throws SQLException {
        return executeQuerySingleRow(new StringRowHandler(), sql, args);
    }

    /**
     * Run any kind of query from SQL To {@link QueryData}, using the column labels as column names, instead of
     * converting rows with a custom handler as in {@link #executeQuery(RowHandler, String, Object...)}.
     *
     * @param args zero or more args, which may include IGNORED_PARAM
     * @return QueryData containing all rows in the set.
     * @throws SQLException for error
     */
    public final QueryData executeQueryRows(@Language("SQL") @NotNull String sql, Object... args) throws SQLException {

        final QueryDataRowHandler rowHandler = new QueryDataRowHandler();
        final List<List<Object>> rows = executeQuery(rowHandler, sql, args);
        return new QueryData(rowHandler.getColumnNames(), rows);
    }

    private Statement prepareStatement(Connection connection, String sql, Object[] args) throws SQLException {
        Statement stmt = null;
        try {
            if (disablePreparedStatement) {
                if (args != null && args.length != 0) {
                    throw new IllegalArgumentException("Cannot use args when disablePreparedStatement is true");
                }
                stmt = connection.createStatement();
            } else {
                final PreparedStatement preparedStatement = preparedStatementFor(connection, sql);
                if (args != null) {
                    int i = 0;
                    for (Object eachArg : args) {
                        if (eachArg == IGNORED_PARAM) {
                            continue;
                        }
                        i++;
                        preparedStatement.setObject(i, eachArg);
                    }
                }
                stmt = preparedStatement;
            }

            if (maxRows != null) {
                stmt.setMaxRows(maxRows);
            }
            if (queryTimeoutSeconds != null) {
                stmt.setQueryTimeout(queryTimeoutSeconds);
            }
            if (maxFieldSize != null) {
                stmt.setMaxFieldSize(maxFieldSize);
            }
            //only return non-null here
            return stmt;
        } catch (SQLException | RuntimeException e) {
            if (stmt != null) {
                stmt.close();
            }
            throw e;
        }
    }

    protected PreparedStatement preparedStatementFor(final Connection connection, final String sql)
            throws SQLException {
        PreparedStatement result = preparedStatementCache == null ? null : preparedStatementCache.get(sql);
        if (result == null) {
            final int returnKeys = sql.toLowerCase().startsWith("select ") ? Statement.NO_GENERATED_KEYS : Statement.RETURN_GENERATED_KEYS;
            result = connection.prepareStatement(sql, returnKeys);
            if (preparedStatementCache != null) {
                preparedStatementCache.put(sql, result);
            }
        }

        if (preparedStatementCache != null) {
            final PreparedStatement wrapped = result;
            result = (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PreparedStatement.class }, new InvocationHandler() {
                @Override
                public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
                    if (method.getName().equals("close")) {
                        return null;
                    }
                    try {
                        return method
                                .invoke(wrapped, args);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    } catch (InvocationTargetException e) {
                        log.log(Level.WARNING, e.getMessage(), e);
                        throw e.getCause() instanceof SQLException ? (SQLException) e.getCause() : new RuntimeException(e.getCause());
                    }
                }
            });
        }
        return result;
    }

    @FunctionalInterface
    public interface RowHandler<E> {
        /**
         * Called before iterating any rows. Generally useful only if you wish to grab a reference to the meta data.
         *
         * @param resultSet The ResultSet that will be iterated
         */
        default void begin(ResultSet resultSet) throws SQLException {
        }

        /**
         * @param currentRow Current row of result set being processed.
         * @return the converted Java Object
         */
        @Nullable
        E handle(ResultSet currentRow) throws SQLException;
    }

    /**
     *
     * @param rangeModel the rangeModel you'd like this query to participate in
     * @return JDBCHelper with the rangeModel to notify
     */
    @NotNull
    public final JDBCHelper withRangeModel(BoundedRangeModel rangeModel) {
        this.rangeModel = rangeModel;
        return this;
    }

    public final void setMaxRows(Integer maxRows) {
        this.maxRows = maxRows;
    }

    public final void setQueryTimeoutSeconds(Integer queryTimeoutSeconds) {
        this.queryTimeoutSeconds = queryTimeoutSeconds;
    }

    public final void setMaxFieldSize(Integer maxFieldSize) {
        this.maxFieldSize = maxFieldSize;
    }

    /**
     * @param initialCapacity initial capacity of the list of results
     * @return DAO configured with given capacity
     */
    public final JDBCHelper withInitialCapacity(int initialCapacity) {
        this.initialCapacity = initialCapacity;
        return this;
    }

    /**
     * Statements stored in the cache are never closed by this JDBCHelper.
     *
     * @param cache A map that PreparedStatements can be stored in.
     * @return A JDBCHelper instance configured with the cache.
     */
    public final JDBCHelper withPreparedStatementCache(Map<String, PreparedStatement> cache) {
        this.preparedStatementCache = cache;
        return this;
    }

    @Nullable
    public Map<String, PreparedStatement> getPreparedStatementCache() {
        return this.preparedStatementCache;
    }

    /**
     * A class to package together column names and Rows
     */
    public static final class QueryData implements Serializable {
        public static final QueryData EMPTY_DATA = new QueryData(new String[0], Collections.<List<Object>>emptyList());
        final String[] columnNames;
        final List<List<Object>> rows;


        public QueryData(String[] columnNames, List<List<Object>> rows) {
            for (List<Object> eachRow : rows) {
                if (eachRow.size() != columnNames.length) {
                    throw new IllegalArgumentException("Row contains " + eachRow.size() + " values, but columnNames contains " + columnNames.length + ": " + eachRow);
                }
            }
            this.columnNames = columnNames;
            this.rows = rows;
        }

        public static QueryData fromMaps(List<Map<String, Object>> maps) {
            if (maps.isEmpty()) {
                return EMPTY_DATA;
            }
            final Map<String, Object> first = maps.iterator().next();
            final ArrayList<String> columnNames = new ArrayList<>(first.keySet());
            final List<List<Object>> tmpRows = maps.stream().map(stringObjectMap -> new ArrayList<>(stringObjectMap.values())).collect(Collectors.toList());
            return new QueryData(columnNames.toArray(new String[0]), tmpRows);
        }

        public String[] getColumnNames() {
            return columnNames;
        }

        public List<List<Object>> getRows() {
            return rows;
        }

        public TableModel toTableModel() {
            return new AbstractTableModel() {
                @Override
                public int getRowCount() {
                    return rows.size();
                }

                @Override
                public int getColumnCount() {
                    return columnNames.length;
                }

                @Override
                public Object getValueAt(int rowIndex, int columnIndex) {
                    return rows.get(rowIndex).get(columnIndex);
                }

                @Override
                public String getColumnName(int column) {
                    return columnNames[column];
                }
            };
        }


        /**
         * Note - the QueryData must be small, otherwise this conversion will consume a lot of RAM. It will
         * create one Map for each row.
         *
         * @return Maps With Simple Map interface. Keys cannot be added or removed, but you can use put with keys that
         * match its column names.
         */
        public List<Map<String, Object>> toMaps() {
            final LinkedHashMap<String, Integer> indexByName = new LinkedHashMap<>();
            for (int i = 0; i < columnNames.length; i++) {
                final String columnName = columnNames[i];
                indexByName.put(columnName, i);
            }
            final ArrayList<Map<String, Object>> result = new ArrayList<>(rows.size());
            for (List<Object> eachRow : rows) {
                result.add(new RowMap(indexByName, eachRow));
            }
            return result;
        }

        /**
         * @return a multiline ascii string that looks like a MYSQL result set table
         */
        public String toAscii() {
            if (rows.isEmpty()) {
                return "Empty Set";
            }

            final int[] widths = new int[columnNames.length];
            final Boolean[] rightAlign = new Boolean[widths.length];
            for (int i = 0; i < widths.length; i++) {
                widths[i] = Math.max(widths[i], columnNames[i].length());
            }

            for (List<Object> row : rows) {
                for (int i = 0; i < widths.length; i++) {
                    Object v = row.get(i);
                    if (v != null) {
                        widths[i] = Math.max(widths[i], v.toString().length());
                        rightAlign[i] = v instanceof Number;
                    }
                }
            }

            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < widths.length; i++) {
                int width = widths[i] + 2; // Add two for one on either side
                sb.append('+');
                while (width-- > 0) {
                    sb.append('-');
                }
            }
            sb.append('+').append("\n");


            for (int i = 0; i < widths.length; i++) {
                final int width = widths[i];
                sb.append('|').append(' ');
                sb.append(String.format("%" + (Boolean.TRUE.equals(rightAlign[i]) ? "" : "-") + width + "s", columnNames[i]));
                sb.append(' ');
            }
            sb.append('|').append("\n");

            for (int i = 0; i < widths.length; i++) {
                int width = widths[i] + 2; // Add two for one on either side
                sb.append('+');
                while (width-- > 0) {
                    sb.append('-');
                }
            }
            sb.append('+').append("\n");

            for (List<Object> row : rows) {
                for (int i = 0; i < widths.length; i++) {
                    int width = widths[i];
                    sb.append('|').append(' ');
                    Object v = row.get(i);
                    v = v == null ? "" : v.toString();
                    sb.append(String.format("%" + (Boolean.TRUE.equals(rightAlign[i]) ? "" : "-") + width + "s", v));
                    sb.append(' ');
                }
                sb.append('|').append("\n");
            }

            for (int i = 0; i < widths.length; i++) {
                int width = widths[i] + 2; // Add two for one on either side
                sb.append('+');
                while (width-- > 0) {
                    sb.append('-');
                }
            }
            sb.append('+');
            return sb.toString();
        }

        /**
         * Useful for direct insertion into an HTML file
         *
         * @return escaped HTML representing this text in a nice table.
         */
        public String toHtml() {
            return toHtml(null, null);
        }

        /**
         * Useful for direct insertion into an HTML file
         *
         * @param id        id of table, or null
         * @param className class name for table, or null
         * @return escaped HTML representing this text in a nice table.
         */
        public String toHtml(final @Nullable String id, final @Nullable String className) {
            final StringBuilder sb = new StringBuilder();
            sb.append("<table");
            if (!StringUtils.isEmpty(id)) {
                sb.append(" id=\"").append(id).append("\"");
            }
            if (!StringUtils.isEmpty(className)) {
                sb.append(" class=\"").append(className).append("\"");
            }
            sb.append(">");
            sb.append("<thead>\n");
            sb.append("\t<tr>");
            for (String eachName : columnNames) {
                sb.append("<th>");
                StringUtils.escapeXMLString(eachName, sb);
                sb.append("</th>");
            }
            sb.append("</tr>\n");
            sb.append("</thead>");

            sb.append("<tbody>\n");
            for (List<Object> eachRow : rows) {
                sb.append("\t<tr>");
                for (Object eachValue : eachRow) {
                    sb.append("<td>");
                    final String s = eachValue == null ? "" : eachValue.toString();
                    StringUtils.escapeXMLString(s, sb);
                    sb.append("</td>");
                }
                sb.append("</tr>\n");
            }

            sb.append("</tbody></table>");
            return sb.toString();
        }

        /**
         *
         * @param columnIndex the column index that you'd like to compute the sum of
         * @return The sum of the values in that column
         */
        public int sum(int columnIndex) {
            int sum = 0;
            for (List<Object> eachRow : rows) {
                Object o = eachRow.get(columnIndex);
                if (o instanceof Number) {
                    sum += ((Number) o).intValue();
                } else if (o !=null) {
                    throw new IllegalArgumentException("Cannot sum non-numeric value '" + o + "' at columnIndex " + columnIndex + " (" + columnNames[columnIndex] + ")");
                }
            }
            return sum;
        }


        public String getCSV() throws IOException {
            final StringWriter writer = new StringWriter();
            final CSVWriter csvWriter = new CSVWriter(writer);
            csvWriter.writeNext(columnNames);
            rows.forEach(row -> csvWriter.writeNext(row.stream().map(o -> o == null ? "" : o.toString()).toArray(String[]::new)));
            csvWriter.flush();
            writer.close();
            return writer.toString();
        }


        /**
         * @return true if there are no rows in the set
         */
        public boolean isEmpty() {
            return rows.isEmpty();
        }

        /**
         * @return The size of the row set. note that it is possible to have 0 columns, though its not really promoted in this class.
         */
        public int size() {
            return getRows() == null ? 0 : getRows().size();
        }

        /**
         * Can represent a QueryData Row as a Map, using the columnNames as the map keys. Keys cannot be added or
         * removed (though one can assign values to the underlying QueryData row).
         * Delete functions are not supported.
         *
         */
        public static final class RowMap implements Map<String, Object> {

            private LinkedHashMap<String, Integer> indexByName;
            private List<Object> values;

            public RowMap(LinkedHashMap<String, Integer> indexByName, List<Object> values) {
                this.indexByName = indexByName;
                this.values = values;
            }

            @Override
            public int hashCode() {
                return values.hashCode();
            }

            @Override
            public void clear() {
                throw new UnsupportedOperationException();
            }

            @Override
            public Object put(String key, Object value) {
                final Integer index = indexByName.get(key);
                if (index == null) {
                    throw new UnsupportedOperationException("You can only replace existing items, not add new ones");
                }
                final Object result = values.get(index);
                values.set(index, value);
                return result;
            }

            @Override
            public Object remove(Object key) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void putAll(Map<? extends String, ?> m) {
                for (Entry<? extends String, ?> entry : m.entrySet()) {
                    put(entry.getKey(), entry.getValue());
                }
            }

            @Override
            public int size() {
                return values.size();
            }

            @Override
            public Collection<Object> values() {
                return values;
            }

            @Override
            public Set<String> keySet() {
                return indexByName.keySet();
            }

            @Override
            public boolean isEmpty() {
                return size() == 0;
            }

            @Override
            public boolean containsKey(Object key) {
                return indexByName.containsKey(key);
            }

            @Override
            public boolean containsValue(Object value) {
                return values.contains(value);
            }

            @Override
            public Object get(Object key) {
                final Integer index = indexByName.get(key);
                return index == null ? null : values.get(index);
            }

            @Override
            public Set<Entry<String, Object>> entrySet() {
                final LinkedHashSet<Entry<String, Object>> result = new LinkedHashSet<>(size());
                for (Entry<String, Integer> eachIndexEntry : indexByName.entrySet()) {
                    result.add(new SimpleImmutableEntry(eachIndexEntry.getKey(), values.get(eachIndexEntry.getValue())));
                }
                return result;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                RowMap rowMap = (RowMap) o;

                if (!indexByName.equals(rowMap.indexByName)) return false;
                return values.equals(rowMap.values);

            }

            private static final class SimpleImmutableEntry implements Map.Entry<String, Object> {
                final String string;
                final Object object;

                private SimpleImmutableEntry(String string, Object object) {
                    this.string = string;
                    this.object = object;
                }

                public String getKey() {
                    return string;
                }

                public Object getValue() {
                    return object;
                }

                public Object setValue(Object value) {
                    throw new UnsupportedOperationException();
                }
            }
        }

    }

    public static final class NonClosingDataSource implements DataSource {
        final Connection connection;
        private PrintWriter logWriter;
        private Connection cachedConnection;

        public NonClosingDataSource(Connection connection) {
            this.connection = connection;
        }

        @Override
        public Connection getConnection() throws SQLException {
            if (cachedConnection == null) {
                cachedConnection = (Connection) Proxy.newProxyInstance(JDBCHelper.class.getClassLoader(), new Class<?>[] { Connection.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("close")) {
                            return null;
                        }
                        try {
                            return method.invoke(connection, args);
                        } catch (InvocationTargetException e) {
                            if (e.getCause() instanceof SQLException || e.getCause() instanceof RuntimeException) {
                                throw e.getCause();
                            } else {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
            }
            return cachedConnection;
        }

        @Override
        public Connection getConnection(String username, String password) throws SQLException {
            throw new AbstractMethodError();
        }

        @Override
        public int getLoginTimeout() throws SQLException {
            return 0;
        }

        @Override
        public Logger getParentLogger() {
            return log;
        }

        @Override
        public PrintWriter getLogWriter() throws SQLException {
            return logWriter;
        }

        @Override
        public void setLoginTimeout(int seconds) throws SQLException {
        }

        @Override
        public void setLogWriter(PrintWriter out) throws SQLException {
            this.logWriter = out;
        }

        @Override
        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            return false;
        }

        @Override
        public <T> T unwrap(Class<T> iface) throws SQLException {
            throw new AbstractMethodError();
        }
    }

    public static class IntegerRowHandler implements JDBCHelper.RowHandler<Integer> {
        @Override
        @Nullable
        public Integer handle(ResultSet currentRow) throws SQLException {
            final int result = currentRow.getInt(1);
            return currentRow.wasNull() ? null : result;
        }
    }

    public static class StringRowHandler implements JDBCHelper.RowHandler<String> {
        @Override
        public String handle(ResultSet currentRow) throws SQLException {
            return currentRow.getString(1);
        }
    }

    public static class LongRowHandler implements JDBCHelper.RowHandler<Long> {
        @Override
        public Long handle(ResultSet currentRow) throws SQLException {
            final long result = currentRow.getLong(1);
            return currentRow.wasNull() ? null : result;
        }
    }

    public final boolean isDisablePreparedStatement() {
        return disablePreparedStatement;
    }

    /**
     *
     * @param disablePreparedStatement if true, queries are run through a plain Statement instead of a
     *                                 PreparedStatement. In that case no args can be passed in; the entire text
     *                                 of the query is submitted as is.
     */
    public final void setDisablePreparedStatement(boolean disablePreparedStatement) {
        this.disablePreparedStatement = disablePreparedStatement;
    }

    public static class QueryDataRowHandler implements RowHandler<List<Object>> {
        private String[] columnHeaders;

        @Override
        public List<Object> handle(ResultSet currentRow) throws SQLException {
            final int columnCount = columnHeaders.length;
            final ArrayList<Object> arrayList = new ArrayList<>(columnCount);
            for (int i = 0; i < columnCount; i++) {
                arrayList.add(currentRow.getObject(i + 1));
            }
            return arrayList;
        }

        @Override
        public void begin(ResultSet resultSet) throws SQLException {
            final ResultSetMetaData metaData = resultSet.getMetaData();
            final int columnCount = metaData.getColumnCount();
            final ArrayList<String> tmpColumnHeaders = new ArrayList<>(columnCount);
            for (int i = 0; i < columnCount; i++) {
                tmpColumnHeaders.add(metaData.getColumnLabel(i + 1));
            }
            columnHeaders = tmpColumnHeaders.toArray(new String[0]);
        }

        public String[] getColumnNames() {
            return columnHeaders;
        }
    }

}
