/*
 * Rewrites a log file so that entries are ordered by request timestamp within each block between
 * action-title lines, which start with "<!--". Each block is buffered in the static requests
 * vector. It is then parsed into HTTPLogEntry objects that carry the parsed timestamp in BeginDate
 * and the raw line in POSTData, sorted by EntryComparator and written out. Title lines are copied
 * unchanged and close the block before them, so no entry moves across a title. Unless given, the
 * timestamp column is the Date position in the default HTTPOutputFormat.
 */
package be.sollelix.proxy;

import be.sollelix.proxy.HttpItem.HTTP;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Pattern;

public final class ProxyLogSorter {
	/**
	 * Reset at the start, after every block, at the end and on failure.
	 */
	public static Vector<String> requests = new Vector<String>();
	/**
	 * A timestamp column that does not match this pattern turns its line into an "EXCEPTION: ..."
	 * line.
	 */
	public static String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss.SSS";
	public static String actionNamePrefix = "<!--";

	public final static void sortLogfileByRequestTimestamp(
			String fileLocation, String sortedFileLocation) throws Exception {
		int timestampIndex = HTTPOutputFormat.findHTTPIndexInOutputFormat(
				HTTP.Date, HTTPOutputFormat.getDefault());
		sortLogfileByRequestTimestamp(fileLocation, sortedFileLocation,
				timestampIndex, HTTPLogEntry.DELIMITER);
	}

	public final static void sortLogfileByRequestTimestamp(
			String fileLocation, String sortedFileLocation, String delimiter) throws Exception {
		int timestampIndex = HTTPOutputFormat.findHTTPIndexInOutputFormat(
				HTTP.Date, HTTPOutputFormat.getDefault());
		sortLogfileByRequestTimestamp(fileLocation, sortedFileLocation,
				timestampIndex, delimiter);
	}

	/**
	 * Any failure is rethrown as a plain Exception carrying only the original message. Output
	 * lines end with "\n" whatever the platform separator is.
	 */
	public final static void sortLogfileByRequestTimestamp(
			String fileLocation, String sortedFileLocation, int timestampIndex,
			String delimiter) throws Exception {
		// read the file line per line
		try {
			Vector<HTTPLogEntry> entries;
			requests = new Vector<String>();
			FileReader fileIn = new FileReader(fileLocation);
			BufferedReader in = new BufferedReader(fileIn);

			FileWriter writer = null;
			try {
				// Truncates an existing file at this path.
				writer = new FileWriter(sortedFileLocation);
			} catch (FileNotFoundException ex) {
				in.close();
				throw new Exception("Error when accessing "
						+ sortedFileLocation + ": " + ex.getMessage());
			}
			BufferedWriter out = new BufferedWriter(writer);

			String input = "";
			while ((input = in.readLine()) != null) {
				if (input.startsWith(actionNamePrefix)) {
					// write old entries sorted
					if (requests.size() > 0) {
						entries = parseRequestStrings(requests, timestampIndex,
								delimiter);
						// Collections.sort is stable, so entries with equal timestamps keep their
						// order from the file.
						Collections.sort(entries, new EntryComparator());

						for (HTTPLogEntry entry : entries) {
							// POSTData holds the whole original line here, not request data.
							out.write(entry.POSTData + "\n");

						}
					}
					// write title of new action as normal string
					out.write(input + "\n");
					// reset entries
					requests = new Vector<String>();
				} else {
					requests.add(input);
				}
			}
			fileIn.close();
			in.close();

			// write last sorted entries
			if (requests.size() > 0) {
				entries = parseRequestStrings(requests, timestampIndex,
						delimiter);
				Collections.sort(entries, new EntryComparator());

				for (HTTPLogEntry entry : entries) {
					out.write(entry.POSTData + "\n");
				}
			}

			out.close();
			writer.close();
			requests = new Vector<String>();

		} catch (Exception ex) {
			requests = new Vector<String>();
			throw new Exception("Exception happened in ProxyLogSorter: "
					+ ex.getMessage());
		}
	}

	/**
	 * Orders entries by ascending BeginDate.
	 */
	public static class EntryComparator implements Comparator<HTTPLogEntry> {
		public int compare(HTTPLogEntry entry1, HTTPLogEntry entry2) {
			return entry1.BeginDate.compareTo(entry2.BeginDate);
		}
	}

	public static Vector<HTTPLogEntry> parseRequestStrings(
			Vector<String> entries, int timestampIndex, String delimiter) {
		Vector<HTTPLogEntry> v = new Vector<HTTPLogEntry>();
		for (String clientEntry : entries) {
			// Pattern.quote makes the delimiter literal. A line with fewer than timestampIndex+1
			// parts throws ArrayIndexOutOfBoundsException, which reaches the caller's catch and is
			// rethrown.
			String[] parts = clientEntry.split(Pattern.quote(delimiter));

			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			Date timestamp = new Date();
			try {
				timestamp = sdf.parse(parts[timestampIndex].trim());
				HTTPLogEntry entry = new HTTPLogEntry();
				entry.BeginDate = timestamp;
				entry.POSTData = clientEntry;
				v.add(entry);
			} catch (ParseException e) {
				// An unparseable timestamp gets the current time, which is later than any logged
				// past time, so such lines sort to the end of their block.
				HTTPLogEntry entry = new HTTPLogEntry();
				entry.BeginDate = new Date();
				entry.POSTData = "EXCEPTION: "
						+ e.getMessage()
						+ ". It is possible the entry contains the chosen delimiter among in his values. Original entry: "
						+ clientEntry;
				v.add(entry);
			}
		}
		return v;
	}
}
