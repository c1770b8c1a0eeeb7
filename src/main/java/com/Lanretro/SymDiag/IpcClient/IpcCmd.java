/*
 * Base for commands received over IPC. The caller sets the session id and the raw JSON, run calls
 * onRun, and a subclass calls setCmd to parse the stored JSON into its typed Cmd before using it.
 * Results go back through the send overloads, which serialize the payload with Gson and wrap it in
 * an IpcPacket that carries this command's SessionId, is marked as a JSON string and is typed
 * Command or Exception. An IStreamingDataSet result is streamed instead of being built into one
 * string.
 */
package com.Lanretro.SymDiag.IpcClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.sql.SQLException;

public abstract class IpcCmd<T> implements IIpcCmd, Runnable {
	private String _Data;
	protected T Cmd;
 	public int SessionId;
  	protected abstract void onRun();
 	@Override
 	public void run() {
 		onRun();
 	}
 	@Override
 	public void setSessionId(int sessionId) {
 		SessionId = sessionId;
 	}
 	@Override
 	public void setData(String data) {
 		// Null data throws here; surrounding whitespace is dropped so that setCmd parses the bare
 		// JSON.
 		_Data = data.trim();
 	}
	public void send(Object data, String dataType) {
		send(IpcPacket.CmdType.Command, data, dataType);
	}
	public void send(Exception ex) {
		send(IpcPacket.CmdType.Exception, new IpcClientJavaException(ex), "IpcClientJavaException");
	}
	public void send(SQLException ex) {
		send(IpcPacket.CmdType.Exception, new IpcClientJavaException(ex), "IpcClientJavaException");
	}
	protected void setCmd(Class<T> tClass) {
		Gson gson = new GsonBuilder().create();
		// Must follow setData.
		Cmd = gson.fromJson(_Data, tClass);
	}
	
	public void send(IStreamingDataSet data) throws IOException {
		IpcPacket packet = new IpcPacket();
		packet.Cmd = IpcPacket.CmdType.Command;
		packet.SessionId = SessionId;
		packet.DataType = data.dataType();
		packet.IsDataJsonString = true;
		packet.sendStreamingJson(data);
	}

	private void send(IpcPacket.CmdType cmdType, Object data, String dataType) {
		Gson gson = new GsonBuilder().create();
		IpcClient.logToFile("IpcCmd.send", IpcCmds.EntryType.Info, "Starting json conversion", SessionId);
		long timeInMs = System.currentTimeMillis();
		String json = gson.toJson(data);
		IpcClient.logToFile("IpcCmd.send", IpcCmds.EntryType.Info, "Time to gson.toJson (ms): " + (System.currentTimeMillis() - timeInMs), SessionId);
		sendJsonString(cmdType, json, dataType);
	}

	private void sendJsonString(IpcPacket.CmdType cmd, String jsonString, String dataType) {
		IpcPacket packet = new IpcPacket();
		packet.Cmd = cmd;
		packet.SessionId = SessionId;
		packet.Data = jsonString;
		packet.DataType = dataType;
		packet.IsDataJsonString = true;
		packet.send();
	}
}
