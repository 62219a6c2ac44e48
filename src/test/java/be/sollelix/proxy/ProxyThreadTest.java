/*
 * Sends raw HTTP through real JProxy instances to a local HttpServer and checks the relayed
 * answer, the lines in a temporary save file and the RequestHappenedEvent each connection fires.
 * Each test gets a new web server, a proxy on a free port and a listener that queues events;
 * tearDown removes the listener, closes both servers and resets the static HTTPLogEntry byte
 * flags. The static helpers are also used by MainViewTest.
 */
package be.sollelix.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import be.sollelix.proxy.events.ProxyListener;
import be.sollelix.proxy.events.RequestHappenedEvent;
import be.sollelix.proxy.events.RequestHappenedEvent.StatusCode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Requests through real JProxy instances to a local web server.
 */
public class ProxyThreadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer _web;
	private JProxy _proxy;
	private File _saveFile;
	/**
	 * Proxy threads add events and the test thread takes them with a timed poll, so waiting needs
	 * no shared lock.
	 */
	private LinkedBlockingQueue<RequestHappenedEvent> _events = new LinkedBlockingQueue<RequestHappenedEvent>();
	/**
	 * Registered through JProxy's static addListener, so it also receives events fired by any
	 * other proxy in the JVM.
	 */
	private ProxyListener _listener = new ProxyListener() {
		public void RequestFinished(RequestHappenedEvent event) {
			_events.add(event);
		}
	};

	/**
	 * Starts a web server on 127.0.0.1 that answers "answer METHOD body".
	 */
	public static HttpServer startWebServer() throws IOException {
		// Port 0 picks a free port; the answer body is "answer ", the method, a space and the
		// request body.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				for (int b; (b = in.read()) != -1;) {
					body.write(b);
				}
				byte[] answer = ("answer " + exchange.getRequestMethod() + " " + body).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
				// A fixed length makes the server send a Content-Length header, 15 for "answer
				// POST a=1".
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		web.start();
		return web;
	}

	/**
	 * The port is freed before returning, so the proxy can bind it.
	 */
	public static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * start returns before the proxy accepts connections; this polls every 10 ms with no upper
	 * limit.
	 */
	public static JProxy startProxy(JProxy proxy) throws InterruptedException {
		proxy.start();
		while (!proxy.isRunning()) {
			Thread.sleep(10);
		}
		return proxy;
	}

	/**
	 * Sends the raw request to the proxy and gives its whole answer.
	 */
	public static String send(JProxy proxy, String request) throws IOException {
		Socket socket = new Socket("127.0.0.1", proxy.getPort());
		// A stalled proxy makes read throw after 10 seconds instead of hanging the test.
		socket.setSoTimeout(10000);
		socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		InputStream in = socket.getInputStream();
		// Reads to end of stream, which works because ProxyThread closes the client socket after
		// relaying and asks the server for Connection: close.
		for (int b; (b = in.read()) != -1;) {
			answer.write(b);
		}
		socket.close();
		return new String(answer.toByteArray(), StandardCharsets.UTF_8);
	}

	public static String get(int webPort, String path) {
		// Absolute URL plus Host header, the form a client sends to a proxy.
		return "GET http://127.0.0.1:" + webPort + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + webPort + "\r\n\r\n";
	}

	public static String post(int webPort, String path, String body) {
		// Content-Length uses the character count, which equals the byte count only for ASCII
		// bodies.
		return "POST http://127.0.0.1:" + webPort + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + webPort
				+ "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
	}

	@Before
	public void setUp() throws Exception {
		_web = startWebServer();
		_saveFile = new File(folder.getRoot(), "log.txt");
		_proxy = new JProxy(freePort());
		_proxy.setSaveFilename(_saveFile.getPath());
		JProxy.addListener(_listener);
	}

	@After
	public void tearDown() {
		JProxy.removeListener(_listener);
		_proxy.close();
		_web.stop(0);
		HTTPLogEntry.saveCompletelyAsBytes = false;
		HTTPLogEntry.savePOSTdataAsBytes = false;
	}

	private int webPort() {
		return _web.getAddress().getPort();
	}

	private List<String> savedLines() throws IOException {
		// The proxy creates the save file only when something is recorded, so a missing file means
		// no lines.
		return _saveFile.exists() ? Files.readAllLines(_saveFile.toPath()) : new java.util.ArrayList<String>();
	}

	private static String[] columns(String line) {
		// The delimiter is quoted as a regex, and limit -1 keeps trailing empty columns in the
		// count.
		return line.split(Pattern.quote(HTTPLogEntry.DELIMITER), -1);
	}

	@Test
	public void relaysAndRecordsGetAndPost() throws Exception {
		ByteArrayOutputStream debug = new ByteArrayOutputStream();
		// Level 1 writes one line per request: client address, method and URL.
		_proxy.setDebugLevel(1, new PrintStream(debug, true));
		_proxy.setAnalyzeHTTPHeaders(true);
		startProxy(_proxy);

		// The GET has no body, so the answer ends with "answer GET " and its trailing space.
		assertTrue(send(_proxy, get(webPort(), "/a/b?x=1")).endsWith("answer GET "));
		assertTrue(send(_proxy, post(webPort(), "/form", "a=1&b=2")).endsWith("answer POST a=1&b=2"));

		List<String> lines = savedLines();
		assertEquals(2, lines.size());
		String[] getLine = columns(lines.get(0));
		assertEquals(12, getLine.length);
		assertEquals("/a/b", getLine[0]);
		assertEquals("GET", getLine[1]);
		assertEquals("x=1", getLine[2]);
		assertEquals("127.0.0.1", getLine[9]);
		String[] postLine = columns(lines.get(1));
		assertEquals("/form", postLine[0]);
		assertEquals("POST", postLine[1]);
		assertEquals("a=1&b=2", postLine[3]);
		// The debug line shows the URL as the client sent it, absolute form included.
		assertTrue(debug.toString().contains("127.0.0.1 GET http://127.0.0.1:" + webPort() + "/a/b?x=1"));
	}

	@Test
	public void listenerGetsTheEvent() throws Exception {
		_proxy.setAnalyzeHTTPHeaders(true);
		startProxy(_proxy);
		send(_proxy, post(webPort(), "/form", "a=1"));

		RequestHappenedEvent event = _events.poll(10, TimeUnit.SECONDS);
		assertNotNull(event);
		assertEquals(StatusCode.Handled, event._statusCode);
		assertTrue(event._requestString.startsWith("POST http://127.0.0.1:" + webPort() + "/form HTTP/1.1"));
		assertTrue(event._responseString.startsWith("HTTP/1.1 200"));
		assertTrue(event._responseString.endsWith("answer POST a=1"));
		// 15 is the length of "answer POST a=1" and 3 the length of "a=1".
		assertEquals(15, event._responseContentLength);
		assertEquals("text/plain", event._responseContentType);
		assertEquals(3, event._requestContentLength);
		assertEquals("application/x-www-form-urlencoded", event._requestContentType);
	}

	@Test
	public void notFixatedPortAndPausedAreIgnored() throws Exception {
		_proxy.setAnalyzeHTTPHeaders(true);
		// Fixating the port after the web server's makes the request unrecordable; it is still
		// relayed, then reported as Ignored.
		_proxy.setFixatedPorts(String.valueOf(webPort() + 1));
		startProxy(_proxy);
		assertTrue(send(_proxy, get(webPort(), "/")).endsWith("answer GET "));
		assertEquals(StatusCode.Ignored, _events.poll(10, TimeUnit.SECONDS)._statusCode);

		_proxy.setFixatedPorts(String.valueOf(webPort()));
		// Pausing also ignores a request whose port now matches, and nothing is written.
		_proxy.paused = true;
		send(_proxy, get(webPort(), "/"));
		assertEquals(StatusCode.Ignored, _events.poll(10, TimeUnit.SECONDS)._statusCode);
		assertTrue(savedLines().isEmpty());

		_proxy.paused = false;
		send(_proxy, get(webPort(), "/"));
		assertEquals(StatusCode.Handled, _events.poll(10, TimeUnit.SECONDS)._statusCode);
		assertEquals(1, savedLines().size());
	}

	@Test
	public void relaysThroughAFurtherProxy() throws Exception {
		startProxy(_proxy);
		// The front proxy forwards to _proxy, sending it the absolute URL; both fire events to the
		// same listener.
		JProxy front = startProxy(new JProxy(freePort(), "127.0.0.1", _proxy.getPort()));
		try {
			assertTrue(send(front, post(webPort(), "/", "via")).endsWith("answer POST via"));
		} finally {
			front.close();
		}
		// the proxy behind it recorded the body
		assertEquals(1, savedLines().size());
	}

	@Test
	public void bodyOnlyAndWholeRequestAsBytes() throws Exception {
		startProxy(_proxy);
		// Without header analysis a request is saved only by its body, so this bodiless GET is
		// Ignored and writes nothing.
		send(_proxy, get(webPort(), "/"));
		send(_proxy, post(webPort(), "/", "Hi"));
		_proxy.setAnalyzeHTTPHeaders(true);
		_proxy.setSaveEntirelyAsBytes(true);
		String request = get(webPort(), "/");
		send(_proxy, request);

		List<String> lines = savedLines();
		assertEquals(2, lines.size());
		String[] bodyLine = columns(lines.get(0));
		assertEquals("127.0.0.1", bodyLine[0]);
		// The body "Hi" is saved as its byte values, 72 for 'H' and 105 for 'i'.
		assertEquals("72,105", bodyLine[2]);
		String[] wholeLine = columns(lines.get(1));
		assertEquals("127.0.0.1", wholeLine[0]);
		assertTrue(wholeLine[2].startsWith("71,69,84,32"));
		// Saved entirely as bytes, the whole ASCII request gives one value per character, starting
		// with 71,69,84,32 for "GET ".
		assertEquals(request.length(), wholeLine[2].split(",").length);
	}

	@Test
	public void unreachableServerAndMalformedRequestWriteNothing() throws Exception {
		_proxy.setAnalyzeHTTPHeaders(true);
		startProxy(_proxy);
		// A freed port with nothing listening refuses the connection, so relay throws and the
		// event is Discarded while the client gets an empty answer.
		int closedPort = freePort();
		assertEquals("", send(_proxy, get(closedPort, "/")));
		assertEquals(StatusCode.Discarded, _events.poll(10, TimeUnit.SECONDS)._statusCode);

		// An origin-form path with no Host header leaves no host, so the request is Malformed
		// before any server is contacted.
		assertEquals("", send(_proxy, "GET /no/host HTTP/1.1\r\n\r\n"));
		assertEquals(StatusCode.Malformed, _events.poll(10, TimeUnit.SECONDS)._statusCode);
		assertFalse(savedLines().size() > 0);
	}
}
