import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;

/**
 * BaseDatabase - the database layer under MySqlDatabase.
 *
 * Holds the connection settings and one JDBC connection, opened on first use through connect().
 * Queries and updates keep the last SQL and the last error; begin() starts a transaction that
 * commit() ends. SQLExceptions pass up unchanged; only executeUpdate declares them.
 */
public abstract class BaseDatabase {

    protected String driverClassName;
    protected String host;
    protected String port;
    protected String database;
    protected String user;
    protected String password;
    protected String timeZone;
    protected Connection connection;

    private String lastQuery = "";
    private String lastError = "";
    // set when a statement fails; commit() then rolls the transaction back
    private boolean failed = false;
    // results handed out by executeQuery/runQuery, closed by closeStatements()
    private final List<QueryResult> openResults = new ArrayList<>();

    /**
     * initialize - sets the default connection settings: this machine, port 3306, user root
     */
    public void initialize() {
        // setConnectionInfo calls this, so it also sets the user back to root and the password
        // back to empty.
        driverClassName = "";
        host = "127.0.0.1";
        port = "3306";
        database = "";
        user = "root";
        password = "";
        timeZone = "";
        connection = null;
    }

    /**
     * setConnectionInfo - sets where to connect
     *
     * @param host     - the database server
     * @param port     - its port
     * @param database - the database to use
     * @param session  - the caller's session id (not used for the connection)
     */
    public void setConnectionInfo(String host, String port, String database, String session) {
        // This resets the user and password too, so call setUser and setPassword after it, not
        // before.
        initialize();
        this.host = host;
        this.port = port;
        this.database = database;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    protected abstract void connect();

    protected abstract String getPassword();

    public abstract void useDatabase(String db);

    public abstract void setTimeZone(String tz);

    public abstract QueryResult query(String sql);

    public abstract int getLastInsertId();

    public abstract int getLastSequenceInsertId();

    /**
     * getConnection - the JDBC connection, opened on first use
     */
    public Connection getConnection() {
        // connect() must set connection; if it leaves it null, null is returned and the next call
        // tries again.
        if (connection == null) {
            connect();
        }
        return connection;
    }

    /**
     * checkQuery - records the SQL about to run as the last SQL
     */
    protected void checkQuery(String sql) {
        lastQuery = sql;
    }

    /**
     * executeQuery - runs a select
     *
     * @return its rows
     */
    public QueryResult executeQuery(String sql) {
        try {
            // The failure is recorded before it is rethrown, so an open transaction is rolled back
            // at commit().
            QueryResult result = query(sql);
            openResults.add(result);
            return result;
        } catch (Exception e) {
            fail(e);
            throw e;
        }
    }

    /**
     * query - runs a select whose values are given as parameters (the ? of the SQL, in order)
     *
     * @return its rows, closed with the request's other results
     */
    public QueryResult query(String sql, Object... values) {
        // Recorded before running, so getLastQuery names the SQL that failed.
        checkQuery(sql);
        try {
            // Added to openResults, so closeStatements() closes it even if the caller does not.
            QueryResult result = new JdbcQueryResult(prepare(sql, values).executeQuery());
            openResults.add(result);
            return result;
        } catch (SQLException e) {
            fail(e);
            throw sneakyThrow(e);
        }
    }

    /**
     * update - runs an insert, update or delete whose values are given as parameters
     *
     * @return the number of rows it changed
     */
    public int update(String sql, Object... values) {
        checkQuery(sql);
        try (PreparedStatement statement = prepare(sql, values)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            fail(e);
            throw sneakyThrow(e);
        }
    }

    /**
     * values[0] binds the first ?, values[1] the second, and so on; a count that does not match
     * the ? marks fails with an SQLException.
     */
    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    /**
     * runQuery - runs a select (MySqlDatabase's id look-ups)
     *
     * @return its rows
     */
    public QueryResult runQuery(String sql) {
        return executeQuery(sql);
    }

    /**
     * executeUpdate - runs an insert, update, delete or other statement
     *
     * @return the number of rows it changed
     */
    public int executeUpdate(String sql) throws SQLException {
        checkQuery(sql);
        try (Statement statement = getConnection().createStatement()) {
            return statement.executeUpdate(sql);
        } catch (SQLException e) {
            fail(e);
            throw e;
        }
    }

    /**
     * execute - runs one or more statements (separated by ;)
     *
     * @return the number of rows they changed together (a failure passes up undeclared, unlike
     *         executeUpdate)
     */
    public int execute(String sql) {
        checkQuery(sql);
        try (Statement statement = getConnection().createStatement()) {
            boolean isResult = statement.execute(sql);
            int rows = 0;
            while (true) {
                // Walks every result. A select gives -1 and adds nothing, and the end is no result
                // set with a count of -1. Example: updates of 3 and 2 rows around a select return
                // 5.
                int count = statement.getUpdateCount();
                if (!isResult && count == -1) {
                    return rows;
                }
                if (count > 0) {
                    rows += count;
                }
                isResult = statement.getMoreResults();
            }
        } catch (SQLException e) {
            fail(e);
            throw sneakyThrow(e);
        }
    }

    /**
     * begin - starts a transaction: the statements that follow are kept until commit()
     */
    public void begin() {
        try {
            // Clearing failed and lastError here keeps a failure from before begin() from rolling
            // this transaction back.
            getConnection().setAutoCommit(false);
            failed = false;
            lastError = "";
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * commit - ends the transaction begin() started: commits it, or rolls it back when one of its
     * statements failed
     *
     * @return true when everything since begin() was committed
     */
    public boolean commit() {
        try {
            Connection con = getConnection();
            // With autocommit on, nothing is sent, but the return value still reports failures
            // since the last begin() or commit().
            if (!con.getAutoCommit()) {
                if (failed) {
                    con.rollback();
                } else {
                    con.commit();
                }
                // Back to autocommit, so the statements after this commit one by one.
                con.setAutoCommit(true);
            }
        } catch (SQLException e) {
            // A failed commit or rollback marks failed, so the method returns false.
            fail(e);
            try {
                if (connection != null) {
                    connection.rollback();
                    connection.setAutoCommit(true);
                }
            } catch (SQLException ignored) {
                // the connection is gone; the server drops the transaction
            }
        }
        boolean committed = !failed;
        // Cleared so the next transaction starts without this one's failure.
        failed = false;
        return committed;
    }

    /**
     * rowCount - the number of rows of a result
     */
    public int rowCount(QueryResult result) {
        return result.getRowCount();
    }

    /**
     * getLastQuery - the SQL of the last statement run
     */
    public String getLastQuery() {
        return lastQuery;
    }

    /**
     * getLastError - the message of the last statement that failed
     */
    public String getLastError() {
        return lastError;
    }

    private void fail(Exception e) {
        lastError = e.getMessage();
        failed = true;
    }

    /**
     * closeStatements - closes the results executeQuery handed out
     */
    public void closeStatements() {
        // This also closes the results of query(sql, values) and runQuery, which add to the same
        // list.
        for (QueryResult result : openResults) {
            result.close();
        }
        openResults.clear();
    }

    /**
     * close - closes the results and the connection; a transaction not committed is rolled back
     */
    public void close() {
        closeStatements();
        if (connection == null) {
            return;
        }
        try {
            // An uncommitted transaction is rolled back before the connection is closed.
            if (!connection.getAutoCommit()) {
                connection.rollback();
            }
            connection.close();
        } catch (SQLException e) {
            throw sneakyThrow(e);
        } finally {
            // Cleared even when closing failed, so getConnection() opens a new connection.
            connection = null;
        }
    }

    /**
     * decodeBytes - the hidden default password is not decoded here: the settings must name the
     * database password (DBPass), or the connection is refused
     */
    protected byte[] decodeBytes(String hex) {
        throw new IllegalStateException("No database password set");
    }

    /**
     * runDumpCommands - runs commands in a Windows command shell, showing its output
     */
    protected void runDumpCommands(JTextArea outputArea, boolean useErrorPipe, String workFolder, String[] commands,
            boolean wait) {
        runShell("cmd.exe", outputArea, useErrorPipe, workFolder, commands, wait);
    }

    /**
     * runDumpCommandsUnix - runs commands in a Unix shell, showing its output
     */
    protected void runDumpCommandsUnix(JTextArea outputArea, boolean useErrorPipe, String workFolder, String[] commands,
            boolean wait) {
        runShell("/bin/sh", outputArea, useErrorPipe, workFolder, commands, wait);
    }

    // Writes the commands to the shell's input, one a line; its output (with its errors when
    // useErrorPipe is set) goes to the text area if there is one. With wait, returns when the
    // shell has ended.
    private void runShell(String shell, JTextArea outputArea, boolean useErrorPipe, String workFolder,
            String[] commands, boolean wait) {
        try {
            // The shell gets no arguments and reads the commands from its input.
            ProcessBuilder builder = new ProcessBuilder(shell);
            if (workFolder != null && new File(workFolder).isDirectory()) {
                builder.directory(new File(workFolder));
            }
            if (useErrorPipe) {
                builder.redirectErrorStream(true);
            } else {
                // The error output is discarded rather than left unread, since a full unread pipe
                // could block the shell.
                builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            }
            final Process process = builder.start();
            // Closing the input ends it, so the shell exits after the last command.
            try (PrintWriter in = new PrintWriter(process.getOutputStream())) {
                for (String command : commands) {
                    in.println(command);
                }
            }
            Runnable reader = () -> {
                // The output is read even with no text area, so a full pipe cannot block the
                // shell.
                try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = out.readLine()) != null) {
                        if (outputArea != null) {
                            outputArea.append(line + "\n");
                        }
                    }
                } catch (IOException e) {
                    // the shell has ended
                }
            };
            // With wait, the output is read on this thread until the shell closes it, then its
            // exit is awaited; otherwise a new thread reads the output and this returns at once.
            if (wait) {
                reader.run();
                process.waitFor();
            } else {
                new Thread(reader).start();
            }
        } catch (IOException | InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the exception is thrown as it is. Callers write
        // throw sneakyThrow(e) so the compiler sees that path end.
        throw (T) thrown;
    }
}
