/*
 * A ResultSet that holds no rows: the cursor never advances, getters return null, false, zero or
 * an empty byte array, and updates, row edits and close change nothing. Its one link to the rest
 * of the package is the NoStatement it was built with. Column getters and updaters first pass
 * their index or label to that statement's checkIndex or checkColumn, so the statement decides
 * which columns are accepted, and only after that check passes is the default returned. When the
 * statement is null those checks are skipped. Fetch direction and fetch size are the only state it
 * keeps, stored and read back unchanged.
 */
package com.belbelio.libs.nodb;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * sql result set implementation that does nothing
 *
 */
public class NoResultSet implements ResultSet {

	/**
	 * Statement that produced this set; source of the column checks and of getStatement. May be
	 * null, and then column arguments go unchecked.
	 */
	private NoStatement _statement;
	/**
	 * Last value given to setFetchDirection, 0 until then; stored as given and read only by
	 * getFetchDirection.
	 */
	private int _fetchDirection;
	/**
	 * Last value given to setFetchSize, 0 until then; stored as given, negative values included,
	 * and read only by getFetchSize.
	 */
	private int _fetchSize;

	/**
	 * The reference is kept as passed; NoPreparedStatement.executeQuery builds one with itself as
	 * the statement.
	 */
	NoResultSet(NoStatement statement) {
		_statement = statement;
	}

	//
	// ResultSet implementation
	//

	public Object getObject(int columnIndex) throws SQLException {
		// Checking before returning means a column the statement rejects surfaces as that
		// statement's SQLException rather than a silent null; the same check-then-default pattern
		// repeats in the column getters below.
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return null;
	}

	/**
	 * Label lookups use checkColumn instead of checkIndex, so the statement decides which names
	 * are known; the value the check returns is ignored here and used only by findColumn.
	 */
	public Object getObject(String columnLabel) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	/**
	 * The type map is ignored; after the same index check as the plain overload the result is null
	 * whatever mapping is passed.
	 */
	public Object getObject(int columnIndex, Map typeMap)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return null;
	}

	public Object getObject(String columnLabel, Map typeMap)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		// Returns false even for a valid column, and since wasNull also says false, a caller
		// cannot tell this default from a stored false.
		return false;
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return false;
	}

	public byte getByte(int columnIndex) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return 0;
	}

	public byte getByte(String columnLabel) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return 0;
	}

	public short getShort(int columnIndex) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return 0;
	}

	public short getShort(String columnLabel) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return 0;
	}

	public int getInt(int columnIndex) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		// Numeric getters give 0 after the check, the value JDBC getters return for SQL NULL,
		// though wasNull here never reports a null.
		return 0;
	}

	public int getInt(String columnLabel) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return 0;
	}

	public long getLong(int columnIndex) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return 0;
	}

	public long getLong(String columnLabel) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return 0;
	}

	public float getFloat(int columnIndex) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return 0;
	}

	public float getFloat(String columnLabel) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return 0;
	}

	public double getDouble(int columnIndex) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return 0;
	}

	public double getDouble(String columnLabel) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return 0;
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		// Unlike the object getters this returns a new zero-length array rather than null, so
		// callers that read its length or loop over its bytes need no null check; each call
		// allocates a fresh array.
		return new byte[0];
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return new byte[0];
	}

	/**
	 * Always false, so a usual while (rs.next()) loop runs zero times; the getters still work
	 * afterwards because none of them look at a cursor position.
	 */
	public boolean next() {
		return false;
	}

	public URL getURL(int columnIndex) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return null;
	}

	public URL getURL(String columnLabel) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	/**
	 * Returns 0 without asking the statement, whatever type was requested when the statement was
	 * created.
	 */
	public int getType() {
		return 0;
	}

	public boolean previous() {
		return false;
	}

	/**
	 * Keeps the statement link, so getters still run their column checks after close instead of
	 * failing because the set is closed.
	 */
	public void close() {
	}

	public String getString(int columnIndex) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return null;
	}

	public String getString(String columnLabel) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	public Ref getRef(int i) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(i);
		}
		return null;
	}

	public Ref getRef(String colName) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(colName);
		}
		return null;
	}

	public Time getTime(int columnIndex) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return null;
	}

	public Time getTime(String columnLabel) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return null;
	}

	public Time getTime(String columnLabel, Calendar cal)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	public Date getDate(int columnIndex) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return null;
	}

	public Date getDate(String columnLabel) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return null;
	}

	public Date getDate(String columnLabel, Calendar cal)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	/**
	 * False even right after a getter has returned null or 0.
	 */
	public boolean wasNull() {
		return false;
	}

	/**
	 * The scale argument is ignored; only the column is checked.
	 */
	public BigDecimal getBigDecimal(int columnIndex, int scale)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return null;
	}

	public BigDecimal getBigDecimal(String columnLabel, int scale)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	public BigDecimal getBigDecimal(int columnIndex)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return null;
	}

	public BigDecimal getBigDecimal(String columnLabel)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	public Timestamp getTimestamp(int columnIndex)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return null;
	}

	public Timestamp getTimestamp(String columnLabel)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return null;
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	public InputStream getAsciiStream(int columnIndex)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return null;
	}

	public InputStream getAsciiStream(String columnLabel)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	public InputStream getUnicodeStream(int columnIndex)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return null;
	}

	public InputStream getUnicodeStream(String columnLabel)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	public InputStream getBinaryStream(int columnIndex)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return null;
	}

	public InputStream getBinaryStream(String columnLabel)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	/**
	 * No warnings are ever collected, so this is null and clearWarnings has nothing to clear.
	 */
	public SQLWarning getWarnings() {
		return null;
	}

	public void clearWarnings() {
	}

	public String getCursorName() {
		return null;
	}

	/**
	 * Null, so code that reads column count or names through metadata must handle a missing
	 * result; column names are validated only through checkColumn.
	 */
	public ResultSetMetaData getMetaData() {
		return null;
	}

	public int findColumn(String columnLabel)
			throws SQLException {
		// Unlike the getters, the result comes straight from checkColumn, so the statement decides
		// which index a label maps to; with no statement any label yields 0, a number JDBC column
		// numbering, which starts at 1, does not use.
		return _statement != null ? _statement.checkColumn(columnLabel) : 0;
	}

	public Reader getCharacterStream(int columnIndex)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
		return null;
	}

	public Reader getCharacterStream(String columnLabel)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	/**
	 * All position queries answer false, so the set reports no position at all, not even after
	 * last once next has returned false.
	 */
	public boolean isBeforeFirst() {
		return false;
	}

	public boolean isAfterLast() {
		return false;
	}

	public boolean isFirst() {
		return false;
	}

	public boolean isLast() {
		return false;
	}

	public void beforeFirst() {
	}

	public void afterLast() {
	}

	public boolean first() {
		return false;
	}

	public boolean last() {
		return false;
	}

	/**
	 * 0 is the JDBC answer for having no current row.
	 */
	public int getRow() {
		return 0;
	}

	/**
	 * Any absolute or relative move fails and changes nothing, as there is no position state to
	 * move.
	 */
	public boolean absolute(int row) {
		return false;
	}

	public boolean relative(int rows) {
		return false;
	}

	/**
	 * Stored without validation; the value has no effect on next or any other method.
	 */
	public void setFetchDirection(int direction) {
		_fetchDirection = direction;
	}

	public int getFetchDirection() {
		return _fetchDirection;
	}

	public void setFetchSize(int rows) {
		_fetchSize = rows;
	}

	public int getFetchSize() {
		return _fetchSize;
	}

	/**
	 * Returns 0 regardless of the concurrency requested from the statement.
	 */
	public int getConcurrency() {
		return 0;
	}

	public boolean rowUpdated() {
		return false;
	}

	public boolean rowInserted() {
		return false;
	}

	public boolean rowDeleted() {
		return false;
	}

	public void updateNull(int columnIndex)
			throws SQLException {
		// Updaters only check the column and drop the value, so an update loop over a valid column
		// runs without error and leaves no trace.
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateNull(String columnLabel)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateBoolean(int columnIndex, boolean value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateBoolean(String columnLabel, boolean value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateByte(int columnIndex, byte value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateByte(String columnLabel, byte value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateShort(int columnIndex, short value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateShort(String columnLabel, short value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateInt(int columnIndex, int value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateInt(String columnLabel, int value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateLong(int columnIndex, long value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateLong(String columnLabel, long value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateFloat(int columnIndex, float value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateFloat(String columnLabel, float value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateDouble(int columnIndex, double value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateDouble(String columnLabel, double value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateBigDecimal(int columnIndex, BigDecimal value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateBigDecimal(String columnLabel, BigDecimal value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateString(int columnIndex, String value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateString(String columnLabel, String value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateBytes(int columnIndex, byte[] value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateBytes(String columnLabel, byte[] value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateDate(int columnIndex, Date value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateDate(String columnLabel, Date value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateTime(int columnIndex, Time value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateTime(String columnLabel, Time value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateTimestamp(int columnIndex, Timestamp value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateTimestamp(String columnLabel, Timestamp value)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	/**
	 * The stream and length are not read, so the stream stays unconsumed and closing it remains
	 * the caller's job.
	 */
	public void updateAsciiStream(int columnIndex, InputStream x,
																int length)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateAsciiStream(String columnLabel, InputStream x,
																int length)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateBinaryStream(int columnIndex, InputStream x,
																 int length)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateBinaryStream(String columnLabel, InputStream x,
																 int length)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateCharacterStream(String columnLabel, Reader reader,
																		int length)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	/**
	 * The scale argument is ignored along with the value.
	 */
	public void updateObject(int columnIndex, Object x, int scale)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateObject(int columnIndex, Object x)
			throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(columnIndex);
		}
	}

	public void updateObject(String columnLabel, Object x, int scale)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateObject(String columnLabel, Object x)
			throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	/**
	 * Row-level edits do nothing and run no checks, so a moveToInsertRow, update, insertRow
	 * sequence completes without error whether or not a statement is linked.
	 */
	public void insertRow() {
	}

	public void updateRow() {
	}

	public void deleteRow() {
	}

	public void refreshRow() {
	}

	public void cancelRowUpdates() {
	}

	public void moveToInsertRow() {
	}

	public void moveToCurrentRow() {
	}

	/**
	 * Returns the statement given to the constructor, null when this set was built without one.
	 */
	public Statement getStatement() {
		return _statement;
	}

	/**
	 * Blob, Clob and Array getters follow the same rule of check then null, so callers that read
	 * or free the returned object must handle null.
	 */
	public Blob getBlob(int i) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(i);
		}
		return null;
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	public Clob getClob(int i) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(i);
		}
		return null;
	}

	public Clob getClob(String columnLabel) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	public Array getArray(int i) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(i);
		}
		return null;
	}

	public Array getArray(String columnLabel) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
		return null;
	}

	/**
	 * Ref, blob, clob and array updates, like the other updaters, only validate the column; the
	 * object passed is neither stored nor read.
	 */
	public void updateRef(int i, Ref x) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(i);
		}
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateBlob(int i, Blob x) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(i);
		}
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateClob(int i, Clob x) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(i);
		}
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

	public void updateArray(int i, Array x) throws SQLException {
		if (_statement != null) {
			_statement.checkIndex(i);
		}
	}

	/**
	 * The array is dropped after the label check, so a later getArray on the same column still
	 * returns null.
	 */
	public void updateArray(String columnLabel, Array x) throws SQLException {
		if (_statement != null) {
			_statement.checkColumn(columnLabel);
		}
	}

}
