/*
 * A PreparedStatement whose parameter setters throw the value away and whose run methods report no
 * work: execute gives false, executeUpdate gives 0, and executeQuery returns a new empty
 * NoResultSet tied to this statement. The connection and the plain Statement methods come from
 * NoStatement. Batch adds are forwarded to its String overload.
 */
package com.belbelio.libs.nodb;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * sql prepared statement implementation that does nothing
 *
 */
public class NoPreparedStatement extends NoStatement
		implements PreparedStatement {

	/**
	 * Hands the connection to NoStatement, whose constructor may throw SQLException;
	 * package-private, so instances are made from inside this package.
	 */
	NoPreparedStatement(Connection con) throws SQLException {
		super(con);
	}

	/**
	 * Setters keep nothing: a value set here is never seen by executeQuery or by any result
	 * getter, and parameter indexes are not validated, unlike column access on the result set.
	 */
	public void setBoolean(int parameterIndex, boolean x) {
	}

	public void setByte(int parameterIndex, byte x) {
	}

	public void setShort(int parameterIndex, short x) {
	}

	public void setInt(int parameterIndex, int x) {
	}

	public void setLong(int parameterIndex, long x) {
	}

	public void setFloat(int parameterIndex, float x) {
	}

	public void setDouble(int parameterIndex, double x) {
	}

	public void setURL(int parameterIndex, URL x) {
	}

	public void setTime(int parameterIndex, Time x) {
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) {
	}

	/**
	 * false tells the caller there is no result set to fetch, whatever SQL the statement holds.
	 */
	public boolean execute() {
		return false;
	}

	/**
	 * Each call returns a new NoResultSet linked to this statement, so its column getters use the
	 * inherited checkIndex and checkColumn.
	 */
	public ResultSet executeQuery() {
		return new NoResultSet(this);
	}

	/**
	 * Reports 0 affected rows for any statement.
	 */
	public int executeUpdate() {
		return 0;
	}

	public void setNull(int parameterIndex, int sqlType) {
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) {
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) {
	}

	public void setString(int parameterIndex, String x) {
	}

	public void setBytes(int parameterIndex, byte x[]) {
	}

	public void setDate(int parameterIndex, Date x) {
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) {
	}

	public void setTimestamp(int parameterIndex, Timestamp x) {
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) {
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) {
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length) {
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) {
	}

	public void clearParameters() {
	}

	public void setObject(int parameterIndex, Object x,
												int targetSqlType, int scale) {
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) {
	}

	public void setObject(int parameterIndex, Object x) {
	}

	/**
	 * Forwards to the inherited addBatch(String) with null SQL text, so what a batch entry means
	 * is left to NoStatement.
	 */
	public void addBatch() {
		addBatch(null);
	}

	public void setCharacterStream(int parameterIndex,
												 Reader reader,
												 int length) {
	}

	public void setRef(int i, Ref x) {
	}

	public void setBlob(int i, Blob x) {
	}

	public void setClob(int i, Clob x) {
	}

	public void setArray(int i, Array x) {
	}

	/**
	 * Both metadata calls return null, so callers must test for it before reading column or
	 * parameter details.
	 */
	public ResultSetMetaData getMetaData() {
		return null;
	}

	public ParameterMetaData getParameterMetaData() {
		return null;
	}

}
