/*
 * Modal dialog for editing the operator list. It shows a title bar, a help panel describing the
 * profiles and area keys, and a table backed by UserListModel with a combo editor on the profile
 * column. Ok first commits any cell still being edited, then asks the model to save, and hides the
 * dialog only if saving succeeds. Cancel, Escape and the window close button just hide it, so
 * edits stay in the model and reach storage only through Ok.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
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

import obtenia.dao.AreaCache;
import obtenia.dao.UserBean;
import obtenia.util.GuiUtils;
import obtenia.util.I18n;

/**
 * Finestra anagrafica operatori.
 */
public final class UserListDialog extends JDialog implements ActionListener {
    /**
	 * Logging
	 */
	private static Logger log = Logger.getLogger(UserListDialog.class.getName());
    
    /**
     * Table over the UserListModel created in build; save gets the model back from it.
     */
    JTable jTableUser;
    
    JButton jButtonOk;
    
    JButton jButtonCancel;
    
    /**
     * Being modal, a caller's setVisible(true) blocks until Ok or Cancel hides the dialog; build
     * runs before pack so every part's preferred size is known.
     */
    public UserListDialog(JFrame frame) throws Exception {
        super(frame, true);
        build();
        pack();
        setLocationRelativeTo(frame);
    }
    /**
     * build main GUI.
     */
    private void build() throws Exception {
        setTitle(I18n.s("Operatori"));
        // Closing the window only hides it, the same as Cancel, so unsaved edits are dropped
        // without a prompt.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        //layout 
        getContentPane().setLayout(new BorderLayout());
        
        
        //titlebar
        JPanel jPanelTitle = new JPanel();
        jPanelTitle.setBackground( ColorHelper.MISTER_BLUE );
        JLabel jLabelTitle = new JLabel(I18n.s("Operatori"));
        // Doubles the current font size, e.g. a 12 point label font becomes 24.
        jLabelTitle.setFont( jLabelTitle.getFont().deriveFont( 2f*jLabelTitle.getFont().getSize() ) );
        jLabelTitle.setForeground( Color.WHITE );
        jPanelTitle.add( jLabelTitle );
        jPanelTitle.setBorder( BorderFactory.createLoweredBevelBorder() );
        getContentPane().add(jPanelTitle, BorderLayout.NORTH);
        
        //help
        getContentPane().add(buildHelp(), BorderLayout.SOUTH);
        
        //list
        JComboBox jComboBoxProfile = new JComboBox(UserBean.PROFILE_LIST);
        // Building the model loads the users, so a load failure propagates out of the constructor.
        UserListModel ulm = new UserListModel();
        jTableUser = new JTable(ulm);
        jTableUser.setPreferredScrollableViewportSize(new Dimension(600, 360));
        
        // Binding Escape to an action name with no action keeps the table's own cancel binding
        // from using the key, so it falls through to the dialog-wide escape binding below and
        // closes the dialog.
        jTableUser.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "none");
        TableColumnModel cm = jTableUser.getColumnModel();
        for (int i = 0; i < ulm.getColumnCount(); i++) {
            TableColumn column = cm.getColumn(i);
            column.setPreferredWidth(ulm.getColumnWidth(i));
            //profile have custom editor
            if (i == 2) {
                // Column 2 is the profile column; the combo holds the PROFILE_LIST strings
                // themselves, which the model's setValueAt matches by identity.
                column.setCellEditor( new DefaultCellEditor(jComboBoxProfile) );
            }
        }
        getContentPane().add(new JScrollPane(jTableUser), BorderLayout.CENTER);
        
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
        // Escape goes through doClick so it takes the same actionPerformed path as a mouse click
        // on Cancel.
        getRootPane().getActionMap().put("escape", new AbstractAction(){
            public void actionPerformed(ActionEvent e){
                jButtonCancel.doClick();
            }
        });
    }
    //GUI component
    private JPanel buildHelp()throws Exception {
        JPanel jPanelHelp = new JPanel(new FlowLayout(FlowLayout.LEFT));
        String helpMsg = "<html>";
        
        helpMsg += "- profilo <b>"+UserBean.PROFILE_LIST[0]+"</b>: gestisce gli operatori, configura, giornale, reportistica e ticketing"
            + "<br/>"+"- profilo <b>"+UserBean.PROFILE_LIST[1]+"</b>: listino, giornale, ticketing e reportistica"
            + "<br/>"+"- profilo <b>"+UserBean.PROFILE_LIST[4]+"</b>: listino, ticketing, parziale di cassa (sempre), reportistica"
            + "<br/>"+"- profilo <b>"+UserBean.PROFILE_LIST[2]+"</b>: ticketing, parziale di cassa (oggi)"
            + "<br/>"+"- profilo <b>"+UserBean.PROFILE_LIST[3]+"</b>: ticketing, parziale di cassa (my)"
            + "<br/>"+"- profilo <b>"+UserBean.PROFILE_LIST[5]+"</b>: ticketing"
            + "<br/>"+"- profilo <b>"+UserBean.PROFILE_LIST[6]+"</b>: self service"
            + "<br/>"+"- filtro reparti ";
        
        for (Integer areaKey : AreaCache.singleton().areaKeys()) {
            helpMsg += " "+areaKey+"="+AreaCache.singleton().areaData(areaKey).getAreaDesc();
        }
        
        jPanelHelp.add(new JLabel(helpMsg));
        
        return jPanelHelp;
    }

    // semplice se CANCEL close
    // se OK close e save
    public void actionPerformed(ActionEvent ev) {
        try {
            if(ev.getSource().equals(jButtonCancel)) {
                setVisible(false);
            } else if(ev.getSource().equals(jButtonOk)) {
                // If save throws, e.g. because no admin would remain, setVisible is skipped and
                // the dialog stays open with the error shown.
                save();
                setVisible(false);
            }
        } catch (Exception ex1) {
            GuiUtils.showException(this, ex1);
        }
    }
    //MVC
    private void save() throws Exception {
        // Commits the value still held by the cell editor into the model; without this the last
        // typed cell would not be saved.
        if (jTableUser.isEditing()) jTableUser.getCellEditor().stopCellEditing();
        ((UserListModel)jTableUser.getModel()).saveList();
    }
}
