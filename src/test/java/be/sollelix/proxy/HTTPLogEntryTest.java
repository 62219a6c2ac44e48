/*
 * Checks HTTPLogEntry on requests parsed from raw bytes and on lines read back, with the default
 * column format and with a format file, on a body shorter than its Content-Length, and on POST
 * delimiter replacement. The replacement settings are static, so each test puts them back
 * afterwards.
 */
package be.sollelix.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPLogEntryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String D = HTTPLogEntry.DELIMITER;

	@After
	public void tearDown() {
		// Clears the static settings the delimiter test changes so they do not leak into the other
		// tests.
		HTTPLogEntry.replacePostChars = false;
		HTTPLogEntry.POST_DATA_SEARCH_DELIMITER = null;
		HTTPLogEntry.POST_DATA_DELIMITER = null;
	}

	private static HTTPLogEntry parse(String request) {
		// Each request is parsed with the same client and destination addresses.
		return new HTTPLogEntry().parse("10.0.0.1", "127.0.0.1", request.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void readsARecordedLineBack() {
		// The absolute URL gives relative path "/a/b", GET data "x=1" and host "localhost" without
		// the port.
		HTTPLogEntry recorded = parse("GET http://localhost:8000/a/b?x=1 HTTP/1.1\r\nHost: localhost:8000\r\n\r\n");
		HTTPLogEntry entry = HTTPLogEntry.parseToLogEntry(recorded.toString());
		assertEquals(HTTPLogEntry.HTTPMethodEnum.GET, entry.HTTPMethod);
		assertEquals("/a/b", entry.RelativeURL);
		assertEquals("x=1", entry.GETData);
		assertEquals("localhost", entry.Host);
		assertEquals(recorded.BeginDate, entry.BeginDate);
	}

	@Test
	public void readsALineBackByAFormatFile() throws Exception {
		File format = folder.newFile();
		Files.write(format.toPath(), "Method, RelativeUrl, Host".getBytes(StandardCharsets.UTF_8));
		// The format file names three columns, so a three-column line maps onto method, URL and
		// host.
		HTTPLogEntry entry = HTTPLogEntry.parseToLogEntry("POST" + D + "/x" + D + "host", format.getPath());
		assertEquals(HTTPLogEntry.HTTPMethodEnum.POST, entry.HTTPMethod);
		assertEquals("/x", entry.RelativeURL);
		assertEquals("host", entry.Host);
	}

	@Test
	public void lineWithOtherColumnCountGivesNull() {
		// The default format expects more columns than three, so the line is rejected.
		assertNull(HTTPLogEntry.parseToLogEntry("POST" + D + "/x" + D + "host"));
	}

	@Test
	public void bodyCutShortKeepsTheBytesReceived() {
		// Content-Length says 100 but only the 4 bytes "a=12" follow.
		HTTPLogEntry entry = parse("POST /p HTTP/1.1\r\nHost: localhost\r\nContent-Length: 100\r\n\r\na=12");
		assertEquals("a=12", entry.POSTData);
	}

	@Test
	public void postDelimiterIsReplacedOutsideTheSoapBodyOnly() {
		HTTPLogEntry.replacePostChars = true;
		HTTPLogEntry.POST_DATA_SEARCH_DELIMITER = ";";
		HTTPLogEntry.POST_DATA_DELIMITER = "|";
		// Semicolons outside the soap:Envelope become "|", the one inside stays: "a;b" gives
		// "a|b", "x;y" is kept and ";c" gives "|c".
		String body = "a;b<soap:Envelope>x;y</soap:Envelope>;c";
		HTTPLogEntry entry = parse("POST /s HTTP/1.1\r\nHost: localhost\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
		assertEquals("a|b<soap:Envelope>x;y</soap:Envelope>|c", entry.POSTData);
	}
}
