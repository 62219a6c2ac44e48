/*
 * Shows that JProxy.setConfigfile replaces the static HTTPLogEntry.OUTPUTFORMAT that toString
 * uses, and that a missing file or an unknown column name leaves the default instance in place.
 * tearDown restores the default so other tests see it.
 */
package be.sollelix.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPOutputFormatTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		HTTPLogEntry.OUTPUTFORMAT = HTTPOutputFormat.getDefault();
	}

	private String formatFile(String content) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	@Test
	public void formatFileChoosesTheColumns() throws Exception {
		// The proxy is never started; it serves only to load the format file.
		new JProxy(0).setConfigfile(formatFile("Method, RelativeUrl, Host"));
		HTTPLogEntry entry = new HTTPLogEntry().parse("10.0.0.1", "127.0.0.1",
				"GET http://localhost:8000/a HTTP/1.1\r\nHost: localhost:8000\r\n\r\n".getBytes(StandardCharsets.UTF_8));
		String d = HTTPLogEntry.DELIMITER;
		assertEquals("GET" + d + "/a" + d + "localhost", entry.toString());
		// a first column that the entry has no value for stays empty
		new JProxy(0).setConfigfile(formatFile("Empty, Method, Host"));
		assertEquals(d + "GET" + d + "localhost", entry.toString());
	}

	@Test
	public void missingFileOrUnknownNameKeepsTheDefault() throws Exception {
		JProxy proxy = new JProxy(0);
		proxy.setConfigfile(new File(folder.getRoot(), "missing.txt").getPath());
		// assertSame checks that the very default instance is kept, not an equal copy.
		assertSame(HTTPOutputFormat.getDefault(), HTTPLogEntry.OUTPUTFORMAT);
		// "Url" is not a known column, so the whole file is rejected.
		proxy.setConfigfile(formatFile("Method, Url"));
		assertSame(HTTPOutputFormat.getDefault(), HTTPLogEntry.OUTPUTFORMAT);
	}
}
