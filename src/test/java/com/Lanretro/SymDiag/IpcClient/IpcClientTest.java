/*
 * End-to-end tests that run the client through Host as a child process. They check both the
 * packets it writes and the entries in its debug log. The tests cover startup and shutdown, a
 * streamed query result with its Ack handshake, failures reported as Exception packets, and the
 * domain login path with and without a native library. Each test has a timeout, because a reply
 * that never comes would leave read blocked forever.
 */
package com.Lanretro.SymDiag.IpcClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IpcClientTest {
	private static final String H2 = "org.h2.Driver";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test(timeout = 30000)
	public void startsTakesKeepAliveAndEndsOnShutdown() throws Exception {
		try (Host host = new Host()) {
			// The first line the client writes must be a Started packet.
			assertEquals(IpcPacket.CmdType.Started, host.read().Cmd);
			host.write("{\"Cmd\":\"KeepAlive\"}");
			// An unknown DataType is only logged and sends nothing back, so the test goes straight
			// to shutdown.
			host.write("{\"Cmd\":\"Command\",\"SessionId\":3,\"DataType\":\"NoSuchCmd\",\"Data\":\"{}\"}");
			String log = host.shutdown();
			assertTrue(log, log.contains("Received KeepAlive"));
			assertTrue(log, log.contains("Error\tUnknown DataType: NoSuchCmd"));
			assertTrue(log, log.contains("Received Shutdown"));
		}
	}

	@Test(timeout = 30000)
	public void queryComesBackAsOneTableAndWaitsForAck() throws Exception {
		try (Host host = new Host()) {
			// Discards the Started packet.
			host.read();
			// The first row's text holds a quote, a backslash, a newline and a non-ASCII letter,
			// and the second row holds NULLs. Together these exercise the JSON string escaping and
			// null values.
			host.query(7, "sa", "", H2,
					"select * from (values (1, 'a\"b\\c' || char(10) || 'é', date '2026-12-17'), (2, null, null)) as t(id, name, born)");
			IpcPacket packet = host.read();
			assertEquals(packet.Data, IpcPacket.CmdType.Command, packet.Cmd);
			assertEquals(7, packet.SessionId);
			assertEquals("JdbcDataTable", packet.DataType);
			assertTrue(packet.IsDataJsonString);
			JsonObject table = Host.GSON.fromJson(packet.Data, JsonObject.class);
			// H2 reports unquoted aliases in upper case, hence ID, NAME and BORN.
			assertEquals("[{\"Name\":\"ID\",\"Type\":\"INTEGER\"},{\"Name\":\"NAME\",\"Type\":\"CHARACTER VARYING\"},{\"Name\":\"BORN\",\"Type\":\"DATE\"}]",
					table.get("Columns").toString());
			JsonArray rows = table.getAsJsonArray("Rows");
			assertEquals(2, rows.size());
			// Every value comes from getString, so the integer arrives as "1" and the date as its
			// ISO text.
			assertArrayEquals(new String[] { "1", "a\"b\\c\né", "2026-12-17" }, Host.GSON.fromJson(rows.get(0), String[].class));
			assertArrayEquals(new String[] { "2", null, null }, Host.GSON.fromJson(rows.get(1), String[].class));
			host.write("{\"Cmd\":\"Ack\",\"SessionId\":7}");
			// The second Ack for session 7 finds no waiting command, so it is logged as unmapped.
			host.write("{\"Cmd\":\"Ack\",\"SessionId\":7}");
			String log = host.shutdown();
			// the command ends only after its Ack
			assertTrue(log, log.indexOf("Received mapped Ack Cmd") < log.indexOf("JdbcQuery.execute.4"));
			assertTrue(log, log.contains("Received unmapped Ack Cmd"));
		}
	}

	@Test(timeout = 30000)
	public void failuresComeBackAsExceptionPackets() throws Exception {
		try (Host host = new Host()) {
			host.read();
			// Three failures: a SQL syntax error, a null Username, and a driver class that cannot
			// be loaded.
			host.query(1, "sa", "", H2, "selec 1");
			host.query(2, null, "", H2, "select 1");
			host.query(3, "sa", "", "org.example.NoSuchDriver", "select 1");
			Map<Integer, IpcClientJavaException> errors = new HashMap<>();
			// Each command runs on its own thread and the replies can arrive in any order, so the
			// errors are keyed by SessionId.
			for (int i = 0; i < 3; i++) {
				IpcPacket packet = host.read();
				assertEquals(IpcPacket.CmdType.Exception, packet.Cmd);
				assertEquals("IpcClientJavaException", packet.DataType);
				errors.put(packet.SessionId, Host.GSON.fromJson(packet.Data, IpcClientJavaException.class));
			}
			assertTrue(errors.get(1).Message, errors.get(1).Message.contains("Syntax error"));
			assertEquals("SQLException does not send StackTrace", errors.get(1).Exception);
			assertTrue(errors.get(2).Message, errors.get(2).Message.contains("Username"));
			assertTrue(errors.get(2).Exception, errors.get(2).Exception.contains("NullPointerException"));
			// For a missing driver class, the message is just the class name.
			assertEquals("org.example.NoSuchDriver", errors.get(3).Message);
			// the failed query's connection was closed, so only this query's session is left
			host.query(4, "sa", "", H2, "select count(*) from information_schema.sessions");
			// Rows must be exactly one row, and the count in it, read as a string, is "1".
			assertEquals("[[\"1\"]]", Host.GSON.fromJson(host.read().Data, JsonObject.class).get("Rows").toString());
			host.write("{\"Cmd\":\"Ack\",\"SessionId\":4}");
			host.shutdown();
		}
	}

	@Test(timeout = 30000)
	public void domainLoginWithoutLibraryConnectsWithUrlAlone() throws Exception {
		try (Host host = new Host()) {
			host.read();
			// A non-empty Domain takes the domain login path.
			host.query(5, "someone", "CORP", H2, "select current_user");
			IpcPacket packet = host.read();
			assertEquals("JdbcDataTable", packet.DataType);
			// the Url alone logs H2 in as its default, empty user, not as Username
			assertEquals("[[\"\"]]", Host.GSON.fromJson(packet.Data, JsonObject.class).get("Rows").toString());
			host.write("{\"Cmd\":\"Ack\",\"SessionId\":5}");
			String log = host.shutdown();
			assertTrue(log, log.contains("Not loading the dll as running on Linux"));
			assertTrue(log, log.contains("Calling DriverManager.getConnection(Url)\t"));
		}
	}

	@Test(timeout = 30000)
	public void domainLoginFindsTheLibraryAboveAFolderWithASpace() throws Exception {
		// Impersonate is loaded from a copy under a folder with a space, with a library file above it
		Path dir = temp.newFolder("with space").toPath();
		Path classes = Files.createDirectories(dir.resolve("classes/com/Lanretro/SymDiag/IpcClient"));
		// Folder that holds the compiled Impersonate classes, which are copied from here.
		Path from = Paths.get(Impersonate.class.getResource("Impersonate.class").toURI()).getParent();
		for (String name : new String[] { "Impersonate.class", "Impersonate$Status.class" })
			Files.copy(from.resolve(name), classes.resolve(name));
		// An empty library file goes in the folder with the space, one level above classes.
		Files.createFile(dir.resolve("jnicplus32.dll"));
		// The copy comes first on the class path, so Impersonate loads from under the folder with
		// the space.
		try (Host host = new Host(dir.resolve("classes") + File.pathSeparator + System.getProperty("java.class.path"))) {
			host.read();
			host.query(5, "someone", "CORP", H2, "select 1");
			// the empty library then fails to load on the command's thread, so no packet comes back
			while (!host.readLog().contains("Impersonate.loadDll"))
				Thread.sleep(100);
			String log = host.shutdown();
			assertTrue(log, log.contains("Loading Impersonation dll"));
		}
	}
}
