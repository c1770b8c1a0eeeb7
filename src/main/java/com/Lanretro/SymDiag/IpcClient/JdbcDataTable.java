/*
 * Streams a ResultSet as a table. send stores the set before handing this object to the command,
 * so writeJson, which reads that stored set, depends on send having been called first.
 */
package com.Lanretro.SymDiag.IpcClient;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A result table as {"Columns":[{"Name":..,"Type":..},..],"Rows":[[..],..]}, written row by row
 * while the ResultSet is read; each value is rs.getString, so a NULL stays null.
 */
public class JdbcDataTable implements IStreamingDataSet {
	private ResultSet _ResultSet;

	public void send(JbcCmd cmd, ResultSet rs) throws IOException {
		_ResultSet = rs;
		cmd.send(this);
	}

	@Override
	public String dataType() {
		return "JdbcDataTable";
	}

	@Override
	public void writeJson(Writer writer) throws IOException {
		try {
			JsonWriter json = new JsonWriter(writer);
			ResultSetMetaData meta = _ResultSet.getMetaData();
			int columnCount = meta.getColumnCount();
			json.beginObject().name("Columns").beginArray();
			// JDBC column indexes start at 1, so both loops run from 1 to columnCount inclusive.
			for (int i = 1; i <= columnCount; i++)
				json.beginObject().name("Name").value(meta.getColumnLabel(i)).name("Type").value(meta.getColumnTypeName(i)).endObject();
			json.endArray().name("Rows").beginArray();
			// Each next moves the cursor forward, so the rows are used up as they are written.
			while (_ResultSet.next()) {
				json.beginArray();
				for (int i = 1; i <= columnCount; i++)
					json.value(_ResultSet.getString(i));
				json.endArray();
			}
			json.endArray().endObject().flush();
		} catch (SQLException ex) {
			// writeJson may throw only IOException, so SQL failures are wrapped to pass through
			// it.
			throw new IOException(ex);
		}
	}
}
