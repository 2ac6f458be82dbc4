/*
 * Shows the printers stored for one host queue in a modal dialog and lets the user add, edit and
 * remove them and open the style editor. dialog() fills the editable host combo with three fixed
 * entries plus the distinct hostnames from PrinterFactory, then load() fetches the printers for
 * currentHost into printerBeanList. The list model and the cell renderer both read that list by
 * row index. Each change is first confirmed through PrinterSetupDialog or a yes/no prompt, then
 * written or removed through PrinterFactory, then mirrored in printerBeanList, and finally redrawn
 * through view() or the model's getElementAt(-1) trigger. Choosing or typing a host in the combo
 * runs load() again.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import obtenia.dao.PrinterBean;
import obtenia.dao.PrinterFactory;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

public final class PrinterListDialog extends JDialog implements ActionListener {
    private static Logger log = Logger.getLogger(PrinterListDialog.class.getName());
    /**
     * Inside the anonymous listeners "this" is the listener itself, so this reference is what
     * parents the setup and style dialogs.
     */
    PrinterListDialog me_PrinterListDialog = this;
    JComboBox jComboHost;
    JButton jButtonProp, jButtonClose, jButtonAdd, jButtonRemove;
    JButton jButtonStyle;
    
    JList jListPrinters = null;
    
    ImageIcon printgd_img;
    ImageIcon printpos_img;
    ImageIcon printwpos1_img;
    ImageIcon printrch1_img;
    ImageIcon printxonxoff_img;
    /**
     * Host whose printers are shown and which is stamped on newly added printers; it stays null
     * until the combo first fires an action event.
     */
    String currentHost = null;
    /**
     * load() replaces this list wholesale, so the model and renderer must always read it through
     * the field rather than keep a reference of their own.
     */
    private ArrayList<PrinterBean> printerBeanList = new ArrayList<>();
    
    @SuppressWarnings("LeakingThisInConstructor")
    public PrinterListDialog (JFrame parentFrame) throws Exception { 
        super(parentFrame, true);
        
        build();
        
        // Packing before centering makes setLocationRelativeTo use the final size.
        pack();
        setLocationRelativeTo(parentFrame);
    }
    
    private void build() throws Exception {
        setTitle(I18n.s("Stampanti"));
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        
            // Nord
            JPanel pNord = new JPanel();
            getContentPane().add(pNord, BorderLayout.PAGE_START);

            pNord.add(new JLabel(I18n.s("Coda di stampa")));
            jComboHost = new JComboBox();
            // Editable, so a host not offered in the list can be typed in; committing it fires
            // actionPerformed, which loads that host's printers.
            jComboHost.setEditable(true);
            jComboHost.addActionListener(this);
            pNord.add(jComboHost);
            
            // Centro
            jListPrinters = new JList();
            // The model has no add or remove methods of its own; callers redraw the list by
            // calling getElementAt(-1), which fires a contents-changed event over 0..size.
            jListPrinters.setModel(new AbstractListModel() {
                @Override
                public int getSize() {
                    return printerBeanList.size();
                }

                @Override
                public Object getElementAt(int i) {
                    // indice -1: notifica il cambiamento dei contenuti
                    if (i == -1) {
                        fireContentsChanged(this, 0, getSize());
                        return null;
                    } else {
                        // The "" + prefix turns a null description into the text "null" instead of
                        // failing; an enabled printer "Cassa" shows as "Cassa " and a disabled one
                        // as "Cassa (disabilitata)".
                        String s = "" + printerBeanList.get(i).getPrn_namedesc();

                        String ss;
                        if (printerBeanList.get(i).isPrn_Enabled()) {
                            ss = s + " ";
                        } else {
                            ss = s + " (disabilitata)";
                        }
                        return ss;
                    }
                }                
            });
                        
            // Icons are loaded once from the classpath img folder and shared by every row the
            // renderer draws.
            printgd_img = new ImageIcon(this.getClass().getClassLoader().getResource("img/printgd.png"));
            printpos_img = new ImageIcon(this.getClass().getClassLoader().getResource("img/printpos.png"));
            printwpos1_img = new ImageIcon(this.getClass().getClassLoader().getResource("img/printwpos1.png"));
            printrch1_img = new ImageIcon(this.getClass().getClassLoader().getResource("img/printrch1.png"));
            printxonxoff_img = new ImageIcon(this.getClass().getClassLoader().getResource("img/printxonxoff.png"));
            jListPrinters.setCellRenderer(new DefaultListCellRenderer() {
               @Override
               public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                  JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                  // The first matching flag wins, in this order: Gd, Xonxoff_mf, Wpos1, Rch1, then
                  // a plang of "esc_xonxoff_nf.properties" (which reuses the xonxoff icon), else
                  // the pos icon; a bean flagged both Gd and Wpos1 therefore shows the gd icon.
                  if(printerBeanList.get(index).isPrnGd()) {
                    label.setIcon(printgd_img);
                  } else if(printerBeanList.get(index).isPrnXonxoff_mf()) {
                    label.setIcon(printxonxoff_img);
                  } else if(printerBeanList.get(index).isPrnWpos1()) {
                    label.setIcon(printwpos1_img);
                  } else if(printerBeanList.get(index).isPrnRch1()) {
                    label.setIcon(printrch1_img);
                  } else if(printerBeanList.get(index).getPrn_plang().equals("esc_xonxoff_nf.properties")) {
                    label.setIcon(printxonxoff_img);
                  } else {
                    label.setIcon(printpos_img);
                  }
                  return label;
               }
            });
            jListPrinters.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    try {
                        // Only a double click on a selected row opens setup; the same bean object
                        // the dialog edited is then written and the list redrawn, and nothing is
                        // written if the dialog returns false.
                        if (event.getClickCount() > 1) {
                            int index = jListPrinters.getSelectedIndex();
                    
                            if (index != -1) {
                                PrinterSetupDialog dlg = new PrinterSetupDialog(me_PrinterListDialog);
                                
                                if (dlg.dialog(printerBeanList.get(index))) {
                                    PrinterFactory.writePrinter(printerBeanList.get(index));
                                    ((AbstractListModel) jListPrinters.getModel()).getElementAt(-1);
                                }
                            }
                        }
                    } catch (Exception e) {                        
                        GuiUtils.showException(null, e);
                    }
                }                
            });
            getContentPane().add(new JScrollPane(jListPrinters), BorderLayout.CENTER);
            
            // Sud
            JPanel pSud = new JPanel();
            // LINE_AXIS lays the buttons out in one row; each strut-separator-strut run marks off
            // a group.
            pSud.setLayout(new BoxLayout(pSud, BoxLayout.LINE_AXIS));
            getContentPane().add(pSud, BorderLayout.PAGE_END);

            jButtonAdd = new JButton(I18n.s("Aggiungi"));                
            jButtonAdd.addActionListener(this);
            pSud.add(jButtonAdd);

            jButtonRemove = new JButton(I18n.s("Elimina"));
            jButtonRemove.addActionListener(this);
            pSud.add(jButtonRemove);
            
            pSud.add(Box.createHorizontalStrut(5));
            pSud.add(new JSeparator(SwingConstants.VERTICAL));
            pSud.add(Box.createHorizontalStrut(5));

            jButtonProp = new JButton(I18n.s("Propriet\u00c3\u00a0", true));
            jButtonProp.addActionListener(this);
            pSud.add(jButtonProp);

            pSud.add(Box.createHorizontalStrut(5));
            pSud.add(new JSeparator(SwingConstants.VERTICAL));
            pSud.add(Box.createHorizontalStrut(5));

            jButtonStyle = new JButton(I18n.s("Stili", true));
            jButtonStyle.addActionListener(this);
            pSud.add(jButtonStyle);
            
            jButtonClose = new JButton(I18n.s("Chiudi"));
            jButtonClose.addActionListener(this);
            pSud.add(jButtonClose);
            
            // Enter opens Properties for the selected row.
            getRootPane().setDefaultButton(jButtonProp);
            // Escape goes through jButtonClose.doClick(), so it takes the same hide-only path as
            // the Close button.
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
            getRootPane().getActionMap().put("escape", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    jButtonClose.doClick();
                }
            });
    }    
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatches on the event source; an exception from any dialog or from PrinterFactory ends
        // the branch at that step and is shown to the user.
        try {
            if (e.getSource().equals(jButtonClose)) {
                setVisible(false);
            } else if (e.getSource().equals(jButtonAdd)) {
                PrinterAddDialog dlg = new PrinterAddDialog(this);

                if (dlg.dialog_add_printer()) {

                    PrinterBean printerBean = null;
                    // When the add dialog supplies a template bean, the new printer starts as a
                    // copy of it; otherwise it starts from an empty bean.
                    if (dlg.copyOfPrinterBean != null) {
                        printerBean = new PrinterBean(dlg.copyOfPrinterBean);
                    } else {
                        printerBean = new PrinterBean();
                    }

                    // The driver name also serves as the initial description.
                    printerBean.setPrn_namedesc(dlg.prn_driver);
                    printerBean.setPrn_driver(dlg.prn_driver);
                    printerBean.setPrn_plang(dlg.prn_plang);

                    printerBean.setPrn_hostname(currentHost);

                    if (dlg.prn_driver != null) {
                        // Only a driver that starts with "/" gets PRN_BITOPT_SYSTEM; the OR keeps
                        // the other option bits, so "/x" sets the bit and "x" does not.
                        if (dlg.prn_driver.indexOf("/") == 0) {  // driver con percorso assoluto
                            printerBean.setPrn_Bitopt(printerBean.getPrn_Bitopt() | PrinterBean.PRN_BITOPT_SYSTEM);
                        }
                    }

                    PrinterSetupDialog dlg2 = new PrinterSetupDialog(me_PrinterListDialog);

                    // The printer is persisted and appended only if setup is confirmed; view then
                    // selects the new last row, for example index 3 when three printers were
                    // already listed.
                    if (dlg2.dialog(printerBean)) {
                        PrinterFactory.writePrinter(printerBean);
                        printerBeanList.add(printerBean);
                        view(printerBeanList.size() - 1, true);
                    }
                }
            } else if (e.getSource().equals(jButtonRemove)) {
                int index = jListPrinters.getSelectedIndex();
                    
                if (index != -1) {
                    // Only YES_OPTION proceeds; No, Cancel and closing the prompt leave everything
                    // unchanged. Storage is removed first, so a failing removePrinter leaves the
                    // list intact, and view(-1) clears the selection.
                    if (JOptionPane.showConfirmDialog(this, I18n.s("Sei sicuro?")) == JOptionPane.YES_OPTION) {                        
                        PrinterFactory.removePrinter(printerBeanList.get(index));
                        printerBeanList.remove(index);
                        view(-1, true);
                    }
                }
            } else if (e.getSource().equals(jButtonProp)) {
                int index = jListPrinters.getSelectedIndex();
                    
                if (index != -1) {
                    PrinterSetupDialog dlg = new PrinterSetupDialog(me_PrinterListDialog);

                    if (dlg.dialog(printerBeanList.get(index))) {
                        PrinterFactory.writePrinter(printerBeanList.get(index));
                        ((AbstractListModel) jListPrinters.getModel()).getElementAt(-1);
                    }
                }
            } else if (e.getSource().equals(jButtonStyle)) {                
                new PrintStylesDialog(me_PrinterListDialog).dialog_style_editor();                
            } else if (e.getSource().equals(jComboHost)) {
                // A null selection becomes the string "null" here, which is then used as the host
                // for load().
                currentHost = "" + jComboHost.getSelectedItem();
                load();                
            }
        } catch (Exception e2) {
            GuiUtils.showException(this, e2);
        }
    }
    
    public void dialog ()throws Exception {        
        jComboHost.removeAllItems();
        
        String host1, host2;
        host1 = Helper.singleton().obteniaCfg.getHostName();
        // host2 is reused for the third fixed entry, so the loop below compares against it and
        // against the literal "ecam-printer".
        host2 = "ecam-printer";
        jComboHost.addItem(host1);
        jComboHost.addItem(host2);
        
        host2 = "self-printer";
        jComboHost.addItem(host2);
        
        // Hosts found in the database are appended after the fixed entries, skipping names equal
        // to host1, "ecam-printer" or "self-printer".
        for (String hostName : PrinterFactory.selectDistinctHostname()) {
            if (!(hostName.equals(host1) || hostName.equals("ecam-printer") || hostName.equals(host2))) {
                jComboHost.addItem(hostName);
            }
        }
                        
        // Loads whichever host the combo has set in currentHost.
        load();
        
        // Packing again lets the dialog resize to the newly loaded contents.
        pack();
        setVisible(true);
    }

    private void load() throws Exception {        
        log.fine("currentHost=" + currentHost);
        // Assigning a new list is enough for the model and renderer, because they read the field
        // on every call.
        printerBeanList = PrinterFactory.selectByHostname(currentHost);
        
        // Selects the first printer, or clears the selection when the host has none.
        view(0, true);
    }
    
    private void view(int i, boolean refresh) {
        log.fine("view index=" + i + " refresh=" + refresh);
        
        // The contents-changed event goes out before selection so the JList already knows the new
        // size when the index is set.
        if (refresh) {
            ((AbstractListModel) jListPrinters.getModel()).getElementAt(-1);
        }
        
        // An index that is out of range, such as -1 or 0 on an empty list, clears the selection
        // instead of selecting.
        if (i >= 0 && i < printerBeanList.size()) {
            jListPrinters.setSelectedIndex(i);
            jListPrinters.ensureIndexIsVisible(i);
        } else {
            jListPrinters.clearSelection();
        }
    }
}
