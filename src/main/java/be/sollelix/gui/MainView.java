/*
 * Lets a user cut the stream of requests passing through the proxy into named actions. Proxy
 * threads call the listener registered with JProxy's static addListener, and it appends each
 * Handled request to a pending list under the window's lock. Saving a non-empty name first asks
 * the proxy to accept it as the action title; only then is the pending list handed to a new Action
 * in the list model and replaced by an empty one. A double click on a listed action opens a
 * DetailedView of its requests. main configures and starts the proxy before building the window on
 * the event dispatch thread.
 */
package be.sollelix.gui;

import be.sollelix.proxy.JProxy;
import be.sollelix.proxy.events.ProxyListener;
import be.sollelix.proxy.events.RequestHappenedEvent;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;

/*
 * The main window records actions while browsing through the proxy.
 * Each saved action is listed with the number of its requests.
 */
public class MainView extends JFrame {
	/**
	 * Backs lstActions; saveAction adds one Action per successful save, from the button's handler
	 * on the event dispatch thread.
	 */
	private DefaultListModel actionsDataModel = new DefaultListModel();
	/**
	 * Consulted only when saving, so the proxy can reject a title.
	 */
	private JProxy proxy;
	// requests recorded since the last action, filled by the proxy's threads
	private ArrayList<String> requests = new ArrayList<String>();
	private JTextField txtActionName;
	private JButton btnSaveAction;
	private JScrollPane jScrollPane1;
	private JList lstActions;

	/**
	 * Creates new form MainView
	 */
	public MainView(JProxy proxy) {
		this.proxy = proxy;
		initComponents();

		//Keep every handled request for the action being recorded
		JProxy.addListener(new ProxyListener() {
			// Runs on a proxy connection thread, not the event dispatch thread, so the pending
			// list is only touched under the lock below.
			public void RequestFinished(RequestHappenedEvent event) {
				// Ignored, Malformed and Discarded requests are not part of any action.
				if (event._statusCode == RequestHappenedEvent.StatusCode.Handled) {
					// Locks the frame itself, the same monitor saveAction uses while swapping the
					// list, so no add lands on a list already handed to an Action.
					synchronized (MainView.this) {
						requests.add(event._requestString);
					}
				}
			}
		});

		// Button clicks arrive on the event dispatch thread, where saveAction updates the model
		// and the text field.
		btnSaveAction.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				saveAction();
			}
		});

		//Show the requests of an action on double click
		lstActions.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				Action action = (Action) lstActions.getSelectedValue();
				// Only an exact double click with a selection opens the view; a triple click has a
				// count of 3 and opens nothing.
				if (evt.getClickCount() == 2 && action != null) {
					new DetailedView(action.getName(), action.getEntries()).setVisible(true);
				}
			}
		});
	}

	/**
	 * Names the requests recorded since the last action.
	 */
	private void saveAction() {
		String name = txtActionName.getText();
		// An empty name returns before the proxy is asked; a rejected title also returns early,
		// and in both cases the pending requests stay for the next save, as MainViewTest shows by
		// saving "" and then "login" with one request.
		if (name.isEmpty() || !proxy.setActionTitle(name)) {
			return;
		}
		ArrayList<String> entries;
		// Swapping in a fresh list instead of copying and clearing means requests that arrive
		// right after the swap go to the next action and none is lost or counted twice.
		synchronized (this) {
			entries = requests;
			requests = new ArrayList<String>();
		}
		actionsDataModel.addElement(new Action(name, entries));
		txtActionName.setText("");
	}

	/**
	 * Builds the window.
	 */
	private void initComponents() {
		txtActionName = new JTextField();
		btnSaveAction = new JButton();
		jScrollPane1 = new JScrollPane();
		lstActions = new JList();

		// Closing the window ends the JVM, and with it the proxy's threads.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setTitle("JProxy " + JProxy.VERSION);

		btnSaveAction.setText("Save action");

		lstActions.setModel(actionsDataModel);
		lstActions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jScrollPane1.setViewportView(lstActions);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The name field stretches beside the button in one row, the list below it takes the full
		// width; 280 and 400 are preferred widths.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(txtActionName, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnSaveAction))
					.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE))
				.addContainerGap())
		);
		// The field and button share a baseline; only the list grows vertically, from a preferred
		// height of 255.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(txtActionName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(btnSaveAction))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 255, Short.MAX_VALUE)
				.addContainerGap())
		);
		this.pack();
	}

	/**
	 * Starts the proxy and shows the window.
	 * 
	 * @param args
	 *            Port (optional), save file (optional)
	 */
	public static void main(String[] args) {
		// A non-numeric first argument throws NumberFormatException before the proxy is created.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : JProxy.DEFAULT_PORT;
		String saveFile = args.length > 1 ? args[1] : "log.txt";

		final JProxy proxy = new JProxy(port);
		proxy.setSaveFilename(saveFile);
		proxy.setAnalyzeHTTPHeaders(true);
		// after the filename, it writes the first placeholder
		proxy.setActionized(true);
		proxy.setDebugLevel(JProxy.DEFAULT_DEBUG_LEVEL);
		// The proxy starts before the window exists, so requests that finish before the view's
		// listener is added are not collected.
		proxy.start();

		// Swing components are created on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new MainView(proxy).setVisible(true);
			}
		});
	}
}
