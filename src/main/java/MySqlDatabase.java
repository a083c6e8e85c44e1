/*
 * Connects to a MySQL-compatible server through the MariaDB JDBC driver and runs statements and
 * queries on that one connection. Checked SQLExceptions are rethrown unchecked through
 * sneakyThrow. connect opens the connection with no schema, applies the stored time zone and then
 * issues USE, so setTimeZone and useDatabase both update their field and act on the live session.
 * It also reads back the last generated IDs and builds data-only mysqldump command lines for
 * Windows or Linux.
 */
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JTextArea;

public class MySqlDatabase extends BaseDatabase {

    public MySqlDatabase() {
	initialize();
    }

    public MySqlDatabase(String h, String u, String p, String db) {
	setConnectionInfo(h, u, p, db);
    }

    @Override
    protected final void connect() {
	try {
	    // An existing connection is kept, so repeated calls reuse one session.
	    if (connection != null) {
		return;
	    }
	    try {
		driverClassName = "org.mariadb.jdbc.Driver";
		Class.forName(driverClassName);
		// The URL names no schema; allowMultiQueries lets one statement string carry several
		// queries, and sql_mode for the session becomes exactly NO_ENGINE_SUBSTITUTION.
		connection
			= DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/?allowMultiQueries=true&sessionVariables=sql_mode=NO_ENGINE_SUBSTITUTION", user, getPassword());
		// An empty stored time zone leaves the server's default in place.
		if (!timeZone.isEmpty()) {
		    setTimeZone(timeZone);
		}

		try {
		    // A failing USE is swallowed, leaving the connection open with no default schema.
		    useDatabase(database);
		} catch (Exception e) {
		}
	    } catch (SQLException s) {
		throw s;
	    } catch (Exception e) {
		// Other failures, such as a missing driver class, become an SQLException that keeps only
		// the message.
		throw new SQLException(e.getMessage());
	    }
	} catch (SQLException sq) {
	    throw sneakyThrow(sq);
	}
    }

    @Override
    public void useDatabase(String db) {
	try {
	    // The field is stored before the statement runs, so it changes even when USE fails, and
	    // connect reapplies it on a new connection.
	    database = db;
	    String sql = "USE `" + db + "` ";
	    getConnection().prepareStatement(sql).execute();
	} catch (SQLException ex) {
	    throw sneakyThrow(ex);
	}
    }

    @Override
    public void setTimeZone(String tz) {
	try {
	    // Stored first for the same reason, so connect can reapply it after reconnecting.
	    timeZone = tz;
	    String sql = "SET time_zone ='" + timeZone + "'";
	    getConnection().prepareStatement(sql).execute();
	} catch (SQLException ex) {
	    throw sneakyThrow(ex);
	}
    }

    @Override
    public QueryResult query(String sql) {
	try {
	    checkQuery(sql);
	    return new JdbcQueryResult(getConnection().prepareStatement(sql).executeQuery());
	} catch (SQLException ex) {
	    throw sneakyThrow(ex);
	}
    }

    @Override
    protected final String getPassword() {
	// An empty stored password falls back to a built-in value produced by decodeBytes.
	return password.isEmpty()
		? new String(decodeBytes("706479307064793070647930"))
		: password;
    }

    @Override
    public int getLastInsertId() {
	try {
	    // LAST_INSERT_ID is tracked per connection, so this returns the last auto-increment value
	    // generated on this session.
	    ResultSet rs = runQuery("SELECT LAST_INSERT_ID() as `ID`");
	    rs.first();
	    return rs.getInt("ID");
	} catch (SQLException ex) {
	    throw sneakyThrow(ex);
	}

    }

    @Override
    public int getLastSequenceInsertId() {
	try {
	    // An unset session variable reads as SQL NULL, which getInt returns as 0.
	    ResultSet rs = runQuery("select @last_sequence_insert_id as `ID`");
	    rs.first();
	    return rs.getInt("ID");
	} catch (SQLException ex) {
	    throw sneakyThrow(ex);
	}

    }

    /**
     * After cd into backuPath, the dump's output is redirected into bakfile relative to that
     * folder. -p is followed by the password with no space, the form mysqldump takes inline.
     * --force is added only when ignorequeries is set. An OperatingSystem value other than Windows
     * or Linux matches no case, so nothing runs.
     */
    public void backupDatabase(OperatingSystem os, final JTextArea OutPutArea, boolean useErrorPipe, String dbBack,
	    String backuPath, String bakfile, String port, String username, String password, String dbName, boolean ignorequeries,
	    boolean useUnixSockets) {
	switch (os) {
	    case Windows:
		runDumpCommands(OutPutArea, useErrorPipe, dbBack, new String[]{
		    "cd " + backuPath, "mysqldump.exe -u " + username + " -p" + password + " --port=" + port + " --skip-triggers"
		    + " --no-create-info -y" + " --add-locks=false"
		    + " --complete-insert=true"
		    + " --disable-keys=false"
		    + " --skip-comments"
		    + " --single-transaction"
		    + " --quick"
		    + " --lock-tables=false"
		    + (ignorequeries ? " --force " : " ") + dbName + " > " + bakfile, "exit"}, true);
		break;
	    case Linux:
		// With sockets, ./mysqldump runs from backuPath and connects through backuPath +
		// "../mysql.sock", so backuPath needs a trailing separator: "/opt/db/bin/" gives
		// "/opt/db/bin/../mysql.sock".
		runDumpCommandsUnix(OutPutArea, useErrorPipe, dbBack, new String[]{
		    "cd " + backuPath, (useUnixSockets ? "./" : "") + "mysqldump -u " + username + " -p" + password + (useUnixSockets
		    ? " --socket=" + backuPath + "../mysql.sock" : "")
		    + " --port=" + port
		    + " --skip-triggers"
		    + " --no-create-info -y"
		    + " --add-locks=false"
		    + " --complete-insert=true"
		    + " --disable-keys=false"
		    + " --skip-comments"
		    + " --single-transaction"
		    + " --quick"
		    + " --lock-tables=false"
		    + (ignorequeries ? " --force " : " ") + dbName + " > " + bakfile, "exit"
		}, true);
		break;
	}
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	// The cast is unchecked and erased at runtime, so the original exception leaves unchanged; the
	// RuntimeException return type never returns and only lets callers write throw sneakyThrow(e).
	throw (T) thrown;
    }
}
