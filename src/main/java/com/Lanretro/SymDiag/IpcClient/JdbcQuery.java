/*
 * Runs one SQL query for a JbcCmd and sends its result set back through that command. execute
 * impersonates the given user only when a domain is set, opens a connection, runs the query and
 * hands the ResultSet to JdbcDataTable for sending. Any exception is logged and sent back as an
 * Exception packet in place of a result. createConnection chooses between a username/password
 * login and a URL-only login by whether Domain is empty.
 */
package com.Lanretro.SymDiag.IpcClient;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class JdbcQuery {
	private JbcCmd _JbcCmd;

	public JdbcQuery(JbcCmd jbcCmd) {
		_JbcCmd = jbcCmd;
	}

	public void execute() {
		IpcClient.logToFile("JdbcQuery.execute", IpcCmds.EntryType.Info, "JdbcQuery.execute.1: " + _JbcCmd.Cmd.Sql, _JbcCmd.SessionId);
		String user = _JbcCmd.Cmd.Username;
		String domain = _JbcCmd.Cmd.Domain;
		String password = _JbcCmd.Cmd.Password;
		// Resources close in reverse order, so the connection is closed before the impersonation
		// ends; with an empty domain, Impersonate does nothing and its close returns at once.
		try (Impersonate imp = new Impersonate(user, domain, password, IpcClient.getDebugLog(), _JbcCmd.SessionId) ) {
			IpcClient.logToFile("JdbcQuery.execute", IpcCmds.EntryType.Info, "JdbcQuery.execute.2: " + System.getProperty("java.io.tmpdir"), _JbcCmd.SessionId);
			// The connection is closed also when the query or sending its result throws.
			try (Connection conn = createConnection()) {
				IpcClient.logToFile("JdbcQuery.execute", IpcCmds.EntryType.Info, "JdbcQuery.execute.3", _JbcCmd.SessionId);
				query(conn);
				IpcClient.logToFile("JdbcQuery.execute", IpcCmds.EntryType.Info, "JdbcQuery.execute.4", _JbcCmd.SessionId);
				conn.close();
				IpcClient.logToFile("JdbcQuery.execute", IpcCmds.EntryType.Info, "JdbcQuery.execute.5", _JbcCmd.SessionId);
			}
		}
		catch (SQLException sqlEx) {
			// SQLException is caught first so that it goes through the send overload that omits
			// the stack trace; every other exception is sent with its full trace.
			IpcClient.logToFile("JdbcQuery.execute caught SQLException", IpcCmds.EntryType.Exception, sqlEx.getMessage() + "Cause: " +  sqlEx.getCause() + sqlEx.toString() + " when running query: " + _JbcCmd.Cmd.Sql, _JbcCmd.SessionId);
			_JbcCmd.send(sqlEx);
		}
		catch (Exception ex) {
			IpcClient.logToFile("JdbcQuery.execute", IpcCmds.EntryType.Exception, ex.getMessage() + "Cause: " +  ex.getCause() + ex.toString() + " when running query: " + _JbcCmd.Cmd.Sql, _JbcCmd.SessionId);
			_JbcCmd.send(ex);
		}
	}

	private Connection createConnection() throws ClassNotFoundException, SQLException, IllegalAccessException, InstantiationException {
		IpcClient.logToFile("JdbcQuery.createConnection", IpcCmds.EntryType.Info, 
				"Creating connection for User (len): " + _JbcCmd.Cmd.Username.length()
				+ ", User: " + _JbcCmd.Cmd.Username
				+ ", Domain: " + _JbcCmd.Cmd.Domain
				+ ", DriverClass: " + _JbcCmd.Cmd.Driver, _JbcCmd.SessionId);
		// The driver class is loaded by name; a wrong name throws ClassNotFoundException, which
		// execute's general catch sends back.
		Class.forName(_JbcCmd.Cmd.Driver);
		if (Lib.isNullOrEmpty(_JbcCmd.Cmd.Domain)) {
			// local database login
			IpcClient.logToFile("JdbcQuery.createConnection", IpcCmds.EntryType.Info, 
					"Calling DriverManager.getConnection(Url,Username,Password)", _JbcCmd.SessionId);
		} else { // domain user
			IpcClient.logToFile("JdbcQuery.createConnection", IpcCmds.EntryType.Info, 
					"Calling DriverManager.getConnection(Url)", _JbcCmd.SessionId);
		}
		// For a domain user only the URL is passed, so no username or password reaches the driver.
		return Lib.isNullOrEmpty(_JbcCmd.Cmd.Domain) 
				? DriverManager.getConnection(_JbcCmd.Cmd.Url, _JbcCmd.Cmd.Username, _JbcCmd.Cmd.Password)
				: DriverManager.getConnection(_JbcCmd.Cmd.Url); // domain user
	}

	private void query(Connection conn) throws SQLException, IOException {
		Statement stmt = null;
		try {
            ResultSet rs = null;
            long timeInMs = System.currentTimeMillis();
			stmt = conn.createStatement();
			IpcClient.logToFile("JdbcQuery.query", IpcCmds.EntryType.Info, "Executing Query: " + _JbcCmd.Cmd.Sql, _JbcCmd.SessionId);
            // executeQuery throws a SQLException for a statement that yields anything other than a
            // single result set, such as an update, and execute sends that back as an error.
            rs = stmt.executeQuery(_JbcCmd.Cmd.Sql);
            // Refreshes the client's inactivity clock, so the 20-minute timeout counts from when
            // the query finished and not from when the command arrived.
            IpcClient.updateLastOperationTime();
			IpcClient.logToFile("JdbcQuery.query", IpcCmds.EntryType.Info, "Time to run Query (ms): " + (System.currentTimeMillis() - timeInMs), _JbcCmd.SessionId);
            // The ResultSet belongs to the statement closed in the finally block, so JdbcDataTable
            // must finish reading and sending it before this call returns.
            new JdbcDataTable().send(_JbcCmd, rs);
		} finally {
			if (stmt != null) {
				try {
					// A failure to close is only logged, so it can't replace an exception already
					// thrown by the query or by the send.
					stmt.close();
				} catch (SQLException ex) {
					IpcClient.logToFile("JdbcQuery.query", IpcCmds.EntryType.Exception, ex.getMessage() + " when running query: " + _JbcCmd.Cmd.Sql, _JbcCmd.SessionId);
				}
			}
		}
	}
	private void multiQuery(CallableStatement stmt, ResultSet rs) throws SQLException {
		// walk all result sets and update counts of the statement
		boolean results = stmt.execute();
		while (results || stmt.getUpdateCount() != -1) {
			if (results) {
				rs = stmt.getResultSet();
			} else if (stmt.getUpdateCount() == -1) {
				break; // all done
			}
			results = stmt.getMoreResults();
		}
	}


}
