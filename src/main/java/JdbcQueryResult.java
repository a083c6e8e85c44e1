import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * JdbcQueryResult - the result of a query run through MySqlDatabase.
 *
 * The MariaDB driver reads the whole result into memory (no fetch size is set), so the rows can be
 * walked again with first() and beforeFirst() and counted; values set with updateXxx + updateRow
 * stay in memory for the current row (CachingResultSet). Closing it also closes its statement.
 */
public class JdbcQueryResult extends CachingResultSet {

    public JdbcQueryResult(ResultSet rs) {
        super(rs);
    }

    @Override
    public void close() {
        try {
            // The statement is fetched before the result is closed, because JDBC result-set
            // methods throw once the result is closed.
            Statement statement = rs.getStatement();
            rs.close();
            // getStatement may return null for a result no Statement produced, and then only the
            // result is closed.
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original checked exception leaves as it is. The return
        // type only lets callers write "throw".
        throw (T) thrown;
    }
}
