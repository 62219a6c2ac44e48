package be.sollelix.proxy;

import be.sollelix.proxy.events.ProxyListener;
import be.sollelix.proxy.events.RequestHappenedEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.event.EventListenerList;

/**
 * Basic URL Proxy Server<br>
 * <br>
 * This class is invoked from the command line with the port you wish to run the
 * server on.<br>
 * ProxyThread objects are then created with the incoming client socket.
 * 
 */

public class JProxy extends Thread {
	public static String VERSION = "1.1";

	public static final int DEFAULT_PORT = 5555;

	public String DEFAULT_IPS_PORTS_DELIMITER = ",";

	private ServerSocket server = null;
	private int thisPort = DEFAULT_PORT; // Port JProxy runs on
	private String fwdServer = ""; // Forwarding web server
	private int _fwdPort = 0; // Forwarding web server port
	private int ptTimeout = 30000000; // Timeout for ProxyThread sockets

	public static final int DEFAULT_DEBUG_LEVEL = 1;
	private int debugLevel = 0; // 0 = no debug info
									// 1 = connections made/denied
									// 2 = connections with header information
	private PrintStream debugOut = System.out; // Whom JProxy sends the debug
												 // info

	private ArrayList<Integer> _ports = new ArrayList<Integer>();
	private ArrayList<String> _fixatedIps = new ArrayList<String>();
	private boolean _actionized;
	private boolean _saveDataAsBytes;
	private boolean _saveEntirelyAsBytes;
	private boolean _analyzeHTTPHeaders;

	String _saveFilename = null;
	public static String newline = System.getProperty("line.separator");
	public static String actionNamePrefix = "<!--";
	public static String actionNameSuffix = "-->";
	public static String emptyActionNamePlaceholder = JProxy.actionNamePrefix
			+ JProxy.actionNameSuffix;

	public int entriesWrittenSinceLastActionTitle; // only with actionized
													// data
	public int numberOfEntriesWritten; // in the entire file, not only the last
										// action!
	public int numberOfActions;
	public boolean paused = false;

	public int getForwardPort() {
		return this._fwdPort;
	}

	public void setForwardPort(int fwdPort) {
		this._fwdPort = fwdPort;
	}

	public ArrayList<Integer> getFixatedPorts() {
		return this._ports;
	}

	public void setFixatedPorts(ArrayList<Integer> ports) {
		this._ports = ports;
	}

	public void setFixatedPorts(String ports) {
		// Replaces the list rather than extending it. Entries that are not integers are reported
		// and skipped, so "80, x, 8080" gives [80, 8080].
		this._ports = new ArrayList<Integer>();

		for (String portString : ports.split(DEFAULT_IPS_PORTS_DELIMITER)) {
			try {
				this._ports.add(Integer.parseInt(portString.trim()));
			} catch (NumberFormatException ex) {
				System.out.println(portString + " is not a valid number.");
			}
		}
	}

	public ArrayList<String> getFixatedIps() {
		return this._fixatedIps;
	}

	public void setFixatedIps(ArrayList<String> ips) {
		// Host names are resolved to address strings, and only the first address per name is kept.
		// Entries that cannot be resolved are reported and dropped.
		ArrayList<String> convertedIps = new ArrayList<String>();
		for (String ipStr : ips) {
			try {
				InetAddress address = InetAddress.getByName(ipStr.trim());
				convertedIps.add(address.getHostAddress());
			} catch (UnknownHostException e) {
				System.out.println("Unknown host or invalid ip-adress: "
						+ ipStr);
			}
		}
		this._fixatedIps = convertedIps;
	}

	public void setFixatedIps(String ips) {
		ArrayList<String> convertedIps = new ArrayList<String>();
		for (String ipStr : ips.split(DEFAULT_IPS_PORTS_DELIMITER)) {
			try {
				// Unlike the list overload, this keeps every address a name resolves to.
				InetAddress[] addresses = InetAddress.getAllByName(ipStr
						.trim());
				for (InetAddress address : addresses) {
					String ip = address.getHostAddress();
					convertedIps.add(ip);
					System.out.println("Found ip-adress " + ip + " for host "
							+ ipStr);
				}
			} catch (UnknownHostException e) {
				System.out.println("Unknown host or invalid ip-adress: "
						+ ipStr);
			}
		}
		this._fixatedIps = convertedIps;
	}

	public boolean getActionized() {
		return this._actionized;
	}

	public void setActionized(boolean actionized) {
		this._actionized = actionized;
		if (this._actionized) {
			// Writes the "<!---->" placeholder line right away, and setActionTitle later replaces
			// it with the real name. The save filename must be set before this call, otherwise
			// nothing is written.
			saveToFile(emptyActionNamePlaceholder, false);
		}
	}

	public boolean getSaveDataAsBytes() {
		return this._saveDataAsBytes;
	}

	public void setSaveDataAsBytes(boolean saveDataAsBytes) {
		this._saveDataAsBytes = saveDataAsBytes;
		// Also sets a static flag on HTTPLogEntry, so the setting applies to every proxy in this
		// JVM.
		HTTPLogEntry.savePOSTdataAsBytes = saveDataAsBytes;
	}

	/**
	 * Completely encode each entry as list of bytes, in order to not crash on
	 * bad http requests
	 * 
	 * @return
	 */
	public boolean getSaveEntirelyAsBytes() {
		return this._saveEntirelyAsBytes;
	}

	/**
	 * Completely encode each entry as list of bytes, in order to not crash on
	 * bad http requests
	 * 
	 * @param saveEntirelyAsBytes
	 */
	public void setSaveEntirelyAsBytes(boolean saveEntirelyAsBytes) {
		this._saveEntirelyAsBytes = saveEntirelyAsBytes;
		HTTPLogEntry.saveCompletelyAsBytes = this._saveEntirelyAsBytes;

		// The two byte modes exclude each other, so enabling whole-entry bytes turns off data-only
		// bytes. Disabling it leaves the data-only flag as it was.
		if (_saveEntirelyAsBytes) {
			// this property was enforced, so change other one
			setSaveDataAsBytes(false);
		}
	}

	/**
	 * Change to false if you just want to save the body of the request
	 * 
	 * @param analyzeHttpHeaders
	 */
	public void setAnalyzeHTTPHeaders(boolean analyzeHttpHeaders) {
		this._analyzeHTTPHeaders = analyzeHttpHeaders;
	}

	public boolean getAnalyzeHTTPHeaders() {
		return this._analyzeHTTPHeaders;
	}

	/**
	 * main
	 * 
	 * Entry point into JProxy. If no string argument is specified the proxy
	 * will run on the DEFAULT_PORT. If a string argument is specified it will
	 * attempt to initialize to that port.
	 * 
	 * After things are initialized debug is turned on for JProxy.
	 * 
	 * An infinite loop is then created to keep the real thread alive. Other
	 * threads will do the proxy work.
	 * 
	 * @param args
	 *            Port (optional), Forwarding server and port (optional)
	 *            Forwarding server and port are both needed to override the
	 *            default.
	 */
	public static void main(String args[]) {
		// Choose a proxy / port to start jProxy

		int port = DEFAULT_PORT;
		String fwdProxyServer = "";
		int fwdProxyPort = 0;

		if (args.length > 0) {
			try {
				// An unparseable port is reported and DEFAULT_PORT is kept.
				port = Integer.parseInt(args[0]);
			} catch (NumberFormatException ex) {
				System.out.println(args[0]
						+ " is not a correct number for the port. "
						+ ex.getMessage());
			}
		}

		// Forwarding needs both a server and a port, so with exactly two arguments the second one
		// is ignored. A non-numeric third argument ends main with a NumberFormatException.
		if (args.length > 2) {
			fwdProxyServer = args[1];
			fwdProxyPort = Integer.parseInt(args[2]);
		}

		System.out.println("  **  Starting proxy on port " + port
				+ ". Press CTRL-C to end.  **\n");

		// Start JProxy with the default timeout on the ProxyThreads
		JProxy jp = new JProxy(port, fwdProxyServer, fwdProxyPort, 30000000);
		jp.setDebugLevel(DEFAULT_DEBUG_LEVEL, System.out);
		jp.start();

		// Run forever
		while (true) {
			try {
				Thread.sleep(3000);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Constructor with port argument
	 * 
	 * @param port
	 *            Port on which JProxy will run
	 */
	public JProxy(int port) {
		thisPort = port;
	}

	/**
	 * Constructor with port and forwarding server arguments
	 * 
	 * @param port
	 *            Port on which JProxy will run
	 * @param proxyServer
	 *            Default forwarding server
	 * @param proxyPort
	 *            Default forwarding port
	 */
	public JProxy(int port, String proxyServer, int proxyPort) {
		thisPort = port;
		fwdServer = proxyServer;
		_fwdPort = proxyPort;
	}

	/**
	 * Constructor with port, forwarding server, timeout
	 * 
	 * @param port
	 *            Port on which JProxy will run
	 * @param proxyServer
	 *            Default forwarding server
	 * @param proxyPort
	 *            Default forwarding port
	 * @param timeout
	 *            Timeout for ProxyThread
	 */
	public JProxy(int port, String proxyServer, int proxyPort, int timeout) {
		thisPort = port;
		fwdServer = proxyServer;
		_fwdPort = proxyPort;
		ptTimeout = timeout;
	}

	/**
	 * Set the filename to save produced log data into
	 * 
	 * @param filename
	 */
	public void setSaveFilename(String filename) {
		if (filename != null && !filename.isEmpty()) {
			this._saveFilename = filename;
		}
	}

	public void setConfigfile(String configFilename) {
		HTTPOutputFormat configuredFormat = HTTPOutputFormat
				.parseFormatFromFile(configFilename);
		if (configuredFormat == null) {
			configuredFormat = HTTPOutputFormat.getDefault();
			System.out
					.println("Taking default HTTPOutputFormat because "
							+ configFilename
							+ " could not been parsed.");
		} else {
			System.out.println("Parsed output format from " + configFilename
					+ ".");
		}
		HTTPLogEntry.OUTPUTFORMAT = configuredFormat;
	}

	public void setDebugLevel(int level) {
		setDebugLevel(level, System.out);
	}

	/**
	 * Sets the output level and sends it to output stream
	 * 
	 * <li>0 - none</li><li>1 - connections</li>
	 * <li>2 - connections and headers</li>
	 * 
	 * @param level
	 *            0,1,2
	 * @param out
	 *            Where the debug is sent
	 */
	public void setDebugLevel(int level, PrintStream out) {
		debugLevel = level;
		debugOut = out;
	}

	/**
	 * Returns the port that JProxy is running on
	 * 
	 * @return port
	 */
	public int getPort() {
		return this.thisPort;
	}

	/**
	 * If JProxy is running or not. Checks whether the server socket is set.
	 * 
	 * @return state The state of JProxy
	 */
	public boolean isRunning() {
		// server is assigned only in run() and cleared by close(), so this is false before binding
		// and after closing.
		if (server == null) {
			return false;
		}
		return true;
	}

	/**
	 * Close the server socket and null the object out Will return an error if
	 * not running
	 */
	public void close() {
		try {
			server.close();
			if (writer != null) {
				writer.close();
			}
		} catch (Exception e) {
			if (debugLevel > 0) {
				debugOut.println(e);
			}
		}
		// Cleared even if closing failed, so isRunning reports false afterwards. Exceptions are
		// printed only when debugLevel is above 0.
		server = null;
	}

	/**
	 * Overwriting the Thread run() method.
	 * 
	 * Sets up the ServerSocket. Starts ProxyThreads for each request.
	 * 
	 * It is started using Thread.start();
	 */
	public void run() {
		try {
			// Attempt to start the server up
			server = new ServerSocket(thisPort);

			if (debugLevel > 0) {
				debugOut.println("Started jProxy on port " + thisPort);
			}

			// Loop forever and spawn new ProxyThreads
			while (true) {
				// Wait for client connection (blocks)
				Socket client = server.accept();
				// Create a new ProxyThread with the requesting connection
				ProxyThread t = new ProxyThread(client, fwdServer, _fwdPort,
						this);
				// Pass on ProxyThread options
				t.setDebug(debugLevel, debugOut);
				t.setTimeout(ptTimeout);
				// Start the ProxyThread
				t.start();
			}

		} catch (BindException ex) {
			// A port that is already taken ends this thread with a RuntimeException instead of the
			// quiet close below.
			throw new RuntimeException("Could not start on port " + thisPort);
		} catch (Exception e) {
			if (debugLevel > 0) {
				debugOut.println("jProxy Thread error: " + e);
			}
			close();
		}
	}

	private FileWriter writer;
	protected boolean _appendToFile;

	public void saveToFile(String input, boolean isLogentry) {
		try {
			// Without a filename every write is dropped and the counters stay unchanged.
			if (_saveFilename == null) { // no filename to save to

			} else {
				if (writer == null) {
					// Opened lazily on the first write. _appendToFile matters only here, and when
					// it is false an existing file is truncated.
					writer = new FileWriter(_saveFilename, _appendToFile);
				}
				writer.write(input + newline);
				// Flushed after every line so the file is complete when setActionTitle rereads it.
				writer.flush();
				// Only log entries are counted; titles and placeholders are not.
				if (isLogentry) {
					this.numberOfEntriesWritten++;
					this.entriesWrittenSinceLastActionTitle++;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void saveBytesToFile(String ip, byte[] byteArr) {
		String result = "";
		// comma-separated list of the signed byte values
		int i;
		// Requires at least one byte, because the last byte is written after the loop. Bytes are
		// written as signed values, so {72, -1} gives "72,-1".
		for (i = 0; i < byteArr.length - 1; i++) {
			result += byteArr[i] + ",";
		}
		result += byteArr[i];

		// The line layout is ip, timestamp and byte list, joined by HTTPLogEntry.DELIMITER.
		saveToFile(ip + HTTPLogEntry.DELIMITER + new SimpleDateFormat(
				HTTPLogEntry.DATE_FORMAT).format(new Date())
				+ HTTPLogEntry.DELIMITER + result, true);
	}

	public boolean setActionTitle(String actionName) {
		if (!_actionized) {
			System.err
					.println("This proxy wasn't setup for actions. Action will not be saved.");
			return false;
		}

		// Needs _saveFilename to be set. The last extension is split off to build the temporary
		// name: "log.txt" gives "log-new.txt", "a.b.txt" gives "a.b-new.txt", and "log" gives
		// "log-new".
		String[] pieces = _saveFilename.split("[.]");
		String extension = pieces.length > 1 ? "."
				+ pieces[pieces.length - 1] : "";
		String baseName = _saveFilename.substring(0,
				_saveFilename.length() - extension.length());
		String newFilename = baseName.concat("-new") + extension;

		// Closed first so that everything written so far is on disk before the file is copied.
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e1) {
				System.err.println("Writer to file " + _saveFilename
						+ " could not been closed.");
			}
		}
		writer = null;

		// read the file line per line
		try {
			FileReader fileIn = new FileReader(_saveFilename);
			BufferedReader in = new BufferedReader(fileIn);

			File newFile = new File(newFilename);
			BufferedWriter out = new BufferedWriter(new FileWriter(newFile));
			String input = "";
			int lineCount = 0;
			while ((input = in.readLine()) != null) {
				// Every placeholder line gets this action's name. A fresh placeholder is then
				// appended below it for the next action.
				if (input.contentEquals(emptyActionNamePlaceholder)) {
					input = actionNamePrefix + actionName + actionNameSuffix;
				}
				out.write(input + newline);
				lineCount++;
			}
			out.write(emptyActionNamePlaceholder + newline);
			out.flush();

			fileIn.close();
			in.close();
			out.close();

			File oldFile = new File(_saveFilename);
			if (oldFile.delete()) {
				if (!newFile.renameTo(oldFile)) {
					System.err.println("New file could not been renamed to "
							+ _saveFilename);
					return false;
				}
			} else {
				System.err.println("Old file " + oldFile.getAbsolutePath()
						+ " could not been deleted. New file "
						+ newFile.getAbsolutePath() + " has been created.");
				// If the old file cannot be removed, logging continues in the new file, which
				// becomes the save file from now on.
				_saveFilename = newFile.getAbsolutePath();
			}

			// open the file for appending data
			writer = new FileWriter(_saveFilename, true);

			this.entriesWrittenSinceLastActionTitle = 0;
			this.numberOfActions++;
			return true;
		} catch (IOException e) {
			System.err.println("I/O Exception occurred: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Static, so all JProxy instances share these listeners and each listener receives events from
	 * every instance.
	 */
	static EventListenerList proxyListeners = new EventListenerList();

	public static void addListener(ProxyListener listener) {
		proxyListeners.add(ProxyListener.class, listener);
	}

	public static void removeListener(ProxyListener listener) {
		proxyListeners.remove(ProxyListener.class, listener);
	}

	public static void fireRequestFinishedEvent(RequestHappenedEvent event) {
		Object[] listeners = proxyListeners.getListenerList();
		// Each listener occupies two elements - the first is the listener class
		// and the second is the listener instance
		int numListeners = listeners.length;
		for (int i = 0; i < numListeners; i += 2) {
			if (listeners[i] == ProxyListener.class) {
				((ProxyListener) listeners[i + 1]).RequestFinished(event);
			}
		}
	}
}
