/*
 * Carries an exception's message and its printed stack trace as public fields, so it can be
 * serialized into Exception packets; a SQLException gets a fixed placeholder text instead of the
 * trace.
 */
package com.Lanretro.SymDiag.IpcClient;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

public class IpcClientJavaException {
	public String Exception; // stack trace text
	public String Message;

	public IpcClientJavaException(Exception ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		Exception = sw.toString();
		Message = ex.getMessage();
	}
	
	public IpcClientJavaException(SQLException ex) {
		// no stack trace is sent for SQL exceptions
		Exception = "SQLException does not send StackTrace";
		Message = ex.getMessage();
	}
}
