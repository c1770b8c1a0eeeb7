/*
 * Loops over stdin and passes each non-blank line to the IpcClient as a packet. The loop ends at
 * end of input, on Stop, or on a read error, and each of these ends with an Exit log entry.
 */
package com.Lanretro.SymDiag.IpcClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the host's packets from stdin, one a line, and hands each to the IpcClient.
 */
public class IpcInput implements Runnable {
	private final IpcClient _IpcClient;
	private volatile boolean isRunning = true;

	public IpcInput(IpcClient ipcClient) {
		_IpcClient = ipcClient;
	}

	@Override
	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String line;
			// Stop is seen only between lines, so a readLine that is already blocked waits until
			// the host writes a line or closes stdin.
			while (isRunning && (line = reader.readLine()) != null) {
				if (!line.trim().isEmpty())
					_IpcClient.ReceivedIpcCommand(line);
			}
		} catch (Exception e) {
			IpcClient.logToFile("IpcInput.run", IpcCmds.EntryType.Exception, e.getMessage(), -1);
		}
		IpcClient.logToFile("IpcInput.run", IpcCmds.EntryType.Exit, "Stopped reading input", -1);
	}

	public void Stop() {
		isRunning = false;
	}
}
