/*
 * Shows a modal settings form with three tabs, built from the regLabels table, and copies values
 * between that form and the registry held by Helper.singleton().obteniaCfg. Each table row
 * produces one label and one widget, and the row index links the row to its slot in jTextRegs or
 * jCheckRegs. dialog() calls load() to fill the widgets from stored values or from row defaults,
 * then shows the dialog. Ok runs save_cfg(), which checks numeric ranges, writes each row back
 * through RegistryFactory, re-initialises round buttons and sends a refresh message. Cancel only
 * hides the dialog, except that it also saves when load() found a key with no stored value.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

import org.zallalix.JRoundButton;

/**
 * Both buttons share this one listener, which tells them apart by comparing the event source.
 */
public final class SettingsDialog extends javax.swing.JDialog implements ActionListener
{
    private static Logger              log           = Logger.getLogger(SettingsDialog.class.getName());
    
    /**
     * Each row is {tab id, widget kind, label passed to I18n.s, registry key, default value}. Kind
     * "cb" gives a checkbox stored as "on" or "off", and any other kind gives a text field stored
     * as trimmed text. Row order sets the on-screen order within a tab and the index used by both
     * widget arrays.
     */
    private static final String[][] regLabels = {
        {"T1", "in", "Intestazione ticket", "party.name", "www.vendor.example"},
        {"T1", "in", "Valuta", "party.currency", "euro"},
        {"T1", "in", "Dimensione bottoni [80/100/120/...]", "gui.button.$hostname.dimpix", "130"},
        {"T1", "in", "Dimensione carattere [80/100/120/...]", "gui.button.$hostname.fontperc", "130"},
        {"T1", "in", "Dimensione carrello [80/100/120/...]", "gui.sconitems.$hostname.dimpix", "130"},
        {"T1", "cb", "Suddividi bottoni per reparto [on/off]", "gui.button.split", "off"},
        {"T1", "cb", "Mostra bottoni degli articoli esauriti [on/off]", "gui.button.shownoqt", "on"},
        {"T1", "cb", "Mostra tab Sala tavoli [on/off]", "ticket.payment.onoff", "on"}, 
        {"T1", "cb", "Mostra Inbox (sms/twitter) [on/off]", "sms.menu.onoff", "on"},
        {"T1", "cb", "Schermata Display lato cliente [on/off]", "gui.ticketdisplay.$hostname.onoff", "off"},
        {"T2", "cb", "Bottone Stampa veloce [on/off]", "print.quick", "on"},
        {"T2", "cb", "Bottone Paga subito [on/off]", "ticket.payment.now", "on"},
        {"T2", "cb", "Bottone Paga dopo [on/off]", "ticket.payment.later", "on"},
        {"T2", "cb", "Parcheggia ordine [on/off]", "ticket.payment.park", "on"}, 
        {"T2", "cb", "Tavolo obbligatorio [on/off]", "ticket.seat.must", "off"}, 
        {"T2", "cb", "Turista obbligatorio [on/off]", "ticket.turista.must", "off"}, 
        {"T2", "in", "Mezzanotte virtuale alle ore [6]", "ticket.midnight", "6"}, 
        {"T2", "cb", "Bancomat Ingenico P17 [on/off]", "ticket.bancomat17.$hostname.onoff", "off"}, 
        {"T2", "in", "Bancomat indirizzo IP [192.168.1.x]", "ticket.bancomat17.$hostname.ipaddr", "192.168.1.200"}, 
        {"T2", "in", "Bancomat porta IP [8220]", "ticket.bancomat17.$hostname.ipport", "8220"}, 
        {"T2", "in", "Bancomat termid [8 cifre]", "ticket.bancomat17.$hostname.termid", ""}, 
        {"T3", "cb", "Webconsole Http [on/off]", "httpd.enable", "on"}, 
        {"T3", "in", "Webconsole Http port [8073]", "httpd.port", "8073"}, 
        {"T3", "cb", "Self Http [on/off]", "self.enable", "on"}, 
        {"T3", "in", "Self Http port [80/8090]", "self.port", "8090"}, 
        {"T3", "cb", "Multicast [on/off]", "multicast.enable", "on"}, 
        {"T3", "in", "Multicast group [230.0.0.173]", "multicast.group", "230.0.0.173"}, 
        {"T3", "in", "Multicast port [8173]", "multicast.port", "8173"}, 
        {"T3", "in", "Multicast ttl [3]", "multicast.ttl", "3"}, 
        {"T3", "in", "Multicast bindaddr [/ip]", "multicast.bindaddr", ""}, 
        {"T3", "cb", "Polling (reti fuori multicast) [on/off]", "multicast.polling.enable", "off"}, 
        {"T3", "in", "Polling ogni [120] secondi", "multicast.polling.secs", "120"}, 
        {"T3", "cb", "Snapshot DB [on/off]", "snapshot.enable", "on"},
        {"T3", "in", "Snapshot ogni [60] minuti", "snapshot.sleep_minutes", "60"}
    };
    
    JTabbedPane jTabs;
    /**
     * Parallel to regLabels: slot i holds a field only when row i is not "cb" and stays null
     * otherwise, and jCheckRegs holds the opposite case.
     */
    JTextField[] jTextRegs;
    JCheckBox[]  jCheckRegs;
    JButton      jButtonOk;
    JButton      jButtonCancel;
    
    /**
     * Set by load() when any key had no stored value, so that Cancel also saves and the defaults
     * on show end up in the registry.
     */
    private boolean has_null_registry = false;

    public SettingsDialog(javax.swing.JFrame frame) throws Exception
    {
        // Modal, so setVisible(true) in dialog() blocks the caller until the dialog is hidden
        // again.
        super(frame, true);
        // Widgets are built once here and reused on every later dialog() call, which refills them.
        build();
        pack();
        this.setLocationRelativeTo(frame);
    }

    private void build() throws Exception
    {
        this.setTitle(I18n.s("Opzioni"));
        // Hiding keeps the built widgets for the next dialog() call. Closing from the window frame
        // hides without running actionPerformed, so nothing is saved that way.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        
        // Both arrays are sized to the whole table rather than per tab, so every tab can address
        // them by row index.
        jTextRegs = new JTextField[regLabels.length];
        jCheckRegs = new JCheckBox[regLabels.length];

        //-- Tabs -------------------------------------------------
        jTabs = new JTabbedPane(JTabbedPane.TOP);
        // These tab ids must match column 0 of regLabels. A row with any other id gets no widget,
        // and load() would then reach a null slot.
        jTabs.addTab(I18n.s("Generale"), buildBasic("T1"));
        jTabs.addTab(I18n.s("Funzioni"), buildBasic("T2"));
        jTabs.addTab(I18n.s("Network"), buildBasic("T3"));
        
        getContentPane().add(jTabs, BorderLayout.CENTER);

        getContentPane().add(buildButtons(), BorderLayout.LINE_END);
        // Escape is mapped to a click on Cancel, so it takes the same path, including the save
        // when defaults were filled in.
        getRootPane().getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "escape");
        getRootPane().getActionMap().put("escape", new javax.swing.AbstractAction()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent actionevent)
            {
                jButtonCancel.doClick();
            }
        });
        
    }   
    
    /**
     * Lays out only the rows whose tab id equals tab, one label and one widget per row, and stores
     * each widget at that row's index in the shared arrays.
     */
    private javax.swing.JPanel buildBasic(String tab) throws Exception
    {
        javax.swing.JPanel jPanel1 = new javax.swing.JPanel();
        jPanel1.setLayout(new java.awt.GridBagLayout());
        java.awt.GridBagConstraints constraints1 = new java.awt.GridBagConstraints();
        constraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        constraints1.insets = new java.awt.Insets(2, 2, 2, 2);
        java.awt.GridBagConstraints constraints2 = new java.awt.GridBagConstraints();
        constraints2.anchor = java.awt.GridBagConstraints.LINE_START;
        // REMAINDER ends the grid row after the widget, so the next label starts a new line.
        // HORIZONTAL stretches the widget across the column.
        constraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        constraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        constraints2.insets = new java.awt.Insets(2, 2, 2, 2);

        for(int i=0; i<regLabels.length; ++i) {
            if(!tab.equals(regLabels[i][0]))
                continue;
            jPanel1.add(new javax.swing.JLabel(I18n.s(regLabels[i][2])), constraints1);
            if("cb".equals(regLabels[i][1]))
            {
                jCheckRegs[i] = new javax.swing.JCheckBox();
                jPanel1.add(jCheckRegs[i], constraints2);
            }
            else
            {
                // 30 columns wide; the shared focus adapter is attached so that entering the field
                // selects its text.
                jTextRegs[i] = new javax.swing.JTextField(30);
                jTextRegs[i].addFocusListener(obtenia.gui.FocusSelectAllAdapter.singleton);
                // The ticket heading field is disabled when obteniaCfg has no registration for
                // 1. Its stored value is still loaded and saved.
                if("party.name".equals(regLabels[i][3]) && !Helper.singleton().obteniaCfg.hasRegistrationFor(1))
                    jTextRegs[i].setEnabled(false);
                jPanel1.add(jTextRegs[i], constraints2);
            }
        } // for

        return jPanel1;
    }
    
    private javax.swing.JPanel buildButtons()
    {
        //-- Buttons ----------------------------------------------
        javax.swing.JPanel jPanel2 = new javax.swing.JPanel();
        jPanel2.setLayout(new BoxLayout(jPanel2, BoxLayout.PAGE_AXIS));

        jPanel2.add(new javax.swing.JLabel(" "));
        jButtonOk = new javax.swing.JButton(I18n.s("Ok"));
        jButtonOk.setDefaultCapable(true);
        jButtonOk.addActionListener(this);
        jPanel2.add(jButtonOk);

        jPanel2.add(new javax.swing.JLabel(" "));
        jButtonCancel = new javax.swing.JButton(I18n.s("Annulla"));
        jButtonCancel.addActionListener(this);
        jPanel2.add(jButtonCancel);

        return jPanel2;
    } 

    /**
     * Exceptions from save_cfg, such as a range error or a NumberFormatException from non-numeric
     * text, are shown by GuiUtils and leave the dialog open, because setVisible(false) is skipped.
     */
    public void actionPerformed(ActionEvent ev)
    {
        try
        {
            if(ev.getSource().equals(jButtonCancel))
            {
                // Writes the defaults for missing keys. Every other row is also written as
                // currently shown, which includes any edits made before Cancel.
                if(has_null_registry)
                    save_cfg();
                this.setVisible(false);
            }
            else 
            if(ev.getSource().equals(jButtonOk))
            {
                save_cfg();
                // Values are only written to the registry here; the message tells the user a
                // restart is needed.
                javax.swing.JOptionPane.showMessageDialog(this, I18n.s("Il cambio delle impostazioni richiede il riavvio di ObteNia"), I18n.s("Attenzione"), javax.swing.JOptionPane.INFORMATION_MESSAGE);
                this.setVisible(false);
            }
        }
        catch(Exception e)
        {
            GuiUtils.showException(this, e);
        }
    }
    
    /**
     * Reloads the values before each show, so edits left behind by an earlier Cancel are replaced
     * with what is stored.
     */
    public void dialog() throws Exception
    {
        load();
        // Row 0 must stay a text-field row ("party.name" here), because jTextRegs holds null for
        // checkbox rows.
        jTextRegs[0].grabFocus();
        this.pack();
        jTabs.setSelectedIndex(0);
        // Enter then triggers Ok.
        this.getRootPane().setDefaultButton(jButtonOk);
        setVisible(true);
    }

    private void load() throws Exception
    {
        // Reset on every load, so only keys missing now decide whether Cancel saves.
        has_null_registry = false;
        for(int i=0; i<regLabels.length; ++i)
        {
            String regLabel = regLabels[i][3];
            String regValue = Helper.singleton().obteniaCfg.getRegProperty(regLabel);
            // A null from getRegProperty means the key has no stored value; the row default is
            // shown instead, e.g. "8073" for httpd.port.
            if(regValue==null)
            {
                has_null_registry = true;
                regValue = regLabels[i][4];
            }
            // Only the exact text "on" checks the box. Any other stored value shows unchecked and
            // is saved back as "off".
            if("cb".equals(regLabels[i][1]))
                jCheckRegs[i].setSelected("on".equals(regValue));
            else
                jTextRegs[i].setText(regValue);
        } // for
    }

    /**
     * Rows are checked and written one at a time in table order. A failed check stops the loop,
     * leaving earlier rows already written and later rows unchanged.
     */
    private void save_cfg() throws Exception
    {
        log.info("save_cfg");

        // -- Controlli -----------------------------------------------
        for(int i=0; i<regLabels.length; ++i)
        {
            String regLabel = regLabels[i][3];
            String regValue = null;
            if("cb".equals(regLabels[i][1]))
                regValue = jCheckRegs[i].isSelected() ? "on" : "off";
            else
                regValue = jTextRegs[i].getText().trim();
            
            // --- controlli c'e
                // dimpix
                if(regLabel.equals("gui.button.$hostname.dimpix"))
                {
                    // parseInt throws NumberFormatException for empty or non-numeric text, which
                    // reaches actionPerformed like the range errors. Example: "130" passes the
                    // 50-300 check and "40" throws.
                    int dim = Integer.parseInt(regValue);
                    if(dim<50 || dim>300)
                        throw new Exception("Dimensione fuori soglia [50-300]");
                }
                else if(regLabel.equals("gui.button.$hostname.fontperc"))
                {
                    int dim = Integer.parseInt(regValue);
                    if(dim<50 || dim>300)
                        throw new Exception("Dimensione caratteri fuori soglia [50-300]");
                }
                else if(regLabel.equals("gui.sconitems.$hostname.dimpix"))
                {
                    int dim = Integer.parseInt(regValue);
                    if(dim<50 || dim>300)
                        throw new Exception("Dimensione fuori soglia [50-300]");
                }
                // gui.ticketdisplay.$hostname.onoff
                else if(regLabel.equals("gui.ticketdisplay.$hostname.onoff"))
                {
                    // Turning the customer-side display off also blanks its font and location.csv
                    // entries and writes them immediately, before the onoff row itself is written
                    // below.
                    if(regValue.equals("off"))
                    {
                        RegistryBean reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("gui.ticketdisplay.$hostname.font");
                        reg.setRegValue("");
                        RegistryFactory.writeRegistry(reg);
                        reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("gui.ticketdisplay.$hostname.location.csv");
                        reg.setRegValue("");
                        RegistryFactory.writeRegistry(reg);
                    }
                }
                // snapshot.sleep_minutes
                else if(regLabel.equals("snapshot.sleep_minutes"))
                {
                    // Any whole number of minutes from 1 upward passes; 0 or a negative value
                    // throws.
                    int dim = Integer.parseInt(regValue);
                    if(dim<1)
                        throw new Exception("Snapshot fuori soglia [1++]");
                }
                // ipport
                else if(regLabel.equals("ticket.bancomat17.$hostname.ipport"))
                {
                    int dim = Integer.parseInt(regValue);
                    // Ports must be between 80 and 65000 inclusive, e.g. 8220 passes and 70
                    // throws. The three port rows below use the same limits.
                    if(dim<80 || dim>65000)
                        throw new Exception("Porta fuori soglia [80-65000]");
                }
                // httpd.port
                else if(regLabel.equals("httpd.port"))
                {
                    int dim = Integer.parseInt(regValue);
                    if(dim<80 || dim>65000)
                        throw new Exception("Porta fuori soglia [80-65000]");
                }
                // self.port
                else if(regLabel.equals("self.port"))
                {
                    int dim = Integer.parseInt(regValue);
                    if(dim<80 || dim>65000)
                        throw new Exception("Porta fuori soglia [80-65000]");
                }
                // multicast.port
                else if(regLabel.equals("multicast.port"))
                {
                    int dim = Integer.parseInt(regValue);
                    if(dim<80 || dim>65000)
                        throw new Exception("Porta fuori soglia [80-65000]");
                }
                // multicast.ttl
                else if(regLabel.equals("multicast.ttl"))
                {
                    int dim = Integer.parseInt(regValue);
                    // TTL must be from 1 to 60; the default 3 passes.
                    if(dim<1 || dim>60)
                        throw new Exception("TTL fuori soglia [1-60]");
                }
                // multicast.polling.secs
                else if(regLabel.equals("multicast.polling.secs"))
                {
                    int dim = Integer.parseInt(regValue);
                    // Polling interval must be from 5 to 900 seconds; the default 120 passes.
                    if(dim<5 || dim>900)
                        throw new Exception("Porta fuori soglia [5-900]");
                }
                // snapshot.sleep_minutes
                else if(regLabel.equals("snapshot.sleep_minutes"))
                {
                    int dim = Integer.parseInt(regValue);
                    if(dim<5 || dim>900)
                        throw new Exception("Porta fuori soglia [5-900]");
                }

            // --- controlli ff
            
            // --- salva
            RegistryBean regBean = Helper.singleton().obteniaCfg.getRegBeanXorNew(regLabel);
            // The row value goes into the bean returned by getRegBeanXorNew for this key, and
            // RegistryFactory writes it, one write per row.
            regBean.setRegValue(regValue);
            RegistryFactory.writeRegistry(regBean);
        }// for
        
        // reset button
        JRoundButton.init_round_button_once();
        
        // refresh
        Helper.singleton().sender.sendMessage((byte) 9, "article setup");
    }

}
