package com.Lanretro.SymDiag.IpcClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * One line of the protocol on stdin or stdout; the field names are the JSON keys.
 */
public class IpcPacket {
	public enum CmdType {
		Started,
		Command,
		Exception,
		Ack,
		KeepAlive,
		Shutdown
	}

	public CmdType Cmd;
	public int SessionId;
	public String DataType;
	public boolean IsDataJsonString;
	public String Data;

	// held while a whole packet is written, so packets from different threads never interleave
	private static final Object outputLock = new Object();

	public void send() {
		String json = new GsonBuilder().create().toJson(this);
		synchronized (outputLock) {
			try {
				Writer out = stdout();
				out.write(json + "\n");
				out.flush();
			} catch (IOException e) {
				IpcClient.logToFile("IpcPacket.send", IpcCmds.EntryType.Exception, e.getMessage(), SessionId);
			}
		}
	}

	/**
	 * Writes the packet with the data set's JSON as its Data string while the set is read, then
	 * waits for the host's Ack for this session.
	 */
	public void sendStreamingJson(IStreamingDataSet data) throws IOException {
		Gson gson = new GsonBuilder().create();
		Data = null; // left out by Gson, then written as the last field
		String json = gson.toJson(this);
		IpcAck ipcAck = new IpcAck();
		IpcClient.addAck(SessionId, ipcAck);
		synchronized (outputLock) {
			Writer out = stdout();
			out.write(json.substring(0, json.length() - 1) + ",\"Data\":\"");
			try {
				data.writeJson(new JsonStringWriter(out));
			} finally {
				// the line is ended even when the set fails, so the next packet stays on its own line
				out.write("\"}\n");
				out.flush();
			}
		}
		IpcClient.logToFile("IpcPacket.sendStreamingJson", IpcCmds.EntryType.Info, "Waiting for Ack", SessionId);
		try {
			ipcAck.waitForDone();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

	private static Writer stdout() {
		return new OutputStreamWriter(System.out, StandardCharsets.UTF_8);
	}

	/**
	 * Escapes what is written to it as the inside of a JSON string.
	 */
	private static class JsonStringWriter extends Writer {
		private final Writer _Out;

		JsonStringWriter(Writer out) {
			_Out = out;
		}

		@Override
		public void write(char[] cbuf, int off, int len) throws IOException {
			for (int i = off; i < off + len; i++) {
				char c = cbuf[i];
				if (c == '"' || c == '\\')
					_Out.write(new char[] { '\\', c });
				else if (c < 0x20 || c == '\u2028' || c == '\u2029')
					_Out.write(String.format("\\u%04x", (int) c));
				else
					_Out.write(c);
			}
		}

		@Override
		public void flush() throws IOException {
			_Out.flush();
		}

		@Override
		public void close() {
		}
	}
}
