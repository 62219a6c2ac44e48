/*
 * Describes the column order of a delimited log line as an ordered list of HTTP item types, and
 * renders a set of HttpItems into one line in that order. A format is either the fixed default
 * sequence, built lazily by getDefault, or one read from a file whose single line names the types.
 * findHTTPIndexInOutputFormat gives the column position of a type, which ProxyLogSorter uses to
 * find the timestamp column in stored lines.
 */
package be.sollelix.proxy;

import be.sollelix.proxy.HttpItem.HTTP;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class HTTPOutputFormat {

	/**
	 * Column order of the output; parseFormatFromFile and findHTTPIndexInOutputFormat read and
	 * fill it directly rather than through an accessor.
	 */
	Vector<HTTP> FormatSequence;
	private static HTTPOutputFormat DEFAULT = null;
	private static String DEFAULT_OUTPUTFORMAT_DELIMITER = ",";

	private String _outputformatFilename = "not_set";
	private String _delimiter;

	/**
	 * Built once and then shared. In this order Date sits at index 10, so
	 * findHTTPIndexInOutputFormat(Date, getDefault()) returns 10.
	 */
	public static HTTPOutputFormat getDefault() {
		if (DEFAULT == null) {
			Vector<HTTP> v = new Vector<HTTP>();
			v.add(HTTP.RelativeUrl);
			v.add(HTTP.Method);
			v.add(HTTP.GETdata);
			v.add(HTTP.POSTdata);
			v.add(HTTP.Cookies);
			v.add(HTTP.Agent);
			v.add(HTTP.RequestContentType);
			v.add(HTTP.SourceIp);
			v.add(HTTP.DestinationIp);
			v.add(HTTP.Host);
			v.add(HTTP.Date);
			v.add(HTTP.EndDate);
			DEFAULT = new HTTPOutputFormat(v);
		}
		return DEFAULT;
	}

	public String getOutputFormatFilename() {
		return _outputformatFilename;
	}

	public String getDelimiter() {
		return _delimiter;
	}

	/**
	 * Leaves _delimiter null and the filename as "not_set".
	 */
	public HTTPOutputFormat(Vector<HTTP> formatSequence) {
		this.FormatSequence = formatSequence;
	}

	public HTTPOutputFormat(Vector<HTTP> formatSequence, String filename,
			String delimiter) {
		this.FormatSequence = formatSequence;
		this._outputformatFilename = filename;
		this._delimiter = delimiter;
	}

	public String ParseToFormat(Vector<HttpItem> items) {
		// Joins with ";" whatever delimiter the format was loaded with.
		return ParseToFormat(items, ";");
	}

	/**
	 * Builds one line with a column for each FormatSequence entry, using the first item of that
	 * type. A missing type leaves its column empty. Example: with sequence [RelativeUrl, Method,
	 * Host], items "/a" for RelativeUrl and "h" for Host, and delimiter ";", the result is
	 * "/a;;h".
	 */
	public String ParseToFormat(Vector<HttpItem> items, String delimiter) {
		String output = "";
		for (int i = 0; i < FormatSequence.size(); i++) {
			HTTP http = FormatSequence.get(i);
			boolean found = false;
			for (HttpItem item : items) {
				if (item.getHTTP().equals(http)) {
					found = true;
					if (i == 0) {
						output += item.getData();
					} else {
						output += delimiter + item.getData();
					}
					break;
				}
			}
			// The first column never gets a leading delimiter, so each column after it adds
			// exactly one delimiter and the line always has FormatSequence.size() columns.
			if (!found && i > 0)
				output += delimiter;
		}
		return output;
	}

	public static HTTPOutputFormat parseFormatFromFile(String filename) {
		return parseFormatFromFile(filename, DEFAULT_OUTPUTFORMAT_DELIMITER);
	}

	/**
	 * Only the first line is read. Any name that is not an HTTP constant, or an empty file, makes
	 * it return null. An IOException after the format object exists returns that partly filled
	 * format.
	 */
	public static HTTPOutputFormat parseFormatFromFile(String filename,
			String delimiter) {
		HTTPOutputFormat format = null;
		try {
			File file = new File(filename);
			if (!file.exists() || !file.canRead()) {
				System.out
						.println(filename
								+ " does not exists or can not been read. Could not been parsed to a HTTP Outputformat.");
				return null;
			}
			format = new HTTPOutputFormat(new Vector<HTTP>(), filename,
					delimiter);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			// there should be only one line
			String input = reader.readLine();
			reader.close();
			if (input != null) {
				// String.split takes a regular expression, so a delimiter with regex
				// metacharacters is not matched literally.
				String[] pieces = input.split(delimiter);
				for (String piece : pieces) {
					try {
						format.FormatSequence
								.add(HTTP.valueOf(piece.trim()));
					} catch (IllegalArgumentException ex) {
						System.out.println(piece
								+ " has not been recognized. Operation aborted.");
						return null;
					}
				}
				return format;
			} else {
				return null;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return format;
	}

	/**
	 * Returns -1 when the type is not in the sequence.
	 */
	public static int findHTTPIndexInOutputFormat(HttpItem.HTTP http,
			HTTPOutputFormat outputFormat) {
		return outputFormat.FormatSequence.indexOf(http);
	}

}
