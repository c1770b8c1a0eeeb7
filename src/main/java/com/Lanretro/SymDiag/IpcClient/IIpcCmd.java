/*
 * Two setters that give a command its session id and Data.
 */
package com.Lanretro.SymDiag.IpcClient;

public interface IIpcCmd {
	void setSessionId(int sessionId);
	void setData(String data);
}
