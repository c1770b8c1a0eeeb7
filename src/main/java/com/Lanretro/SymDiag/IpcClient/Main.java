package com.Lanretro.SymDiag.IpcClient;

/**
 * Start of the program; the one optional argument is the debug log path.
 */
public class Main {
	public static void main(String[] args) {
		new IpcClient().Run(args);
		// The thread reading stdin would otherwise keep the process alive.
		System.exit(0);
	}
}
