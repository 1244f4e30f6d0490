/*
 * Static helpers around JDBC: closing statements, connections and result sets while logging
 * instead of throwing, binding positional arguments, building quoted identifiers, writing result
 * sets as tab-separated text, and converting or reading values by java.sql.Types code.
 * insertEmptyRecord reads index and column metadata to find columns that need a value, fills them
 * through randomValueForType, and runs an INSERT. fetchFullRowAfterUpdate can then reselect a row
 * by its first column. guessPrimaryKey reads the same index metadata to choose a unique,
 * non-nullable column. The only shared state is the class logger.
 */
package com.nortetix.database;

import com.nortetix.data.BasicTypeConverter;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Miscellaneous database utilities */
public class JDBCUtils {

	/**
	 * Used by every closeQuietly overload and by dumpResultSet; a failure to close is logged at
	 * WARNING along with the object's toString.
	 */
	private final static Logger log = Logger.getLogger(JDBCUtils.class.getName());

	/**
	 * There is no null check here, and any Throwable is caught and logged rather than only
	 * SQLException, so a null ps ends up logged as "Unable to close null".
	 */
	public static void closeQuietly(PreparedStatement ps) {
		try {
			ps.close();
		} catch (Throwable e) {
			log.log(Level.WARNING, "Unable to close " + ps, e);
		}
	}

	/**
	 * A null connection is ignored; only SQLException is swallowed, so runtime exceptions thrown
	 * by close still propagate.
	 */
	public static void closeQuietly(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				log.log(Level.WARNING, "Unable to close " + connection, e);
			}
		}
	}

	public static void closeQuietly(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				log.log(Level.WARNING, "Unable to close " + rs, e);
			}
		}
	}

	/**
	 * Sets the PreparedStatement positional parameters to the given objects in order
	 */
	public static void populateArgs(PreparedStatement ps, Object[] args) throws SQLException {
		// A null array binds nothing. Element i goes to parameter i + 1 because JDBC parameter
		// indexes start at 1, e.g. {"a", 5} sets ?1 = "a" and ?2 = 5.
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
		}
	}

	/**
	 * Builds a dotted, quoted reference from whichever parts are non-empty; inside each part,
	 * every occurrence of quoteString gets a backslash prefix. The schema is emitted only when a
	 * table name is present. With quote ": ("s","t","f") gives "s"."t"."f", (null,"t",null) gives
	 * "t", ("s",null,"f") gives just "f", and all empty gives "".
	 */
	public static String quoteIdentifier(@NotNull String quoteString, @Nullable String schema, @Nullable String tableName, @Nullable String fieldName) {	// TODO unit test
		StringBuilder sb = new StringBuilder();
		if (!StringUtils.isEmpty(tableName)) {
			tableName = tableName.replace(quoteString, "\\" + quoteString);		// TODO escape other characters too
			sb.append(quoteString);
			if (!StringUtils.isEmpty(schema)) {
				schema = schema.replace(quoteString, "\\" + quoteString);
				sb.append(schema).append(quoteString).append('.').append(quoteString);
			}
			sb.append(tableName).append(quoteString);
			// The dot is added only when a field follows, so a table-only result has no trailing
			// dot.
			if (!StringUtils.isEmpty(fieldName)) {
				sb.append('.');
			}
		}
		if (!StringUtils.isEmpty(fieldName)) {
			fieldName = fieldName.replace(quoteString, "\\" + quoteString);
			sb.append(quoteString).append(fieldName).append(quoteString);
		}
		return sb.toString();
	}

	/**
	 * Writes the column names, then one line per row, with every value followed by a tab. When
	 * output is null, the text is collected in a StringBuilder and logged at INFO instead.
	 * rewindOneRow makes the first pass print the row the cursor already sits on. An IOException
	 * from the Appendable is rethrown unchecked.
	 */
	public static void dumpResultSet(ResultSet rs, @Nullable Appendable output, boolean rewindOneRow) throws SQLException {
		Appendable _output;
		try {
			ResultSetMetaData meta = rs.getMetaData();
			if (output == null) {
				_output = new StringBuilder();
			} else {
				_output = output;
			}
			for (int n = 0; n < meta.getColumnCount(); n++) {
				_output.append(meta.getColumnName(n + 1)).append("\t");
			}
			boolean skipRow = rewindOneRow;
			// Short-circuit: while skipRow is true, rs.next() is not called, so the current row is
			// dumped once; after that, each pass advances the cursor until next returns false.
			while (skipRow || rs.next()) {
				skipRow = false;
				_output.append("\n");
				dumpRow(rs, meta, _output);
			}

			if (output == null) {
				log.info(_output.toString());
			}

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Formats only the row under the cursor, as tab-terminated values with no header or newline,
	 * and does not move the cursor.
	 */
	public static String dumpRow(ResultSet rs) throws SQLException {
		try {
			StringBuilder stringBuilder = new StringBuilder();
			dumpRow(rs, rs.getMetaData(), stringBuilder);
			return stringBuilder.toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Columns are read 1-based, and String.valueOf turns SQL NULL into the text null.
	 */
	private static void dumpRow(ResultSet rs, ResultSetMetaData meta, Appendable _output) throws SQLException, IOException {
		Object value;
		String stringValue;
		for (int n = 0; n < meta.getColumnCount(); n++) {
			value = rs.getObject(n + 1);
			stringValue = String.valueOf(value);
			_output.append(stringValue).append("\t");
		}
	}

	/**
	 * Starts from the next row with no rewind and returns the text instead of logging it.
	 */
	public static String dumpResultSet(ResultSet rs) throws SQLException {
		StringBuilder sb = new StringBuilder();
		dumpResultSet(rs, sb, false);
		return sb.toString();
	}

	/**
	 * Uses getColumnLabel, so aliases from AS clauses are returned rather than the underlying
	 * column names, in column order.
	 */
	public static Collection<? extends String> columnLabelsFor(ResultSet currentRow) throws SQLException {
		ResultSetMetaData metaData = currentRow.getMetaData();
		int columnCount = metaData.getColumnCount();
		ArrayList<String> result = new ArrayList<>(columnCount);
		for (int i = 0; i < columnCount; i++) {
			result.add(metaData.getColumnLabel(i + 1));
		}
		return result;
	}

	public static Object convertStringToDataType(String text, int dataType) throws InconvertibleValueException {
		return convertObjectToDataType(text, dataType, true);
	}

	/**
	 * Dispatches on the java.sql.Types code to the matching BasicTypeConverter method and passes
	 * nullable through. Codes without a case, such as VARBINARY, BLOB or NCHAR, throw
	 * IllegalArgumentException. Only NumberFormatException is wrapped as
	 * InconvertibleValueException, keeping the input and the cause; other exceptions propagate
	 * unchanged.
	 */
	public static Object convertObjectToDataType(Object input, int dataType, boolean nullable) throws InconvertibleValueException {
		try {
			switch (dataType) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB:
				return BasicTypeConverter.convertObjectToString(input, nullable);
			case Types.BIT:
			case Types.BOOLEAN:
				return BasicTypeConverter.convertObjectToBoolean(input, nullable);
			case Types.NUMERIC:
			case Types.DECIMAL:
				return BasicTypeConverter.convertObjectToBigDecimal(input, nullable);
			case Types.INTEGER:
				return BasicTypeConverter.convertObjectToInteger(input, nullable);
			case Types.SMALLINT:
				return BasicTypeConverter.convertObjectToShort(input, nullable);
			case Types.TINYINT:
				return BasicTypeConverter.convertObjectToByte(input, nullable);
			case Types.BIGINT:
				return BasicTypeConverter.convertObjectToLong(input, nullable);
			case Types.REAL:
			case Types.FLOAT:
				return BasicTypeConverter.convertObjectToFloat(input, nullable);
			case Types.DOUBLE:
				return BasicTypeConverter.convertObjectToDouble(input, nullable);
			case Types.BINARY:
				return BasicTypeConverter.convertObjectToBinaryStream(input, nullable);
			case Types.DATE:
				return BasicTypeConverter.convertObjectToDate(input, nullable);
			case Types.TIME:
				return BasicTypeConverter.convertObjectToTime(input, nullable);
			case Types.TIMESTAMP:
				return BasicTypeConverter.convertObjectToTimestamp(input, nullable);
			default:
				throw new IllegalArgumentException("Unsupported conversion to SQL type " + dataType + "; will return null for input " + input);
			}

		} catch (NumberFormatException e) {
			throw new InconvertibleValueException("Could not convert '" + input + "' to desired SQL data type " + dataType, input, e);
		}
	}

	/**
	 * ARRAY counts as text here, so randomValueForType produces a quoted UUID string for ARRAY
	 * columns.
	 */
	public static boolean isText(int dataType) {
		return dataType == Types.CHAR || dataType == Types.VARCHAR || dataType == Types.LONGVARCHAR || dataType == Types.CLOB || dataType == Types.ARRAY || dataType == Types.NVARCHAR
			|| dataType == Types.NCHAR;
	}

	/**
	 * BIT and BOOLEAN are counted as numeric alongside the integer, decimal and floating-point
	 * codes.
	 */
	public static boolean isNumber(int dataType) {
		return dataType == Types.DECIMAL || dataType == Types.DOUBLE || dataType == Types.INTEGER || dataType == Types.REAL || dataType == Types.FLOAT || dataType == Types.BIGINT
			|| dataType == Types.BIT || dataType == Types.TINYINT || dataType == Types.SMALLINT || dataType == Types.NUMERIC || dataType == Types.BOOLEAN;
	}

	/**
	 * Reads each column with the getter that matches its Types code and falls back to getObject
	 * for other codes, NUMERIC and REAL included. Primitive getters are boxed, so SQL NULL in
	 * INTEGER, BIT, DOUBLE and similar columns comes back as 0 or false; rs.wasNull() tells these
	 * apart.
	 */
	public static Object getObject(ResultSet rs, int columnIndex, int dataType) throws SQLException {
		Object object;
		switch (dataType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
			object = rs.getString(columnIndex);
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			object = rs.getBinaryStream(columnIndex);
			break;
		case Types.CLOB:
		case Types.NCLOB:
			object = rs.getClob(columnIndex);
			break;
		case Types.BLOB:
			Blob blob = rs.getBlob(columnIndex);
			try {
				// length() is called only as a probe: if the driver's Blob throws SQLException
				// here, the result is null rather than that Blob.
				blob.length();
			} catch (SQLException e) {	// unsupported operation
				blob = null;
			}
			object = blob;
			break;
		case Types.DECIMAL:
			object = rs.getBigDecimal(columnIndex);
			break;
		case Types.BIT:
		case Types.BOOLEAN:
			object = rs.getBoolean(columnIndex);
			break;
		case Types.INTEGER:
			object = rs.getInt(columnIndex);
			break;
		case Types.TINYINT:
			object = rs.getByte(columnIndex);
			break;
		case Types.SMALLINT:
			object = rs.getShort(columnIndex);
			break;
		case Types.BIGINT:
			object = rs.getLong(columnIndex);
			break;
		case Types.FLOAT:
			object = rs.getFloat(columnIndex);
			break;
		case Types.DOUBLE:
			object = rs.getDouble(columnIndex);
			break;
		case Types.DATE:
			object = rs.getDate(columnIndex);
			break;
		case Types.TIME:
			object = rs.getTime(columnIndex);
			break;
		case Types.TIMESTAMP:
			object = rs.getTimestamp(columnIndex);
			break;
		case Types.ARRAY:
			object = rs.getArray(columnIndex);
			break;
		default:
			object = rs.getObject(columnIndex);
		}
		return object;
	}

	public static void insertEmptyRecord(Statement stmt, @Nullable String catalog, String tableName) throws SQLException {
		insertEmptyRecord(stmt, catalog, tableName, null);
	}

	/**
	 * Inserts one row, supplying values only for columns that are non-nullable and have no
	 * default, no "autoEnter" remark and no unique index; when a set is given, those column names
	 * are added to it. The statement runs with RETURN_GENERATED_KEYS so the caller can read the
	 * new key from stmt. Error code 201 retries the bare INSERT, 303 is rethrown with a
	 * user-facing message, and any other error is rethrown unchanged.
	 */
	public static void insertEmptyRecord(Statement stmt, @Nullable String catalog, String tableName, @Nullable Set<String> requiredNonAutoEntryFields) throws SQLException {
		DatabaseMetaData metaData = stmt.getConnection().getMetaData();
		String quoteString = metaData.getIdentifierQuoteString();

		List<String> requiredColumns = new LinkedList<>();
		Set<String> uniqueColumnNames = new HashSet<>();
		// In getIndexInfo, column 4 is NON_UNIQUE and column 9 is COLUMN_NAME, so this collects
		// the columns of unique indexes.
		ResultSet columns = metaData.getIndexInfo(null, null, tableName, true, true);
		while (columns.next()) {
			if (columns.getInt(4) == 0) {
				uniqueColumnNames.add(columns.getString(9));
			}
		}
		columns.close();
		Map<String, Integer> columnNameToDataType = new HashMap<>();

		// In getColumns, column 4 is COLUMN_NAME, 5 is DATA_TYPE, 11 is NULLABLE (0 means
		// columnNoNulls), 12 is REMARKS and 13 is COLUMN_DEF.
		columns = metaData.getColumns(catalog, null, tableName, null);
		while (columns.next()) {
			String columName = columns.getString(4);
			if (columName.contains("::")) {	// FileMaker related-tables JDBC...
				continue;
			}
			columnNameToDataType.put(columName, columns.getInt(5));
			boolean requiredValue = columns.getInt(11) == 0;		// a required field without auto-entry needs a value, otherwise a blank record can't be created
			String fieldComment = columns.getString(12);
			boolean autoEnter = (fieldComment != null && fieldComment.contains("autoEnter")) || !StringUtils.isEmpty(columns.getString(13));	// if the field is auto-entered or has a default, we needn't worry about it; same if it's a unique key
			// Unique-index columns are treated like auto-entered ones, so they stay out of the
			// column list even when they are non-nullable.
			if (uniqueColumnNames.contains(columName)) {
				autoEnter = true;
			}
			if (requiredValue && !autoEnter) {
				requiredColumns.add(columName);
			}
		}
		if (requiredNonAutoEntryFields != null) {
			requiredNonAutoEntryFields.addAll(requiredColumns);
		}

		// TODO store the result set meta data for a cache to remember whether any other parameters are required
		StringBuilder sql = new StringBuilder(256);
		sql.append("INSERT INTO " + quoteString + tableName + quoteString);
		// Snapshot of the statement before any column list is appended; it is reused as the retry
		// for error code 201.
		String plainSql = sql.toString();

		// This driver is recognised only by its connection class name containing J3Connection, and
		// only for it is an empty required list padded with one column.
		boolean isNativeFileMakerJdbc = stmt.getConnection().getClass().getName().contains("J3Connection");
		if (requiredColumns.size() == 0 && isNativeFileMakerJdbc) {		// JDBC may not report any required columns, so provide a value for at least one insertable column
			columns = metaData.getColumnPrivileges(null, null, tableName, null);
			while (columns.next()) {
				// In getColumnPrivileges, column 4 is COLUMN_NAME and column 7 is PRIVILEGE; the
				// first column that grants INSERT is taken.
				if ("INSERT".equals(columns.getString(7))) {
					requiredColumns.add(columns.getString(4));		// we need to provide at least some column, so get the first we can
					break;
				}
			}
			columns.close();
		}
		// Columns and values are written in the same list order, so value k belongs to column k,
		// e.g. INSERT INTO "t"("qty") VALUES(1294817777) for a lone required INTEGER column. With
		// an empty list, only INSERT INTO "t" is sent.
		if (requiredColumns.size() > 0) {
			sql.append('(');
			String delim = "";
			for (String column : requiredColumns) {
				String quotedIdentifier = quoteString + column + quoteString;
				sql.append(delim + quotedIdentifier);
				delim = ",";
			}
			sql.append(") VALUES(");
			delim = "";
			for (String column : requiredColumns) {
				// String placeholders are wrapped in single quotes; numbers are appended bare, and
				// the BLOB null is appended as the text null.
				Object value = randomValueForType(columnNameToDataType.get(column));
				if (value instanceof String) {
					sql.append(delim + "'" + value + "'");
				} else {
					sql.append(delim + value);
				}
				delim = ",";
			}
			sql.append(")");
		}
		try {
			stmt.executeUpdate(sql.toString(), Statement.RETURN_GENERATED_KEYS);
		} catch (SQLException e) {
			if (e.getErrorCode() == 201) {	// FileMaker related-table records: retry without any column values
				stmt.executeUpdate(plainSql, Statement.RETURN_GENERATED_KEYS);
			} else if (e.getErrorCode() == 303) {	// "FileMaker Pro Advanced has this file open for changing field definitions"--if a user has the database field definitions open, then we can't make any changes
				throw new SQLException("You or somebody else on the network has the database field definitions window open. This must be closed before proceeding.", e.getSQLState(), e.getErrorCode());
			} else if (e.getErrorCode() == 504) {	// "This function is not supported."
				throw e;		// TODO at least be able to handle FileMaker
			} else {
				throw e;
			}
		}

	}

	/**
	 * Picks a placeholder literal by type: fixed date and time strings for DATE, TIMESTAMP and
	 * TIME, null for BLOB, a string with a random UUID for isText types, and a fixed integer for
	 * everything else. The database itself must parse the date and time strings.
	 */
	public static Object randomValueForType(int dataType) {
		Object result;
		if (dataType == Types.DATE) {
			result = "1/1/2000";
		} else if (dataType == Types.TIMESTAMP) {
			result = "1/1/2000 11:08am";
		} else if (dataType == Types.TIME) {
			result = "11:07am";
		} else if (dataType == Types.BLOB) {
			result = null;		// this is unsupported for now
		} else if (isText(dataType)) {
			result = "com.nortetix.jdbc.JDBCUtils test " + UUID.randomUUID().toString();
		} else {
			result = 1294817777;		// assume numeric
		}
		return result;
	}

	/**
	 * There is really no straightforward way to identify a primary key. Sometimes multiple unique indexes may exist, and what makes a good PK? No foreign key references either...
	 * Returns the single unique, non-nullable indexed column, or null if there isn't exactly one.
	 */
	public static String guessPrimaryKey(DatabaseMetaData metaData, String databaseName, String schema, String jdbcTableName) throws SQLException {
		ResultSet indexes = metaData.getIndexInfo(databaseName, null, jdbcTableName, true, true);
		String pkColumn = null;
		int indexCount = 0;
		// Skips index rows with non-zero NON_UNIQUE. A column counts only if getColumns reports it
		// as columnNoNulls, and each column of a multi-column index counts separately. Example:
		// unique id NOT NULL plus a nullable unique email gives id; two NOT NULL unique columns
		// give null.
		while (indexes.next()) {
			if (indexes.getInt(4) != 0) {
				continue;
			}

			String uniqueColumn = indexes.getString(9);
			ResultSet columnInfo = metaData.getColumns(databaseName, null, jdbcTableName, uniqueColumn);
			columnInfo.next();
			if (columnInfo.getInt(11) == DatabaseMetaData.columnNoNulls) {
				indexCount++;
				pkColumn = uniqueColumn;
			}
			columnInfo.close();

			// Once a second match is found, the result is already known to be null.
			if (indexCount > 1) {
				break;		// no sense in remaining, as there cannot be only 1 unique index not null
			}
		}

		if (indexCount != 1) {
			pkColumn = null;
		}

		return pkColumn;
	}

	/**
	 * Takes the first column's value and name as the key, closes currentRow, and reuses its
	 * Statement to select every column of the matching row. Both are written into the WHERE clause
	 * through string concatenation. Returns the new ResultSet positioned on that row, or throws
	 * SQLException when no row matches.
	 */
	public static ResultSet fetchFullRowAfterUpdate(ResultSet currentRow, String tableName, String idQuote) throws SQLException {	// TODO unit test
		Object recid = currentRow.getObject(1);
		Object recIdName = currentRow.getMetaData().getColumnName(1);
		Statement statement = currentRow.getStatement();
		// recid and the column name are read before closing because currentRow can no longer be
		// queried afterwards.
		currentRow.close();
		ResultSet result = statement.executeQuery("SELECT * FROM " + idQuote + tableName + idQuote + " WHERE " + recIdName + "=" + recid);
		if (!result.next()) {
			throw new SQLException("Inserted dummy row with " + recIdName + "=" + recid + ", but could not query it after creating it.");
		}
		return result;
	}

}
