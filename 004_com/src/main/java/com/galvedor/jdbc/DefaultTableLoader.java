package com.galvedor.jdbc;

import com.galvedor.ILog;
import com.galvedor.Value;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Base class to create database table rows from CSV record streams, using the Apache project code
 * base {@code commons-csv}. The lines are parsed and validated based on corresponding target
 * column definitions.
 *
 */
public class DefaultTableLoader implements AutoCloseable {

	/**
	 * SQL null value detection pattern.
	 */
	public static final Pattern nullPattern = Pattern.compile(" *(null) *", Pattern.CASE_INSENSITIVE);

	/**
	 * SQL time format HH:MM:SS with hours on 1 or 2 digits, separators can be : or . characters.
	 */
	public static final Pattern timePattern = Pattern
			.compile("([01]?\\d|2[0-3])[:.]([0-5]\\d)[:.]([0-5]\\d)");

	/**
	 * SQL date format YYYY-MM-DD with month and day on 2 digits, separators can be - or / characters.
	 */
	public static final Pattern datePattern = Pattern.compile("[12]\\d{3}[-/](0[1-9]|1[0-2])[-/](0[1-9]|[12]\\d|3[01])");

	/**
	 * SQL timestamp format YYYY-MM-DD HH:MM:SS with month, day and hours on 1 or 2 digits, date
	 * separators can be - or /, time separators can be : or ., optional time fraction with up to 9
	 * digits.
	 */
	public static final Pattern timestampPattern = Pattern.compile(
			"[12]\\d{3}[-/](0?[1-9]|1[0-2])[-/](0?[1-9]|[12]\\d|3[01])\\s+([01]?\\d|2[0-3])[:.]([0-5]\\d)[:.]([0-5]\\d)(\\.[0-9]{1,9})?");

	/**
	 * SQL separators of date-time components (space, slash, minus, colon, dot).
	 */
	public static final Pattern dateTimeSeparatorPattern = Pattern.compile("[-/:. ]+");

	/**
	 * Default number of rows inserted per batch.
	 */
	public static final int DEFAULT_BATCH_COUNT = 1000;

	/**
	 * Input Commons CSV format data source parser.
	 */
	protected final CSVParser parser;

	/**
	 * Prepared statement to insert records into the table.
	 */
	protected final PreparedStatement insertStatement;

	/**
	 * Database connection.
	 */
	protected final Connection conn;

	/**
	 * Columns present in the CSV file.
	 */
	protected final String[] columns;

	/**
	 * SQL column data types as defined by the database, as seen in the {@link Types} values.
	 */
	private int[] columnTypes;

	/**
	 * Prepares the target SQL table with prepared statement and data check.
	 *
	 * @param good
	 *          stream of records to persist in the database
	 * @param charset
	 *          data charset
	 * @param dbConn
	 *          target SQL database
	 * @param dbTable
	 *          target SQL table name
	 * @param clearTarget
	 *          true to remove all rows before insert, false otherwise
	 * @param targetColumns
	 *          target table column names, for the insert SQL statement and data type validation
	 *
	 * @throws IOException
	 *           when an error occurs while reading or parsing the input stream
	 * @throws SQLException
	 *           when a database error is encountered
	 */
	public DefaultTableLoader(final InputStream good, final Charset charset, final Connection dbConn,
			final String dbTable, final boolean clearTarget, final String... targetColumns)
					throws SQLException, IOException {
		this(new InputStreamReader(good, charset), dbConn, dbTable, clearTarget, targetColumns);
	}

	/**
	 * Prepares the target SQL table with prepared statement and data check.
	 *
	 * @param good
	 *          stream of records to persist in the database
	 * @param dbConn
	 *          target SQL database
	 * @param dbTable
	 *          target SQL table name
	 * @param clearTarget
	 *          true to remove all rows before insert, false otherwise
	 * @param targetColumns
	 *          target table column names, for the insert SQL statement and data type validation
	 *
	 * @throws IOException
	 *           when an error occurs while reading or parsing the input stream
	 * @throws SQLException
	 *           when a database error is encountered
	 */
	public DefaultTableLoader(final Reader good, final Connection dbConn, final String dbTable,
			final boolean clearTarget, final String... targetColumns) throws SQLException, IOException {
		// Auto-commit is forced on here, so the optional delete below is committed on its own. A
		// later failure in this constructor leaves the table already emptied.
		dbConn.setAutoCommit(true);
		final int columnCount = targetColumns.length;
		if (columnCount == 0)
			throw new IllegalArgumentException("No columns are specified");
		// Types are stored in targetColumns order, which is also the order of the insert
		// parameters and of the CSV fields.
		this.columnTypes = new int[columnCount];

		if (clearTarget) {
			// Delete all rows in the target table
			final String sqlDelete = "DELETE FROM " + dbTable;
			ILog.INFO(getClass(), "Clearing table " + dbTable + ", executing " + sqlDelete);
			try (Statement st = dbConn.createStatement()) {
				st.execute(sqlDelete);
				if (!dbConn.getAutoCommit())
					dbConn.commit();
			} catch (final SQLException e) {
				ILog.SEVERE(getClass(),
						"Failed clearing table " + dbTable + ", SQL statement = [" + sqlDelete + "]: " + e.getMessage());
				throw e;
			}
		}

		// Get the target table definition to check the input records
		final String sqlSelect = "SELECT " + String.join(",", targetColumns) + " FROM " + dbTable;
		// The query is used only for its metadata. Column types come back in select-list order.
		try (Statement st = dbConn.createStatement(); ResultSet rs = st.executeQuery(sqlSelect)) {
			final ResultSetMetaData md = rs.getMetaData();
			// The SQL parameter index is 1-based
			for (int tc = 0; tc < columnCount; ++tc)
				columnTypes[tc] = md.getColumnType(tc + 1);
		} catch (final SQLException e) {
			ILog.SEVERE(getClass(), "Failed retrieving table " + dbTable + " meta data, SQL statement = [" + sqlSelect
					+ "]: " + e.getMessage());
			throw e;
		}

		// Prepare the table insertion statement
		String sqlInsert = "INSERT INTO " + dbTable + " (" + String.join(", ", targetColumns) + ") VALUES (";
		// For columns a, b and c this builds "INSERT INTO t (a, b, c) VALUES (?,?,?)".
		for (int tc = 0; tc < columnCount; ++tc)
			sqlInsert += (tc == 0) ? "?" : ",?";
		sqlInsert += ")";
		ILog.INFO(getClass(), "Insert rows in table " + dbTable + " with " + sqlInsert);
		insertStatement = dbConn.prepareStatement(sqlInsert);

		// close() never closes the connection; the caller keeps ownership of it.
		conn = Objects.requireNonNull(dbConn);
		columns = targetColumns;
		// Called from the constructor, so an override runs before subclass field initializers.
		// From here on the parser owns the reader.
		parser = createParser(new BufferedReader(good));

	}

	/**
	 * Creates the CSV parser for the Apache library, which can be overridden for specific parsing
	 * needs.
	 *
	 * @param reader
	 *          Commons CSV format data source
	 *
	 * @return parser for the Apache library
	 *
	 * @throws IOException
	 *           when an error occurs while reading or parsing the input stream
	 */
	public CSVParser createParser(final BufferedReader reader) throws IOException {
		// Create the CSV parser for the data records
		return CSVParser.builder().setFormat(CSVFormat.ORACLE).setReader(reader).get();
	}

	/**
	 * Closes the table writer and {@link #processReader processed} stream of records.
	 *
	 * @throws IOException
	 *           when an error occurs while reading or parsing the input stream
	 * @throws SQLException
	 *           when a database error is encountered
	 */
	@Override
	public void close() throws IOException, SQLException {
		// Both resources are closed even if the first one fails. When both fail, the parser's
		// IOException is attached as suppressed to the thrown SQLException.
		IOException ioecp = null;

		// Always close the CSV parser
		try {
			parser.close();
		} catch (final IOException e) {
			ioecp = e;
		}

		// Always close the database statement
		try {
			insertStatement.close();
		} catch (final SQLException e) {
			if (ioecp != null)
				e.addSuppressed(ioecp);
			throw e;
		}

		if (ioecp != null)
			throw ioecp;
	}

	/**
	 * Reads the CSV data and writes the table row insertion statements in batches of
	 * {@link #DEFAULT_BATCH_COUNT 1000} records.
	 *
	 * @throws IOException
	 *           when an error occurs while reading or parsing the input stream
	 * @throws SQLException
	 *           when a database error is encountered
	 */
	public void processReader() throws IOException, SQLException {
		processReader(DEFAULT_BATCH_COUNT);
	}

	/**
	 * Reads the CSV data and writes the table row insertion statements in batches of
	 * {@code batchCount} records. The original autocommit mode of the database connection is
	 * restored on return.
	 *
	 * @param batchCount
	 *          number of records per batch
	 *
	 * @throws IOException
	 *           when an error occurs while reading or parsing the input stream
	 * @throws SQLException
	 *           when a database error is encountered
	 */
	public void processReader(final int batchCount) throws IOException, SQLException {
		// In case the original autocommit has been active
		boolean autoCommitSave = conn.getAutoCommit();
		// Auto-commit is turned off so that all batches form one transaction, committed in the
		// finally block.
		conn.setAutoCommit(false);

		// Count records by portions defined by the batch count
		int transactionCount = 0;
		boolean commitNeeded = false;
		// The finally block flushes and commits even when reading fails, so rows queued before a
		// bad record are kept.
		try {
			// Parse the Apache project parser CSV records
			for (final CSVRecord record : parser) {
				// A record rejected here throws before addBatch, so it is never queued.
				processLine(record);

				// Else this record is accepted for processing
				try {
					insertStatement.addBatch();
					commitNeeded = true;

					// Limit the number of records per batch
					++transactionCount;
					// Only an exact match triggers a flush, so a batch count of 0 or below sends
					// everything in the final flush. With 1000 and 2500 records, batches of 1000,
					// 1000 and 500 are executed.
					if (transactionCount == batchCount) {
						// Record a portion of the processed data up to the batch count
						transactionCount = 0;
						insertStatement.executeBatch();
					}
				} catch (final SQLException e) {
					ILog.SEVERE(getClass(), "Failed adding record as new row", record, e);
					throw e;
				}
			}
		} finally {
			// Record the data processed since the last batch count, also after a failure
			if (transactionCount > 0)
				insertStatement.executeBatch();

			// Commit only if there has been some work with this parser
			if (commitNeeded)
				conn.commit();

			// Restore the original autocommit prior to this method invocation
			conn.setAutoCommit(autoCommitSave);
		}
	}

	/**
	 * Processes a single record, both for a new line and for a continuation from a multi-line, as part
	 * of method {@link #processReader(int)}, and writes any new row according to the column types of
	 * the target table.
	 *
	 * @param record
	 *          data record to process
	 *
	 * @throws IOException
	 *           when an error occurs while reading or parsing the input stream
	 * @throws SQLException
	 *           when a database error is encountered
	 */
	protected void processLine(final CSVRecord record) throws IOException, SQLException {
		// columnIdx is incremented before each setter, so it holds the 1-based parameter index:
		// the first field reads columnTypes[0] and sets parameter 1.
		int columnIdx = 0;

		// Process this record line containing possibly other record components
		for (final String data : record) {
			// Interpret the CSV record into each of the corresponding table column
			// and it value
			if (columnIdx == columns.length)
				throw new IOException("End of record not found after last column, record = " + record);

			// More fields than columns was rejected just above. Fewer fields are rejected after
			// the loop.
			final int sqlDataType = columnTypes[columnIdx++];

			// Fields like "null" or " NULL ", in any case, become SQL NULL, so text columns cannot
			// receive that literal word.
			try {
				// Non-null value
				if (data != null && !nullPattern.matcher(data).matches()) {
					String invalidMessage = null;
					switch (sqlDataType) {
						// Set SQL TEXT value
						case Types.CHAR:
						case Types.VARCHAR:
						case Types.LONGVARCHAR:
							insertStatement.setString(columnIdx, data);
							break;

						// SQL integer value
						case Types.INTEGER:
							try {
								int intValue = Integer.parseInt(data);
								insertStatement.setInt(columnIdx, intValue);
							} catch (final NumberFormatException e) {
								invalidMessage = ("SQL data type INTEGER, got " + data);
							}
							break;

						// SQL big integer value
						case Types.BIGINT:
							try {
								long longValue = Long.parseLong(data);
								insertStatement.setLong(columnIdx, longValue);
							} catch (final NumberFormatException e) {
								invalidMessage = ("SQL data type BIGINT, expected Long value");
							}
							break;

						// SQL smallint value: signed between -32768 - +32767
						case Types.SMALLINT:
							try {
								short shortValue = Short.parseShort(data);
								insertStatement.setShort(columnIdx, shortValue);
							} catch (final NumberFormatException e) {
								invalidMessage = ("SQL data type SMALLINT, expected Short value");
							}
							break;

						// SQL tinyint value: unsigned between 0-255
						case Types.TINYINT:
							try {
								short shortValue = Short.parseShort(data);
								// Short parsing accepts negative values, so this check is what
								// enforces 0 to 255.
								if (shortValue >= 0 && shortValue <= 255) {
									// These tiny integers are set as shorts
									insertStatement.setShort(columnIdx, shortValue);
								} else
									invalidMessage = ("SQL data type TINYINT, expected value 0 to 255");
							} catch (final NumberFormatException e) {
								invalidMessage = ("SQL data type TINYINT, expected Short value 0 to 255");
							}
							break;

						// SQL boolean value: SQL type BIT and standard SQL type BOOLEAN
						case Types.BIT:
						case Types.BOOLEAN:
							boolean boolValue = false;

							// The assignment inside the condition sets the value for "true", and
							// "false" keeps it false. Anything else must parse as 0 or 1.
							if (!(boolValue = data.equalsIgnoreCase("true"))
									&& !data.equalsIgnoreCase("false")) {
								// No, then look for a SQL-like value of 0 for false or 1 for true
								try {
									int intValue = Integer.parseInt(data);
									if (intValue >= 0 && intValue <= 1)
										boolValue = (intValue == 1);
									else
										invalidMessage = "SQL data type " + Value.getSQLTypeName(sqlDataType)
											+ " expected 1 or 0";
								} catch (final NumberFormatException e) {
									invalidMessage = "SQL data type " + Value.getSQLTypeName(sqlDataType) + " expected 1 or 0";
								}
							}

							if (invalidMessage == null)
								insertStatement.setBoolean(columnIdx, boolValue);
							break;

						// National character SQL value
						case Types.NCHAR:
						case Types.NVARCHAR:
						case Types.LONGNVARCHAR:
							insertStatement.setNString(columnIdx, data);
							break;

						// Any SQL real or float value
						case Types.FLOAT:
						case Types.DOUBLE:
							try {
								double doubleValue = Double.parseDouble(data);
								insertStatement.setDouble(columnIdx, doubleValue);
							} catch (final NumberFormatException e) {
								invalidMessage = "SQL data type " + Value.getSQLTypeName(sqlDataType)
									+ ", expected Double value";
							}
							break;

						// SQL float value
						case Types.REAL:
							try {
								float floatValue = Float.parseFloat(data);
								insertStatement.setFloat(columnIdx, floatValue);
							} catch (final NumberFormatException e) {
								invalidMessage = ("SQL data type REAL, expected Float value");
							}
							break;

						// SQL decimal value
						case Types.DECIMAL:
						case Types.NUMERIC:
							try {
								BigDecimal decimalValue = new BigDecimal(data);
								insertStatement.setBigDecimal(columnIdx, decimalValue);
							} catch (final NumberFormatException e) {
								invalidMessage = "SQL data type " + Value.getSQLTypeName(sqlDataType)
									+ ", expected BigDecimal value";
							}
							break;

						// SQL date value
						case Types.DATE:
							// find() accepts the pattern anywhere in the field. Slashes become
							// dashes because Date.valueOf only accepts yyyy-[m]m-[d]d.
							if (datePattern.matcher(data).find()) {
								try {
									insertStatement.setDate(columnIdx, Date.valueOf(data.replace('/', '-')));
								} catch (final IllegalArgumentException e) {
									invalidMessage = ("SQL data type DATE is illegal");
								}
							} else
								invalidMessage = ("SQL data type DATE, expected DATE format value");
							break;

						// SQL time value
						case Types.TIME:
							if (timePattern.matcher(data).find()) {
								try {
									// Dots become colons because Time.valueOf only accepts
									// hh:mm:ss.
									insertStatement.setTime(columnIdx, Time.valueOf(data.replace('.', ':')));
								} catch (final IllegalArgumentException e) {
									invalidMessage = ("SQL data type TIME is illegal");
								}
							} else
								invalidMessage = ("SQL data type TIME, expected TIME format value");
							break;

						// SQL timestamp value
						case Types.TIMESTAMP:
							// Rebuild the timestamp with standard separators from its parts
							if (timestampPattern.matcher(data).find()) {
								// Splitting on runs of separators gives year, month, day, hour,
								// minute, second and an optional fraction. For example, "Y/M/D
								// h.m.s.f" is rebuilt as "Y-M-D h:m:s.f".
								String[] dateTimeParts = dateTimeSeparatorPattern.split(data);
								int partCount = dateTimeParts.length;
								if (partCount < 6 || partCount > 7)
									invalidMessage = "SQL data type TIMESTAMP, expected 6 or 7 'parts', got " + partCount;
								else {
									String timeStamp = dateTimeParts[0] + '-' + dateTimeParts[1] + '-' + dateTimeParts[2]
											+ ' ' + dateTimeParts[3] + ':' + dateTimeParts[4] + ':' + dateTimeParts[5];
									if (partCount == 7)
										timeStamp += '.' + dateTimeParts[6];

									try {
										insertStatement.setTimestamp(columnIdx, Timestamp.valueOf(timeStamp));
									} catch (final IllegalArgumentException e) {
										invalidMessage = ("SQL data type TIMESTAMP is illegal");
									}
								}
							} else
								invalidMessage = ("SQL data type TIMESTAMP, expected TIMESTAMP format value");
							break;

						// No SQL NULL value
						case Types.NULL:
							invalidMessage = ("NULL SQL type is not supported: NULL value was expected");
							break;

						// Datetime types with time zone
						case Types.TIME_WITH_TIMEZONE:
							invalidMessage = ("TIME_WITH_TIMEZONE SQL type is not yet supported");
							break;
						case Types.TIMESTAMP_WITH_TIMEZONE:
							invalidMessage = ("TIMESTAMP_WITH_TIMEZONE SQL type is not yet supported");
							break;

						// Anything else is unsupported
						default: {
							invalidMessage = ("unsupported SQL data type " + Value.getSQLTypeName(sqlDataType));
							break;
						}
					}

					// Every type mismatch ends as an IOException naming the column. Here columnIdx
					// - 1 is its array index.
					if (invalidMessage != null)
						throw new IOException("Parsing error for column '" + this.columns[columnIdx - 1] + "': "
								+ invalidMessage + ", value = " + data + ", CSV record = " + record);
				}

				// Null value
				else
					insertStatement.setNull(columnIdx, sqlDataType);
			} catch (final IOException e) {
				// Just forward the exception
				throw e;
			} catch (final SQLException e) {
				// Just forward the exception
				throw e;
			} catch (final Throwable t) {
				// Report unexpected errors
				throw new IOException("Internal error parsing record: '" + record + "'", t);
			}
		}

		// When there are no more data values in the record line,
		// verify that all of the columns have indeed been entered
		if (columnIdx != this.columns.length)
			throw new IOException(
					"End of record not found instead of column '" + this.columns[columnIdx] + "' value, record = " + record);
	}
}
