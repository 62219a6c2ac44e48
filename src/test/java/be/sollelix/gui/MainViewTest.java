/*
 * Drives MainView against a real JProxy and the local web server from ProxyThreadTest, with a
 * temporary save file. One GET goes through the proxy; once its event arrives, actions are saved
 * through the window's own text field and button, the list and save file are checked, and a
 * synthetic double click opens the detailed view. Components are located by type, so the window
 * must hold one field, one button and one list.
 */
package be.sollelix.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import be.sollelix.proxy.JProxy;
import be.sollelix.proxy.ProxyThreadTest;
import be.sollelix.proxy.events.ProxyListener;
import be.sollelix.proxy.events.RequestHappenedEvent;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The recording window with a real proxy and web server; needs a display.
 */
public class MainViewTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				return (T) component;
			}
			if (component instanceof Container) {
				T found = find((Container) component, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void saveAction(final MainView view, final String name) throws Exception {
		// invokeAndWait lets the click and the model update finish on the event dispatch thread
		// before the caller asserts.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				find(view, JTextField.class).setText(name);
				find(view, JButton.class).doClick();
			}
		});
	}

	@Test
	public void savesNamedActionAndShowsItsRequests() throws Exception {
		HttpServer web = ProxyThreadTest.startWebServer();
		File saveFile = new File(folder.getRoot(), "log.txt");
		JProxy proxy = new JProxy(ProxyThreadTest.freePort());
		proxy.setSaveFilename(saveFile.getPath());
		proxy.setAnalyzeHTTPHeaders(true);
		proxy.setActionized(true);
		// The view, and so its listener, is set up before the latch listener is added.
		MainView view = new MainView(proxy);
		final CountDownLatch handled = new CountDownLatch(1);
		ProxyListener afterView = new ProxyListener() {
			public void RequestFinished(RequestHappenedEvent event) {
				handled.countDown();
			}
		};
		JProxy.addListener(afterView);
		try {
			ProxyThreadTest.startProxy(proxy);
			ProxyThreadTest.send(proxy, ProxyThreadTest.get(web.getAddress().getPort(), "/login"));
			// Fails instead of hanging when no event comes within 10 seconds.
			assertTrue(handled.await(10, TimeUnit.SECONDS));

			// An empty name adds no action and leaves the request pending for the next save.
			saveAction(view, "");
			final JList actions = find(view, JList.class);
			assertEquals(0, actions.getModel().getSize());
			saveAction(view, "login");
			assertEquals(1, actions.getModel().getSize());
			// The named action takes the one request recorded before it.
			assertEquals("login (1)", actions.getModel().getElementAt(0).toString());

			List<String> lines = Files.readAllLines(saveFile.toPath());
			// The save file holds the title written over the first placeholder, the recorded
			// request, and a new empty placeholder for the next action.
			assertEquals(3, lines.size());
			assertEquals("<!--login-->", lines.get(0));
			assertTrue(lines.get(1).startsWith("/login"));
			assertEquals("<!---->", lines.get(2));

			// double click opens the detailed view with the first request in full
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					actions.setSelectedIndex(0);
					// A click count of 2 at point 5,5 reaches the list's mouse listener while
					// index 0 is selected.
					actions.dispatchEvent(new MouseEvent(actions, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false));
				}
			});
			DetailedView detailed = null;
			// Takes the last displayable DetailedView among all open windows.
			for (Window window : Window.getWindows()) {
				if (window instanceof DetailedView && window.isDisplayable()) {
					detailed = (DetailedView) window;
				}
			}
			assertNotNull(detailed);
			assertEquals("Detailed View - login", detailed.getTitle());
			assertEquals(0, find(detailed, JList.class).getSelectedIndex());
			Action action = (Action) actions.getModel().getElementAt(0);
			assertEquals(action.getEntries().get(0), find(detailed, JTextArea.class).getText());
			// Entries keep the request text as the client sent it, with the absolute URL.
			assertTrue(action.getEntries().get(0).startsWith("GET http://127.0.0.1:"));
			// a second detailed view leaves the first one's list as it was
			new DetailedView("other", new ArrayList<String>(Arrays.asList("other request"))).dispose();
			assertEquals(action.getEntries().get(0), find(detailed, JList.class).getModel().getElementAt(0));
			detailed.dispose();
		} finally {
			JProxy.removeListener(afterView);
			view.dispose();
			proxy.close();
			web.stop(0);
		}
	}
}
