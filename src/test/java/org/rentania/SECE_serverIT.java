/*
 * Integration tests that drive the running servlet over HTTP and check its effects in the
 * SECE.devices table, in the HTML listing it returns, and in a log file. Each test builds a JSON
 * service record with service(), sends it with send(), then inspects rows through sql(), which
 * opens a fresh JDBC connection on each call. Every row a test creates has a name starting "it-",
 * and the cleanup relies on that prefix.
 */
package org.rentania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Runs against SECE_server as mvn verify serves it (jetty-maven-plugin, localhost:8080) and the MariaDB of db/setup.sh.
class SECE_serverIT {
	static final String DB = "jdbc:mysql://localhost/SECE?user=root&password=DB_PASSWORD";

	/**
	 * Runs after each test, including failing ones, and deletes every "it-" row so later tests can
	 * reuse "it-lamp" without finding a leftover row.
	 */
	@AfterEach
	void removeTestRows() throws SQLException {
		sql("DELETE FROM SECE.devices WHERE ServiceName LIKE ?", "it-%");
	}

	@Test
	void registerAddsRowAndListsItAsAdd() throws Exception {
		String page = send(service("it-lamp", "1"));
		assertEquals(1, sql("SELECT count(*) FROM SECE.devices WHERE ServiceName = ? AND ServiceState = '1'", "it-lamp"));
		// The expected cells follow the fields from service(): name, IP, host, port, and state "1"
		// rendered as ADD.
		assertTrue(page.contains("<td WIDTH=\"40%\">it-lamp</td>\n<td WIDTH=\"20%\">10.0.0.5</td>\n"
				+ "<td WIDTH=\"20%\">lamp-host</td>\n<td WIDTH=\"10%\">8081</td>\n<td WIDTH=\"10%\">ADD</td>"), page);
	}

	@Test
	void concurrentRegistrationsEachStoreTheirOwnRow() throws Exception {
		List<Callable<String>> posts = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			String body = service("it-lamp" + i, "1");
			posts.add(() -> send(body));
		}
		// Twenty threads for twenty posts lets every request run at once; page.get() rethrows any
		// exception from send, so a failed request fails the test.
		ExecutorService pool = Executors.newFixedThreadPool(20);
		for (Future<String> page : pool.invokeAll(posts))
			page.get();
		pool.shutdown();
		for (int i = 0; i < 20; i++)
			assertEquals(1, sql("SELECT count(*) FROM SECE.devices WHERE ServiceName = ?", "it-lamp" + i));
	}

	@Test
	void requestsCloseTheirDatabaseConnection() throws Exception {
		String connected = "SELECT VARIABLE_VALUE FROM information_schema.GLOBAL_STATUS WHERE VARIABLE_NAME = ?";
		int before = sql(connected, "THREADS_CONNECTED");
		for (int i = 0; i < 10; i++)
			send(null);
		// THREADS_CONNECTED counts connections across the whole server, so the check allows slack
		// for other clients. For example, with 12 before, up to 16 passes, while ten requests that
		// each leave a connection open would reach 22.
		assertTrue(sql(connected, "THREADS_CONNECTED") < before + 5);
	}

	@Test
	void deregisterRemovesRowAndListing() throws Exception {
		send(service("it-lamp", "1"));
		String page = send(service("it-lamp", "0"));
		assertEquals(0, sql("SELECT count(*) FROM SECE.devices WHERE ServiceName = ?", "it-lamp"));
		assertFalse(page.contains("it-lamp"), page);
	}

	@Test
	void duplicateRegistrationKeepsOneRow() throws Exception {
		send(service("it-lamp", "1"));
		send(service("it-lamp", "1"));
		assertEquals(1, sql("SELECT count(*) FROM SECE.devices WHERE ServiceName = ?", "it-lamp"));
	}

	@Test
	void emptyBodyListsServicesThatAreUpEscaped() throws Exception {
		// The angle brackets in the name check that the listing escapes them as &lt; and &gt;.
		send(service("it-<lamp>", "1"));
		// The row is inserted directly with state '0' to show the listing filters it out; its
		// "it-" prefix still lets the cleanup remove it.
		sql("INSERT INTO SECE.devices VALUES (?, 'light', '10.0.0.6', 'down-host', '8082', '0')", "it-down");
		String page = send(null);
		assertTrue(page.contains("<td WIDTH=\"40%\">it-&lt;lamp&gt;</td>"), page);
		assertFalse(page.contains("it-down"), page);
	}

	@Test
	void requestIsAppendedToSecurityLog() throws Exception {
		Path log = Paths.get("C:\\Users\\alex\\AIS\\SECE\\securitydata.txt");
		// Records the log size before the request so that only the appended text is matched.
		long before = Files.exists(log) ? Files.size(log) : 0;
		String body = service("it-lamp", "1");
		send(body);
		String added = new String(Files.readAllBytes(log), StandardCharsets.UTF_8).substring((int) before);
		// The expected block is a leading newline, then the loopback address, any port, a content
		// length equal to the body's length (the body is all ASCII), and a closing line of dashes.
		assertTrue(added.matches("\nRemote Address : 127\\.0\\.0\\.1\nRemote Port : \\d+\nContent Length : "
				+ body.length() + "\n-+"), added);
	}

	@Test
	void malformedJsonAnswersParserError() throws Exception {
		// The parser reports the 'b' at index 1, the first character after the brace.
		assertTrue(send("{bad").contains("Unexpected character (b) at position 1."));
	}

	static String service(String name, String state) {
		return "{\"ServiceName\":\"" + name + "\",\"ServiceType\":\"light\",\"ServiceIP\":\"10.0.0.5\","
				+ "\"HostName\":\"lamp-host\",\"PORT\":8081,\"ServiceState\":\"" + state + "\"}";
	}

	// POSTs the body, or GETs with none, and returns the page.
	static String send(String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:8080/sece_server").openConnection();
		if (body != null) {
			// setDoOutput switches HttpURLConnection from GET to POST.
			con.setDoOutput(true);
			con.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		// The "\A" delimiter makes Scanner return the whole stream as one token; an empty response
		// gives "".
		try (Scanner s = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	// Runs one statement: a query's first number, or an update's row count.
	static int sql(String query, String... values) throws SQLException {
		try (Connection c = DriverManager.getConnection(DB); PreparedStatement ps = c.prepareStatement(query)) {
			for (int i = 0; i < values.length; i++)
				ps.setString(i + 1, values[i]);
			// execute() returns false when the statement produced an update count rather than a
			// result set.
			if (!ps.execute())
				return ps.getUpdateCount();
			ResultSet rs = ps.getResultSet();
			// Assumes the query returns at least one row, which count(*) always does.
			rs.next();
			return rs.getInt(1);
		}
	}
}
