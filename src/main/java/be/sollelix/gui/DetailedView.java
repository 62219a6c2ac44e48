package be.sollelix.gui;

import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/*
 * The detailedview window gives details to an action.
 * All requests that belongs to an action can be viewed on this window.
 */
public class DetailedView extends JFrame {
    public DefaultListModel entriesDataModel = new DefaultListModel();
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JList lstEntries;
    private JTextArea txtOutput;
    
    /**
     * Creates new form DetailedView
     */
    public DetailedView(String title, ArrayList<String> entries) {
        initComponents();
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        //Add a listener to post a selected entry in the JTextArea
        lstEntries.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                if (!evt.getValueIsAdjusting()) {
                    Object selected = lstEntries.getSelectedValue();
                    txtOutput.setText(selected == null ? "" : selected.toString());
                }
            }
        });
        
        //Set all information.
        showAction(title, entries);
    }
    
    /**
     * Fills in all details of an action.
     * 
     * @param title Name of the action to show.
     * @param entries All requests that belongs to the action.
     */
    public void showAction(String title, ArrayList<String> entries) {
        if (title != null && title.length() > 0) {
            setTitle("Detailed View - " + title);
        } else {
            setTitle("Detailed View");
        }
        
        //clear the previous content if any.
        entriesDataModel.clear();
        
        if (entries != null && entries.size() > 0) {
            for (int i = 0; i < entries.size(); i++) {
                entriesDataModel.add(i, entries.get(i));
            }
        }
        
        txtOutput.setText("");
        
        //Select first item in the list
        if(entriesDataModel.size() > 0){
            lstEntries.setSelectedIndex(0);
            lstEntries.ensureIndexIsVisible(0);
        }
    }
    
    /**
     * Builds the window.
     */
    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        lstEntries = new JList();
        jScrollPane2 = new JScrollPane();
        txtOutput = new JTextArea();
        
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setTitle("Detailed View");
        
        lstEntries.setModel(entriesDataModel);
        lstEntries.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(lstEntries);
        
        txtOutput.setColumns(20);
        txtOutput.setRows(5);
        jScrollPane2.setViewportView(txtOutput);
        
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane2)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 540, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 255, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 217, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        this.pack();
    }
}
