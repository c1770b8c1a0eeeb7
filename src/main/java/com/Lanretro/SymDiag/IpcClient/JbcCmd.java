/*
 * Sets JdbcSettings as its command type, then runs a JdbcQuery on itself.
 */
package com.Lanretro.SymDiag.IpcClient;

public class JbcCmd extends IpcCmd<JdbcSettings> {
	@Override
	protected void onRun() {
		setCmd(JdbcSettings.class);
		new JdbcQuery(this).execute();
	}
}
