package com.Lanretro.SymDiag.IpcClient;

import java.io.Closeable;
import java.io.File;
import java.net.URI;

/**
 * Wraps a native impersonation handle; ptr 0 means nothing to release, so close() is safe to call
 * even when impersonation never started.
 */
public class Impersonate implements Closeable {
	private long ptr;
	
	private native long createI(String username, String domain, String password, String tempPath);
	private native void closeI(long ptr);

	public Impersonate(String username, String domain, String password, String tempPath, int sessionId) {
		ptr = 0;
		if (Lib.isNullOrEmpty(domain)) {
			IpcClient.logToFile("Impersonate()", IpcCmds.EntryType.Info, "Not impersonating ", sessionId);
			return; // don't impersonate if domain is empty
		}
		// status is static, so the dll search runs only while it is NotTested; once it ends as
		// Linux or Loaded it is not repeated.
		if (status == Status.NotTested) {
			loadDll(sessionId);
		}
		if (status == Status.Loaded) {
			IpcClient.logToFile("Impersonate()", IpcCmds.EntryType.Info, "Calling createI()", sessionId);
			// An empty string replaces a null temp path, so the native call always receives a
			// string.
			ptr = createI(username, domain, password, Lib.isNullOrEmpty(tempPath) ? "" : tempPath);
		}
	}
	
	private void loadDll(int sessionId) {
        // decoded from the URL, so a folder such as "Program Files" is found as it is on disk
        String jar = new File(URI.create(Impersonate.class.getProtectionDomain().getCodeSource().getLocation().toString())).getPath();
        String path = findPath(jar);
        if (path == null) { // did we not find the dll
			IpcClient.logToFile("Impersonate.loadDll", IpcCmds.EntryType.Info, "Not loading the dll as running on Linux", sessionId);
        	status = Status.Linux;
        	return; // likely running on Linux
        }
		IpcClient.logToFile("Impersonate.loadDll", IpcCmds.EntryType.Info, "Loading Impersonation dll", sessionId);
    	// The name follows JVM bitness, e.g. JniCplus64.dll on a 64-bit JVM, but the search looks
    	// for jnicplus32.dll, so both must sit in the same folder.
    	System.load(Lib.combinePath(path, getFileName()));
    	status = Status.Loaded;
	}
	
	private static String getFileName() {
		return String.format("JniCplus%s.dll", System.getProperty("sun.arch.data.model"));
	}

	@Override
	public void close() {
		if (ptr == 0)
			return;
		closeI(ptr);
		// Reset so a second close() does not pass the same handle to closeI again.
		ptr = 0;
	}
	
	enum Status {
		NotTested,
		Linux,
		Loaded
	}

	// searches upward from the given path for the folder containing the dll
	private static final String FIND_DLL = "jnicplus32.dll";
	/**
	 * Walks upward from the jar location; a file path starts at its parent folder. The match is
	 * case-insensitive, and null is returned after the root.
	 */
	private static String findPath(String path) {
		File dir = new File(path);
		if (!dir.isDirectory())
			return findPath(dir.getParent());
		for(File file : dir.listFiles())
			if (   !file.isDirectory()
		        && file.toString().toLowerCase().endsWith(FIND_DLL))
		    	return file.getParent(); // where we found it
		// not found, recurse by moving to parent folder, if any
		String parent = dir.getParent();
		if (parent == null)
			return null;
		// return recursion
		return findPath(parent);
	}

	private static Status status = Status.NotTested;
}
