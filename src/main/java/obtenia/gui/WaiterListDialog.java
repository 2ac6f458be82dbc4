/*
 * Modal dialog for editing the waiter list through a table backed by WaiterListModel. Ok commits
 * any cell still being edited, asks the model to save, then hides the dialog. Cancel, Escape and
 * the close button just hide it, so edits stay in memory only until Ok. A failed save leaves the
 * dialog open and shows the error.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import obtenia.util.GuiUtils;
import obtenia.util.I18n;

/**
 * Finestra anagrafica camerieri.
 */
public final class WaiterListDialog extends JDialog implements ActionListener {
    /**
	 * Logging
	 */
	private static Logger log = Logger.getLogger(WaiterListDialog.class.getName());
    
    /**
     * Table whose model holds the edited waiters; save gets the model back from it.
     */
    JTable jTableWaiter;
    
    JButton jButtonOk;
    
    JButton jButtonCancel;
    
    /**
     * Modal, so a caller's setVisible(true) blocks until the dialog is hidden.
     */
    public WaiterListDialog(JFrame frame) throws Exception {
        super(frame, true);
        build();
        pack();
        setLocationRelativeTo(frame);
    }
    /**
     * build main GUI.
     */
    private void build() throws Exception {
        setTitle(I18n.s("Camerieri"));
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        //layout 
        getContentPane().setLayout(new BorderLayout());
        
        
        //titlebar
        JPanel jPanelTitle = new JPanel();
        jPanelTitle.setBackground( ColorHelper.MISTER_BLUE );
        JLabel jLabelTitle = new JLabel(I18n.s("Camerieri"));
        // Doubles the label's font size, e.g. 12 becomes 24.
        jLabelTitle.setFont( jLabelTitle.getFont().deriveFont( 2f*jLabelTitle.getFont().getSize() ) );
        jLabelTitle.setForeground( Color.WHITE );
        jPanelTitle.add( jLabelTitle );
        jPanelTitle.setBorder( BorderFactory.createLoweredBevelBorder() );
        getContentPane().add(jPanelTitle, BorderLayout.NORTH);
        
        //list
        WaiterListModel wlm = new WaiterListModel();
        jTableWaiter = new JTable(wlm);
        jTableWaiter.setPreferredScrollableViewportSize(new Dimension(300, 360));
        
        // Binding Escape to an action name with no action stops the table from using the key, so
        // it reaches the dialog-wide escape binding below.
        jTableWaiter.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "none");
        TableColumnModel cm = jTableWaiter.getColumnModel();
        for (int i = 0; i < wlm.getColumnCount(); i++) {
            TableColumn column = cm.getColumn(i);
            column.setPreferredWidth(wlm.getColumnWidth(i));
        }
        getContentPane().add(new JScrollPane(jTableWaiter), BorderLayout.CENTER);
        
        //ok/cancel
        JPanel jPanelButton = new JPanel();
        jPanelButton.setLayout( new BoxLayout(jPanelButton, BoxLayout.PAGE_AXIS) );
        jPanelButton.add(new JLabel(" "));
        jButtonOk = new JButton(I18n.s("Ok"));
        jButtonOk.setDefaultCapable(true);
        jPanelButton.add(jButtonOk);
        jButtonCancel = new JButton(I18n.s("Annulla"));
        jButtonCancel.setToolTipText(I18n.s("escape"));
        jPanelButton.add(jButtonCancel);
        getContentPane().add(jPanelButton, BorderLayout.LINE_END);
        
        //add listeners
        jButtonOk.addActionListener(this);
        jButtonCancel.addActionListener(this);

        //hot keys
        getRootPane().setDefaultButton(jButtonOk);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        // Escape goes through doClick so it takes the same actionPerformed path as clicking
        // Cancel.
        getRootPane().getActionMap().put("escape", new AbstractAction(){
            public void actionPerformed(ActionEvent e){
                jButtonCancel.doClick();
            }
        });
    }
    
    // semplice se CANCEL close
    // se OK close e save
    public void actionPerformed(ActionEvent ev) {
        try {
            if(ev.getSource().equals(jButtonCancel)) {
                setVisible(false);
            } else if(ev.getSource().equals(jButtonOk)) {
                // Text in an open cell editor is not in the model until editing stops, so this
                // must run before save.
                if (jTableWaiter.isEditing()) {
                    jTableWaiter.getCellEditor().stopCellEditing();
                }
                // An exception here skips setVisible and leaves the dialog open.
                save();
                setVisible(false);
            }
        } catch (Exception ex1) {
            GuiUtils.showException(this, ex1);
        }
    }
    //MVC
    private void save() throws Exception {
        ((WaiterListModel)jTableWaiter.getModel()).saveList();
    }
}
