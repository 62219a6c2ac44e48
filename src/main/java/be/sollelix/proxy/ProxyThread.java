package be.sollelix.proxy;

import be.sollelix.proxy.events.RequestHappenedEvent;
import be.sollelix.proxy.events.RequestHappenedEvent.StatusCode;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * Handles one client connection of JProxy.<br>
 * <br>
 * Reads one request, relays it to the web server (or to the forwarding proxy),
 * relays the answer back to the client, records the request the way the parent
 * JProxy is set up and tells the listeners about it.
 * 
 */
public class ProxyThread extends Thread {
	private static final String CRLF = "\r\n";
	// headers are read and rewritten byte for byte
	private static final Charset HEADER_CHARSET = Charset.forName("ISO-8859-1");
	private static final Charset TEXT_CHARSET = Charset.forName("UTF-8");

	private Socket _client;
	private Socket _server;
	private String _fwdServer;
	private int _fwdPort;
	private JProxy _parent;
	private int _debugLevel = 0;
	private PrintStream _debugOut = System.out;
	private int _timeout = 0;

	private byte[] _requestBytes = new byte[0];
	private String[] _requestHeaders = { "" };
	private ByteArrayOutputStream _response = new ByteArrayOutputStream();

	/**
	 * @param client
	 *            Socket of the requesting client
	 * @param fwdServer
	 *            Forwarding proxy, empty to connect to the web server itself
	 * @param fwdPort
	 *            Forwarding proxy port
	 * @param parent
	 *            JProxy whose settings tell what is recorded
	 */
	public ProxyThread(Socket client, String fwdServer, int fwdPort,
			JProxy parent) {
		_client = client;
		_fwdServer = fwdServer;
		_fwdPort = fwdPort;
		_parent = parent;
	}

	/**
	 * @param level
	 *            0 - none, 1 - one line per request, 2 - with headers
	 * @param out
	 *            Where the debug is sent
	 */
	public void setDebug(int level, PrintStream out) {
		_debugLevel = level;
		_debugOut = out;
	}

	/**
	 * @param timeout
	 *            Read timeout of the client and server sockets, in ms
	 */
	public void setTimeout(int timeout) {
		_timeout = timeout;
	}

	public void run() {
		StatusCode status;
		try {
			status = relay();
		} catch (IOException e) {
			if (_debugLevel > 0) {
				_debugOut.println("ProxyThread error: " + e);
			}
			status = StatusCode.Discarded;
		} finally {
			close(_client);
			close(_server);
		}

		byte[] responseBytes = _response.toByteArray();
		String[] responseHeaders = new String(responseBytes, HEADER_CHARSET)
				.split(CRLF + CRLF)[0].split(CRLF);
		JProxy.fireRequestFinishedEvent(new RequestHappenedEvent(_parent,
				status, new String(_requestBytes, TEXT_CHARSET), new String(
						responseBytes, TEXT_CHARSET), responseBytes, parseInt(
						header(responseHeaders, "Content-Length"), -1), header(
						responseHeaders, "Content-Encoding"), header(
						responseHeaders, "Content-Type"), _requestBytes,
				parseInt(header(_requestHeaders, "Content-Length"), 0),
				header(_requestHeaders, "Content-Type")));
	}

	/**
	 * Reads the request, relays it and its answer, and records it.
	 * 
	 * @return status of the request
	 * @throws IOException
	 *             when the server can not be reached or a connection breaks
	 */
	private StatusCode relay() throws IOException {
		_client.setSoTimeout(_timeout);
		InputStream clientIn = new BufferedInputStream(_client.getInputStream());
		byte[] head = readHead(clientIn);
		_requestHeaders = new String(head, HEADER_CHARSET).split(CRLF);
		byte[] body = new byte[Math.max(0,
				parseInt(header(_requestHeaders, "Content-Length"), 0))];
		new DataInputStream(clientIn).readFully(body);
		_requestBytes = new byte[head.length + body.length];
		System.arraycopy(head, 0, _requestBytes, 0, head.length);
		System.arraycopy(body, 0, _requestBytes, head.length, body.length);

		// METHOD URL VERSION, the host is in the URL or in the Host header
		String[] requestLine = _requestHeaders[0].split(" ");
		String url = requestLine.length > 1 ? requestLine[1] : "";
		String hostPort = header(_requestHeaders, "Host");
		String path = url;
		if (url.regionMatches(true, 0, "http://", 0, 7)) {
			int slash = url.indexOf('/', 7);
			hostPort = url.substring(7, slash < 0 ? url.length() : slash);
			path = slash < 0 ? "/" : url.substring(slash);
		}
		if (_debugLevel > 0) {
			_debugOut.println(_client.getInetAddress().getHostAddress() + " "
					+ requestLine[0] + " " + url);
		}
		if (_debugLevel > 1) {
			for (int i = 1; i < _requestHeaders.length; i++) {
				_debugOut.println("  " + _requestHeaders[i]);
			}
		}
		if (requestLine.length < 3 || hostPort == null || hostPort.isEmpty()) {
			return StatusCode.Malformed;
		}

		int colon = hostPort.indexOf(':');
		String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
		int port = colon < 0 ? 80 : parseInt(hostPort.substring(colon + 1),
				80);
		String destinationIp = InetAddress.getByName(host).getHostAddress();

		// a forwarding proxy gets the absolute url, the web server only the
		// path
		boolean forward = _fwdServer != null && !_fwdServer.isEmpty()
				&& _fwdPort > 0;
		StringBuilder out = new StringBuilder(requestLine[0] + " "
				+ (forward ? "http://" + hostPort + path : path) + " "
				+ requestLine[2] + CRLF);
		for (int i = 1; i < _requestHeaders.length; i++) {
			String name = _requestHeaders[i].split(":")[0].trim();
			if (!name.equalsIgnoreCase("Connection")
					&& !name.equalsIgnoreCase("Proxy-Connection")) {
				out.append(_requestHeaders[i] + CRLF);
			}
		}
		out.append("Connection: close" + CRLF + CRLF);

		_server = forward ? new Socket(_fwdServer, _fwdPort) : new Socket(
				destinationIp, port);
		_server.setSoTimeout(_timeout);
		OutputStream serverOut = _server.getOutputStream();
		serverOut.write(out.toString().getBytes(HEADER_CHARSET));
		serverOut.write(body);
		serverOut.flush();

		InputStream serverIn = _server.getInputStream();
		OutputStream clientOut = _client.getOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = serverIn.read(buffer)) != -1) {
			clientOut.write(buffer, 0, read);
			_response.write(buffer, 0, read);
		}
		clientOut.flush();
		if (_debugLevel > 1) {
			_debugOut.println("  answer: "
					+ new String(_response.toByteArray(), HEADER_CHARSET)
							.split(CRLF)[0]);
		}

		return record(_client.getInetAddress().getHostAddress(),
				destinationIp, port, body);
	}

	/**
	 * Saves the request in the parent's file, as far as its settings ask.
	 */
	private StatusCode record(String clientIp, String destinationIp,
			int destinationPort, byte[] body) {
		if (_parent.paused
				|| (!_parent.getFixatedIps().isEmpty() && !_parent
						.getFixatedIps().contains(destinationIp))
				|| (!_parent.getFixatedPorts().isEmpty() && !_parent
						.getFixatedPorts().contains(destinationPort))) {
			return StatusCode.Ignored;
		}
		if (_parent.getAnalyzeHTTPHeaders()) {
			HTTPLogEntry entry = new HTTPLogEntry().parse(clientIp,
					destinationIp, _requestBytes);
			if (entry == null) {
				return StatusCode.Malformed;
			}
			_parent.saveToFile(entry.toString(), true);
			return StatusCode.Handled;
		}
		// just save the body of the request
		if (body.length == 0) {
			return StatusCode.Ignored;
		}
		_parent.saveBytesToFile(destinationIp, body);
		return StatusCode.Handled;
	}

	/**
	 * Reads the header lines up to and with the blank line.
	 */
	private static byte[] readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int matched = 0; // how much of \r\n\r\n has been read
		int b;
		while (matched < 4 && (b = in.read()) != -1) {
			head.write(b);
			if (b == (matched % 2 == 0 ? '\r' : '\n')) {
				matched++;
			} else {
				matched = b == '\r' ? 1 : 0;
			}
		}
		return head.toByteArray();
	}

	/**
	 * Gives the value of the named header, or null when it is missing.
	 */
	private static String header(String[] lines, String name) {
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0
					&& lines[i].substring(0, colon).trim()
							.equalsIgnoreCase(name)) {
				return lines[i].substring(colon + 1).trim();
			}
		}
		return null;
	}

	private static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	private static void close(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}
}
