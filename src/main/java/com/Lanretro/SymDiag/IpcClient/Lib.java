/*
 * Static helpers that test a string for null or empty and join a folder and file name into a path.
 */
package com.Lanretro.SymDiag.IpcClient;

import java.io.File;

public class Lib {
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static String combinePath(String folder, String file) {
		return new File(folder, file).getPath();
	}
}
