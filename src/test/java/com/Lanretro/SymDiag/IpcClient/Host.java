/*
 * Test helper that starts Main in a separate JVM. It writes one JSON packet per line to the
 * child's stdin and parses each stdout line back into an IpcPacket. The debug log is a temp file,
 * so tests can read its entries once the process ends. close kills the process even if Shutdown
 * was never sent, and it deletes the log.
 */
package com.Lanretro.SymDiag.IpcClient;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host: starts Main as a child process with a debug log and talks to it over its
 * stdin and stdout.
 */
class Host implements AutoCloseable {
	static final Gson GSON = new Gson();
	final File log;
	private final Process process;
	private final Writer in;
	private final BufferedReader out;

	Host() throws IOException {
		// Defaults to the test JVM's own class path, so the child finds Main and the H2 driver.
		this(System.getProperty("java.class.path"));
	}

	Host(String classPath) throws IOException {
		log = File.createTempFile("ipcclient", ".log");
		// The child's stderr goes straight to the test's stderr, so a full, unread pipe can never
		// block the child.
		process = new ProcessBuilder("java", "-cp", classPath,
				Main.class.getName(), log.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
	}

	void write(String line) throws IOException {
		in.write(line + "\n");
		// Without this flush, the line can stay buffered and the child never sees the packet.
		in.flush();
	}

	/** A JbcCmd Command packet against an H2 in-memory Url. */
	void query(int sessionId, String username, String domain, String driver, String sql) throws IOException {
		JdbcSettings settings = new JdbcSettings();
		settings.Driver = driver;
		settings.Url = "jdbc:h2:mem:test";
		settings.Username = username;
		settings.Password = "";
		settings.Domain = domain;
		settings.Sql = sql;
		IpcPacket packet = new IpcPacket();
		packet.Cmd = IpcPacket.CmdType.Command;
		packet.SessionId = sessionId;
		packet.DataType = "JbcCmd";
		// Data is a JSON string inside the packet's JSON, so the settings are serialized twice.
		packet.Data = GSON.toJson(settings);
		write(GSON.toJson(packet));
	}

	IpcPacket read() throws IOException {
		return GSON.fromJson(out.readLine(), IpcPacket.class);
	}

	/** Sends Shutdown and returns the debug log once the process has ended. */
	String shutdown() throws Exception {
		write("{\"Cmd\":\"Shutdown\"}");
		if (!process.waitFor(10, TimeUnit.SECONDS))
			throw new AssertionError("process did not end on Shutdown");
		return readLog();
	}

	String readLog() throws IOException {
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}

	@Override
	public void close() {
		process.destroyForcibly();
		log.delete();
	}
}
