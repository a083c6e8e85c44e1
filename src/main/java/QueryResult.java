import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * QueryResult - the rows of a query as the pages read them.
 *
 * It is a java.sql.ResultSet whose everyday moves and getters declare no checked exception
 * (an SQLException still passes up to the caller unchanged), plus the row count and the
 * cached reads that CachingResultSet keeps. MySqlDatabase.query() hands out a JdbcQueryResult.
 */
public abstract class QueryResult implements ResultSet {

    /**
     * These are redeclared without "throws SQLException", so callers need no try block. All other
     * ResultSet methods keep the checked exception.
     */
    @Override public abstract void beforeFirst();
    @Override public abstract void close();
    @Override public abstract boolean first();
    @Override public abstract byte getByte(String columnLabel);
    @Override public abstract double getDouble(int columnIndex);
    @Override public abstract double getDouble(String columnLabel);
    @Override public abstract float getFloat(int columnIndex);
    @Override public abstract float getFloat(String columnLabel);
    @Override public abstract int getInt(int columnIndex);
    @Override public abstract int getInt(String columnLabel);
    @Override public abstract ResultSetMetaData getMetaData();
    @Override public abstract int getRow();
    @Override public abstract Statement getStatement();
    @Override public abstract String getString(int columnIndex);
    @Override public abstract String getString(String columnLabel);
    @Override public abstract boolean isClosed();
    @Override public abstract boolean next();
    /**
     * Updated values are kept in memory for the current row, as CachingResultSet stores them.
     */
    @Override public abstract void updateDouble(String columnLabel, double x);
    @Override public abstract void updateFloat(String columnLabel, float x);
    @Override public abstract void updateInt(String columnLabel, int x);
    @Override public abstract void updateLong(String columnLabel, long x);
    /**
     * updateRow applies the pending updateXxx values to the current row held in memory.
     */
    @Override public abstract void updateRow();
    @Override public abstract void updateString(String columnLabel, String x);

    /**
     * getRowCount - counts the rows of the result, leaving the cursor where it was
     *
     * @return the number of rows
     */
    public abstract int getRowCount();

    /**
     * getDoubleCached - reads a column once per row and keeps the value for the next reads
     */
    public abstract double getDoubleCached(String columnLabel);

    /**
     * getFloatCached - reads a column once per row and keeps the value for the next reads
     */
    public abstract float getFloatCached(String columnLabel);

    /**
     * clearCache - forgets the values kept for the current row
     */
    public abstract void clearCache();
}
