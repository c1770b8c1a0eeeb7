package com.Lanretro.SymDiag.IpcClient;

public class IpcCmds {
	public enum EntryType {
		Enter,
		Exit,
		Info,
		Error,
		Exception
	}

	/**
	 * Creates the command the packet's DataType names and starts it on a thread of its own, so
	 * reading stdin goes on while it runs.
	 */
	public static void run(IpcPacket packet) {
		IpcCmd<?> cmd;
		if ("JbcCmd".equals(packet.DataType)) {
			cmd = new JbcCmd();
		} else {
			IpcClient.logToFile("IpcCmds.run", EntryType.Error, "Unknown DataType: " + packet.DataType, packet.SessionId);
			return;
		}
		cmd.setSessionId(packet.SessionId);
		cmd.setData(packet.Data);
		new Thread(cmd).start();
	}
}
