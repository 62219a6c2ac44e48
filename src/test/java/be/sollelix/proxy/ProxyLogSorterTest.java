/*
 * ProxyLogSorter.sortLogfileByRequestTimestamp orders request lines by date inside each
 * "<!--name-->" block while markers stay where they are. A line whose date does not parse is
 * written at the very end, prefixed with "EXCEPTION:". The input mixes two blocks, one unsorted
 * pair, one bad date and a time that sorts before another block's lines.
 */
package be.sollelix.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProxyLogSorterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A line in the default format.
	 */
	private static String line(String url, String date) {
		String d = HTTPLogEntry.DELIMITER;
		// Twelve columns: URL, method, four more, client and destination addresses, host, then the
		// date twice.
		return url + d + "GET" + d + d + d + d + "agent" + d + d + "10.0.0.1" + d + "127.0.0.1" + d + "localhost" + d + date + d + date;
	}

	@Test
	public void sortsByDateWithinEachAction() throws Exception {
		File log = folder.newFile("log.txt");
		File sorted = new File(folder.getRoot(), "sorted.txt");
		Files.write(log.toPath(), Arrays.asList("<!--first-->",
				line("/b", "01/02/2020 10:00:02.000"),
				line("/a", "01/02/2020 10:00:01.000"),
				"<!--second-->",
				line("/bad", "not a date"),
				line("/d", "01/02/2020 10:00:04.000"),
				line("/c", "01/02/2020 09:59:59.999")));

		ProxyLogSorter.sortLogfileByRequestTimestamp(log.getPath(), sorted.getPath());

		List<String> lines = Files.readAllLines(sorted.toPath());
		// Two markers, four sorted lines and one error line.
		assertEquals(7, lines.size());
		assertEquals("<!--first-->", lines.get(0));
		assertEquals(line("/a", "01/02/2020 10:00:01.000"), lines.get(1));
		assertEquals(line("/b", "01/02/2020 10:00:02.000"), lines.get(2));
		assertEquals("<!--second-->", lines.get(3));
		// "/c" at 09:59:59.999 moves ahead of "/d" but stays in the second block, even though it
		// is earlier than both first-block lines.
		assertEquals(line("/c", "01/02/2020 09:59:59.999"), lines.get(4));
		assertEquals(line("/d", "01/02/2020 10:00:04.000"), lines.get(5));
		// The bad line leaves its block and ends the file.
		assertTrue(lines.get(6).startsWith("EXCEPTION:"));
		assertTrue(lines.get(6).endsWith(line("/bad", "not a date")));
	}
}
