/*
 * Presents any java.sql.ResultSet as a QueryResult by forwarding each call to the wrapped result
 * held in rs. The moves and getters that QueryResult redeclares without a checked exception catch
 * the SQLException and rethrow that same object through sneakyThrow, so callers need no try block
 * yet still get the driver's exception. Every other ResultSet method keeps its throws clause and
 * forwards directly. getRowCount counts by jumping to the last row and then puts the cursor back,
 * and getString trims a trailing ".0" from TIMESTAMP text and answers null when read off a row. No
 * values are kept here, so the cached reads read straight through and clearCache does nothing.
 */
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * ResultSetWrapper - a QueryResult over another java.sql.ResultSet: every call goes to the wrapped
 * result. The moves and getters that QueryResult declares without a checked exception pass an
 * SQLException on undeclared.
 */
public class ResultSetWrapper extends QueryResult {

    /**
     * The wrapped result is final, so one wrapper always serves the same result, and protected so
     * subclasses can call it directly, as JdbcQueryResult does to reach the statement before
     * closing.
     */
    protected final ResultSet rs;

    /**
     * Stores the result as given, with no null check and no cursor move, so a new wrapper starts
     * wherever the caller left the result.
     */
    public ResultSetWrapper(ResultSet rs) {
        this.rs = rs;
    }

    /**
     * Counts rows by jumping to the last row and reading its number, then restores the old
     * position. The jump needs a scrollable result: JDBC rejects last() and absolute() on a
     * forward-only one, and that SQLException passes on undeclared.
     */
    @Override
    public int getRowCount() {
        try {
            // The position must be read before last() moves the cursor, because the restore step
            // below picks its target from these three values.
            boolean beforeFirst = rs.isBeforeFirst();
            boolean afterLast = rs.isAfterLast();
            int row = rs.getRow();
            // On an empty result last() returns false, so the count is 0 instead of whatever
            // getRow() would report; with seven rows the cursor lands on row 7 and the count is 7.
            int count = rs.last() ? rs.getRow() : 0;
            // A cursor that was past the end goes back past the end, so a loop that already ran
            // next() to false still sees itself finished.
            if (afterLast) {
                rs.afterLast();
            } else if (beforeFirst || row == 0) {
                rs.beforeFirst();
            } else {
                // Example: on row 3 of 7, row is 3, last() reaches row 7, absolute(3) moves back
                // and 7 is returned, so the caller's reads of the current row are unaffected.
                rs.absolute(row);
            }
            return count;
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public double getDoubleCached(String columnLabel) {
        try {
            return rs.getDouble(columnLabel);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public float getFloatCached(String columnLabel) {
        try {
            return rs.getFloat(columnLabel);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * There is nothing to forget because the two cached reads above read through, so calling this
     * after a row change has no effect.
     */
    @Override
    public void clearCache() {
        // nothing is kept here
    }

    /**
     * Moves the cursor before the first row, the step needed before walking the rows again with
     * next(); on a forward-only result JDBC raises an SQLException here, which passes on
     * undeclared.
     */
    @Override
    public void beforeFirst() {
        try {
            rs.beforeFirst();
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Closes only the wrapped result; the statement that produced it stays open unless a subclass
     * overrides this method to close it too.
     */
    @Override
    public void close() {
        try {
            rs.close();
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns false on an empty result, which is how LoginExecServlet tells that its password
     * query found no matching row.
     */
    @Override
    public boolean first() {
        try {
            return rs.first();
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * QueryResult redeclares only the label form of getByte, so this one hides SQLException while
     * getByte(int) further down still declares it.
     */
    @Override
    public byte getByte(String columnLabel) {
        try {
            return rs.getByte(columnLabel);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public double getDouble(int columnIndex) {
        try {
            return rs.getDouble(columnIndex);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * JDBC gives 0 for an SQL NULL here; only wasNull() right after the read tells a real 0 from a
     * NULL.
     */
    @Override
    public double getDouble(String columnLabel) {
        try {
            return rs.getDouble(columnLabel);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public float getFloat(int columnIndex) {
        try {
            return rs.getFloat(columnIndex);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public float getFloat(String columnLabel) {
        try {
            return rs.getFloat(columnLabel);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public int getInt(int columnIndex) {
        try {
            return rs.getInt(columnIndex);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * As with the doubles, an SQL NULL reads as 0, so a NULL twofa column in LoginExecServlet
     * would read as no second factor.
     */
    @Override
    public int getInt(String columnLabel) {
        try {
            return rs.getInt(columnLabel);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * datetimeText calls this for the column type, so a metadata failure also surfaces from
     * getString.
     */
    @Override
    public ResultSetMetaData getMetaData() {
        try {
            return rs.getMetaData();
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns 0 when the cursor is not on a row, which getRowCount relies on to recognise the
     * before-first and empty cases.
     */
    @Override
    public int getRow() {
        try {
            return rs.getRow();
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the statement behind the result, which JdbcQueryResult reads before closing so that
     * it can close the statement as well.
     */
    @Override
    public Statement getStatement() {
        try {
            return rs.getStatement();
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    // the driver writes a DATETIME's whole seconds as "...:45.0"; the pages parse the server's own text, which has no fraction
    private String datetimeText(String value, int columnIndex) throws SQLException {
        // The cheap text test runs first, so the metadata lookup happens only for values ending in
        // ".0". The type test leaves other text, such as a DECIMAL "12.0", untouched. Example: a
        // TIMESTAMP read as "...:45.0" becomes "...:45", while "...:45.5" keeps its fraction.
        if (value != null && value.endsWith(".0") && rs.getMetaData().getColumnType(columnIndex) == java.sql.Types.TIMESTAMP) {
            // Removes exactly the two characters ".0" and changes nothing else in the text.
            return value.substring(0, value.length() - 2);
        }
        return value;
    }

    @Override
    public String getString(int columnIndex) {
        try {
            // A null value passes through datetimeText unchanged, because its null check stops
            // before the metadata lookup.
            return datetimeText(rs.getString(columnIndex), columnIndex);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String getString(String columnLabel) {
        try {
            String value = rs.getString(columnLabel);
            // Null returns early, so findColumn and the metadata are consulted only for a real
            // value; findColumn turns the label into the index that getColumnType needs.
            return value == null ? null : datetimeText(value, rs.findColumn(columnLabel));
        } catch (SQLException e) {
            // the pages call next() and read the row's ID to learn whether there was one: off a row it reads null
            if (offRow()) {
                return null;
            }
            throw sneakyThrow(e);
        }
    }

    private boolean offRow() {
        try {
            // The edge tests run first, and getRowCount is called only when neither holds;
            // getRowCount moves the cursor but restores it, so the caller's position is kept.
            return rs.isBeforeFirst() || rs.isAfterLast() || getRowCount() == 0;
        } catch (SQLException e) {
            // Any failure during the check counts as being on a row, so getString rethrows the
            // original exception instead of turning it into null. This catch also takes an
            // SQLException that getRowCount rethrew undeclared, since it is the same object.
            return false;
        }
    }

    @Override
    public boolean isClosed() {
        // After close() this reports true; other calls on a closed result raise an SQLException
        // under JDBC rules, which passes on undeclared.
        try {
            return rs.isClosed();
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public boolean next() {
        try {
            // Returns false once past the last row and leaves the cursor after last, a state
            // getRowCount preserves when it restores.
            return rs.next();
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The label-form updates change only the current row's pending values until updateRow; on a
     * read-only result JDBC raises an SQLException, passed on undeclared.
     */
    @Override
    public void updateDouble(String columnLabel, double x) {
        try {
            rs.updateDouble(columnLabel, x);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void updateFloat(String columnLabel, float x) {
        try {
            rs.updateFloat(columnLabel, x);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void updateInt(String columnLabel, int x) {
        try {
            rs.updateInt(columnLabel, x);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void updateLong(String columnLabel, long x) {
        try {
            rs.updateLong(columnLabel, x);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the pending column updates of the current row, so it must follow the updateXxx calls
     * on that same row; under JDBC rules, moving the cursor first drops them.
     */
    @Override
    public void updateRow() {
        try {
            rs.updateRow();
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void updateString(String columnLabel, String x) {
        try {
            rs.updateString(columnLabel, x);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * From here on, the methods keep ResultSet's own throws SQLException and forward the call
     * unchanged, so their callers must handle the checked exception themselves.
     */
    @Override public boolean absolute(int row) throws SQLException { return rs.absolute(row); }
    @Override public void afterLast() throws SQLException { rs.afterLast(); }
    @Override public void cancelRowUpdates() throws SQLException { rs.cancelRowUpdates(); }
    @Override public void clearWarnings() throws SQLException { rs.clearWarnings(); }
    @Override public void deleteRow() throws SQLException { rs.deleteRow(); }
    /**
     * getString(String) uses the wrapped form of this to turn a label into the index for the
     * TIMESTAMP check.
     */
    @Override public int findColumn(String columnLabel) throws SQLException { return rs.findColumn(columnLabel); }
    @Override public Array getArray(int columnIndex) throws SQLException { return rs.getArray(columnIndex); }
    @Override public Array getArray(String columnLabel) throws SQLException { return rs.getArray(columnLabel); }
    @Override public InputStream getAsciiStream(int columnIndex) throws SQLException { return rs.getAsciiStream(columnIndex); }
    @Override public InputStream getAsciiStream(String columnLabel) throws SQLException { return rs.getAsciiStream(columnLabel); }
    @Override public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { return rs.getBigDecimal(columnIndex, scale); }
    @Override public BigDecimal getBigDecimal(int columnIndex) throws SQLException { return rs.getBigDecimal(columnIndex); }
    @Override public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return rs.getBigDecimal(columnLabel, scale); }
    @Override public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return rs.getBigDecimal(columnLabel); }
    @Override public InputStream getBinaryStream(int columnIndex) throws SQLException { return rs.getBinaryStream(columnIndex); }
    @Override public InputStream getBinaryStream(String columnLabel) throws SQLException { return rs.getBinaryStream(columnLabel); }
    @Override public Blob getBlob(int columnIndex) throws SQLException { return rs.getBlob(columnIndex); }
    @Override public Blob getBlob(String columnLabel) throws SQLException { return rs.getBlob(columnLabel); }
    @Override public boolean getBoolean(int columnIndex) throws SQLException { return rs.getBoolean(columnIndex); }
    @Override public boolean getBoolean(String columnLabel) throws SQLException { return rs.getBoolean(columnLabel); }
    @Override public byte[] getBytes(int columnIndex) throws SQLException { return rs.getBytes(columnIndex); }
    @Override public byte[] getBytes(String columnLabel) throws SQLException { return rs.getBytes(columnLabel); }
    @Override public byte getByte(int columnIndex) throws SQLException { return rs.getByte(columnIndex); }
    @Override public Reader getCharacterStream(int columnIndex) throws SQLException { return rs.getCharacterStream(columnIndex); }
    @Override public Reader getCharacterStream(String columnLabel) throws SQLException { return rs.getCharacterStream(columnLabel); }
    @Override public Clob getClob(int columnIndex) throws SQLException { return rs.getClob(columnIndex); }
    @Override public Clob getClob(String columnLabel) throws SQLException { return rs.getClob(columnLabel); }
    @Override public int getConcurrency() throws SQLException { return rs.getConcurrency(); }
    @Override public String getCursorName() throws SQLException { return rs.getCursorName(); }
    @Override public Date getDate(int columnIndex, Calendar cal) throws SQLException { return rs.getDate(columnIndex, cal); }
    @Override public Date getDate(int columnIndex) throws SQLException { return rs.getDate(columnIndex); }
    @Override public Date getDate(String columnLabel, Calendar cal) throws SQLException { return rs.getDate(columnLabel, cal); }
    @Override public Date getDate(String columnLabel) throws SQLException { return rs.getDate(columnLabel); }
    @Override public int getFetchDirection() throws SQLException { return rs.getFetchDirection(); }
    @Override public int getFetchSize() throws SQLException { return rs.getFetchSize(); }
    @Override public int getHoldability() throws SQLException { return rs.getHoldability(); }
    @Override public long getLong(int columnIndex) throws SQLException { return rs.getLong(columnIndex); }
    @Override public long getLong(String columnLabel) throws SQLException { return rs.getLong(columnLabel); }
    @Override public Reader getNCharacterStream(int columnIndex) throws SQLException { return rs.getNCharacterStream(columnIndex); }
    @Override public Reader getNCharacterStream(String columnLabel) throws SQLException { return rs.getNCharacterStream(columnLabel); }
    @Override public NClob getNClob(int columnIndex) throws SQLException { return rs.getNClob(columnIndex); }
    @Override public NClob getNClob(String columnLabel) throws SQLException { return rs.getNClob(columnLabel); }
    @Override public String getNString(int columnIndex) throws SQLException { return rs.getNString(columnIndex); }
    @Override public String getNString(String columnLabel) throws SQLException { return rs.getNString(columnLabel); }
    @Override public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return rs.getObject(columnIndex, type); }
    @Override public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return rs.getObject(columnLabel, type); }
    @Override public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { return rs.getObject(columnIndex, map); }
    @Override public Object getObject(int columnIndex) throws SQLException { return rs.getObject(columnIndex); }
    @Override public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return rs.getObject(columnLabel, map); }
    @Override public Object getObject(String columnLabel) throws SQLException { return rs.getObject(columnLabel); }
    @Override public Ref getRef(int columnIndex) throws SQLException { return rs.getRef(columnIndex); }
    @Override public Ref getRef(String columnLabel) throws SQLException { return rs.getRef(columnLabel); }
    @Override public RowId getRowId(int columnIndex) throws SQLException { return rs.getRowId(columnIndex); }
    @Override public RowId getRowId(String columnLabel) throws SQLException { return rs.getRowId(columnLabel); }
    @Override public SQLXML getSQLXML(int columnIndex) throws SQLException { return rs.getSQLXML(columnIndex); }
    @Override public SQLXML getSQLXML(String columnLabel) throws SQLException { return rs.getSQLXML(columnLabel); }
    @Override public short getShort(int columnIndex) throws SQLException { return rs.getShort(columnIndex); }
    @Override public short getShort(String columnLabel) throws SQLException { return rs.getShort(columnLabel); }
    @Override public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return rs.getTimestamp(columnIndex, cal); }
    @Override public Timestamp getTimestamp(int columnIndex) throws SQLException { return rs.getTimestamp(columnIndex); }
    @Override public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return rs.getTimestamp(columnLabel, cal); }
    @Override public Timestamp getTimestamp(String columnLabel) throws SQLException { return rs.getTimestamp(columnLabel); }
    @Override public Time getTime(int columnIndex, Calendar cal) throws SQLException { return rs.getTime(columnIndex, cal); }
    @Override public Time getTime(int columnIndex) throws SQLException { return rs.getTime(columnIndex); }
    @Override public Time getTime(String columnLabel, Calendar cal) throws SQLException { return rs.getTime(columnLabel, cal); }
    @Override public Time getTime(String columnLabel) throws SQLException { return rs.getTime(columnLabel); }
    @Override public int getType() throws SQLException { return rs.getType(); }
    @Override public URL getURL(int columnIndex) throws SQLException { return rs.getURL(columnIndex); }
    @Override public URL getURL(String columnLabel) throws SQLException { return rs.getURL(columnLabel); }
    @Override public InputStream getUnicodeStream(int columnIndex) throws SQLException { return rs.getUnicodeStream(columnIndex); }
    @Override public InputStream getUnicodeStream(String columnLabel) throws SQLException { return rs.getUnicodeStream(columnLabel); }
    @Override public SQLWarning getWarnings() throws SQLException { return rs.getWarnings(); }
    @Override public void insertRow() throws SQLException { rs.insertRow(); }
    /**
     * getRowCount and offRow read these edge states straight from rs, not through these overrides,
     * so overriding them in a subclass would not change those two methods.
     */
    @Override public boolean isAfterLast() throws SQLException { return rs.isAfterLast(); }
    @Override public boolean isBeforeFirst() throws SQLException { return rs.isBeforeFirst(); }
    @Override public boolean isFirst() throws SQLException { return rs.isFirst(); }
    @Override public boolean isLast() throws SQLException { return rs.isLast(); }
    /**
     * isWrapperFor and unwrap answer for the wrapped driver result, not for this wrapper object.
     */
    @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return rs.isWrapperFor(iface); }
    /**
     * getRowCount calls the wrapped last() directly; this override offers the same move to other
     * callers, with the checked exception declared.
     */
    @Override public boolean last() throws SQLException { return rs.last(); }
    @Override public void moveToCurrentRow() throws SQLException { rs.moveToCurrentRow(); }
    @Override public void moveToInsertRow() throws SQLException { rs.moveToInsertRow(); }
    @Override public boolean previous() throws SQLException { return rs.previous(); }
    @Override public void refreshRow() throws SQLException { rs.refreshRow(); }
    @Override public boolean relative(int rows) throws SQLException { return rs.relative(rows); }
    @Override public boolean rowDeleted() throws SQLException { return rs.rowDeleted(); }
    @Override public boolean rowInserted() throws SQLException { return rs.rowInserted(); }
    @Override public boolean rowUpdated() throws SQLException { return rs.rowUpdated(); }
    @Override public void setFetchDirection(int direction) throws SQLException { rs.setFetchDirection(direction); }
    @Override public void setFetchSize(int rows) throws SQLException { rs.setFetchSize(rows); }
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { return rs.unwrap(iface); }
    @Override public void updateArray(int columnIndex, Array x) throws SQLException { rs.updateArray(columnIndex, x); }
    @Override public void updateArray(String columnLabel, Array x) throws SQLException { rs.updateArray(columnLabel, x); }
    @Override public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { rs.updateAsciiStream(columnIndex, x, length); }
    @Override public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { rs.updateAsciiStream(columnIndex, x, length); }
    @Override public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { rs.updateAsciiStream(columnIndex, x); }
    @Override public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { rs.updateAsciiStream(columnLabel, x, length); }
    @Override public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { rs.updateAsciiStream(columnLabel, x, length); }
    @Override public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { rs.updateAsciiStream(columnLabel, x); }
    @Override public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { rs.updateBigDecimal(columnIndex, x); }
    @Override public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { rs.updateBigDecimal(columnLabel, x); }
    @Override public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { rs.updateBinaryStream(columnIndex, x, length); }
    @Override public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { rs.updateBinaryStream(columnIndex, x, length); }
    @Override public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { rs.updateBinaryStream(columnIndex, x); }
    @Override public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { rs.updateBinaryStream(columnLabel, x, length); }
    @Override public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { rs.updateBinaryStream(columnLabel, x, length); }
    @Override public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { rs.updateBinaryStream(columnLabel, x); }
    @Override public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { rs.updateBlob(columnIndex, x, length); }
    @Override public void updateBlob(int columnIndex, InputStream x) throws SQLException { rs.updateBlob(columnIndex, x); }
    @Override public void updateBlob(int columnIndex, Blob x) throws SQLException { rs.updateBlob(columnIndex, x); }
    @Override public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { rs.updateBlob(columnLabel, x, length); }
    @Override public void updateBlob(String columnLabel, InputStream x) throws SQLException { rs.updateBlob(columnLabel, x); }
    @Override public void updateBlob(String columnLabel, Blob x) throws SQLException { rs.updateBlob(columnLabel, x); }
    @Override public void updateBoolean(int columnIndex, boolean x) throws SQLException { rs.updateBoolean(columnIndex, x); }
    @Override public void updateBoolean(String columnLabel, boolean x) throws SQLException { rs.updateBoolean(columnLabel, x); }
    @Override public void updateBytes(int columnIndex, byte[] x) throws SQLException { rs.updateBytes(columnIndex, x); }
    @Override public void updateBytes(String columnLabel, byte[] x) throws SQLException { rs.updateBytes(columnLabel, x); }
    @Override public void updateByte(int columnIndex, byte x) throws SQLException { rs.updateByte(columnIndex, x); }
    @Override public void updateByte(String columnLabel, byte x) throws SQLException { rs.updateByte(columnLabel, x); }
    @Override public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { rs.updateCharacterStream(columnIndex, x, length); }
    @Override public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { rs.updateCharacterStream(columnIndex, x, length); }
    @Override public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { rs.updateCharacterStream(columnIndex, x); }
    @Override public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { rs.updateCharacterStream(columnLabel, x, length); }
    @Override public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { rs.updateCharacterStream(columnLabel, x, length); }
    @Override public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { rs.updateCharacterStream(columnLabel, x); }
    @Override public void updateClob(int columnIndex, Reader x, long length) throws SQLException { rs.updateClob(columnIndex, x, length); }
    @Override public void updateClob(int columnIndex, Reader x) throws SQLException { rs.updateClob(columnIndex, x); }
    @Override public void updateClob(int columnIndex, Clob x) throws SQLException { rs.updateClob(columnIndex, x); }
    @Override public void updateClob(String columnLabel, Reader x, long length) throws SQLException { rs.updateClob(columnLabel, x, length); }
    @Override public void updateClob(String columnLabel, Reader x) throws SQLException { rs.updateClob(columnLabel, x); }
    @Override public void updateClob(String columnLabel, Clob x) throws SQLException { rs.updateClob(columnLabel, x); }
    @Override public void updateDate(int columnIndex, Date x) throws SQLException { rs.updateDate(columnIndex, x); }
    @Override public void updateDate(String columnLabel, Date x) throws SQLException { rs.updateDate(columnLabel, x); }
    @Override public void updateDouble(int columnIndex, double x) throws SQLException { rs.updateDouble(columnIndex, x); }
    @Override public void updateFloat(int columnIndex, float x) throws SQLException { rs.updateFloat(columnIndex, x); }
    @Override public void updateInt(int columnIndex, int x) throws SQLException { rs.updateInt(columnIndex, x); }
    @Override public void updateLong(int columnIndex, long x) throws SQLException { rs.updateLong(columnIndex, x); }
    @Override public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { rs.updateNCharacterStream(columnIndex, x, length); }
    @Override public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { rs.updateNCharacterStream(columnIndex, x); }
    @Override public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { rs.updateNCharacterStream(columnLabel, x, length); }
    @Override public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { rs.updateNCharacterStream(columnLabel, x); }
    @Override public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { rs.updateNClob(columnIndex, x, length); }
    @Override public void updateNClob(int columnIndex, Reader x) throws SQLException { rs.updateNClob(columnIndex, x); }
    @Override public void updateNClob(int columnIndex, NClob x) throws SQLException { rs.updateNClob(columnIndex, x); }
    @Override public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { rs.updateNClob(columnLabel, x, length); }
    @Override public void updateNClob(String columnLabel, Reader x) throws SQLException { rs.updateNClob(columnLabel, x); }
    @Override public void updateNClob(String columnLabel, NClob x) throws SQLException { rs.updateNClob(columnLabel, x); }
    @Override public void updateNString(int columnIndex, String x) throws SQLException { rs.updateNString(columnIndex, x); }
    @Override public void updateNString(String columnLabel, String x) throws SQLException { rs.updateNString(columnLabel, x); }
    @Override public void updateNull(int columnIndex) throws SQLException { rs.updateNull(columnIndex); }
    @Override public void updateNull(String columnLabel) throws SQLException { rs.updateNull(columnLabel); }
    @Override public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { rs.updateObject(columnIndex, x, scaleOrLength); }
    @Override public void updateObject(int columnIndex, Object x) throws SQLException { rs.updateObject(columnIndex, x); }
    @Override public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { rs.updateObject(columnLabel, x, scaleOrLength); }
    @Override public void updateObject(String columnLabel, Object x) throws SQLException { rs.updateObject(columnLabel, x); }
    @Override public void updateRef(int columnIndex, Ref x) throws SQLException { rs.updateRef(columnIndex, x); }
    @Override public void updateRef(String columnLabel, Ref x) throws SQLException { rs.updateRef(columnLabel, x); }
    @Override public void updateRowId(int columnIndex, RowId x) throws SQLException { rs.updateRowId(columnIndex, x); }
    @Override public void updateRowId(String columnLabel, RowId x) throws SQLException { rs.updateRowId(columnLabel, x); }
    @Override public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { rs.updateSQLXML(columnIndex, x); }
    @Override public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { rs.updateSQLXML(columnLabel, x); }
    @Override public void updateShort(int columnIndex, short x) throws SQLException { rs.updateShort(columnIndex, x); }
    @Override public void updateShort(String columnLabel, short x) throws SQLException { rs.updateShort(columnLabel, x); }
    @Override public void updateString(int columnIndex, String x) throws SQLException { rs.updateString(columnIndex, x); }
    @Override public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { rs.updateTimestamp(columnIndex, x); }
    @Override public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { rs.updateTimestamp(columnLabel, x); }
    @Override public void updateTime(int columnIndex, Time x) throws SQLException { rs.updateTime(columnIndex, x); }
    @Override public void updateTime(String columnLabel, Time x) throws SQLException { rs.updateTime(columnLabel, x); }
    /**
     * Reports on the last column read from the wrapped result, including reads made through the
     * no-exception getters above, since they all reach the same result.
     */
    @Override public boolean wasNull() throws SQLException { return rs.wasNull(); }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at run time, so the original exception object is thrown as
        // it is, with its stack trace, while T is inferred as RuntimeException at each call and
        // callers need no throws clause. The RuntimeException return type lets callers write throw
        // sneakyThrow(e) so the compiler sees the branch end, though the method never returns.
        throw (T) thrown;
    }
}
