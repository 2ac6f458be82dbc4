/*
 * A modal Swing dialog edits one PrinterBean across eight tabs: general settings, ticket
 * composition styles, logos and their positions, two device-specific tabs, area/seat/document
 * filters, system options and an xon/xoff help page. dialog() stores the bean, enables only the
 * tabs that suit its printer type, and runs load() to fill the static Selene arrays, the style
 * list, the logo list and every field; it then blocks on setVisible(true). Ok runs save(), which
 * copies the fields back into the bean, writes two registry entries and sets isOk, which dialog()
 * returns. The list and combo models read shared fields live and are refreshed by calling
 * getElementAt(-1), which fires a contents-changed event. Logo add, replace and remove write to
 * the database at once, whether the dialog later ends with Ok or Cancel.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import obtenia.dao.AreaBean;
import obtenia.dao.AreaFactory;
import obtenia.dao.DbSelect;
import obtenia.dao.DbUtils;
import obtenia.dao.LogoBean;
import obtenia.dao.PStyleBean;
import obtenia.dao.PStyleFactory;
import obtenia.dao.PrinterBean;
import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.dao.SeatBean;
import obtenia.dao.SeatFactory;
import obtenia.printer.PrinterExtra;
import obtenia.printer.PrinterManager;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

import org.json.JSONObject;
import org.mariottini.JFontChooser;

/**
 * The dialog is its own ActionListener for every button and its own ListSelectionListener for the
 * two logo lists. Both handlers work out what to do by comparing the event source with the stored
 * component fields.
 */
public final class PrinterSetupDialog extends JDialog implements ActionListener, ListSelectionListener {

    private static Logger log = Logger.getLogger(PrinterSetupDialog.class.getName());

    JTabbedPane jTabs;
    /**
     * Tab indices used by dialog() when it calls setEnabledAt. build() assigns each one right
     * after the matching addTab call, so reordering or inserting a tab means renumbering all of
     * them, or dialog() will disable the wrong page.
     */
    int JTABS_GENERALE;
    int JTABS_TICKET;
    int JTABS_LOGO;
    int JTABS_WPOS1; // solo per alcuni modelli
    int JTABS_RCH1; // solo per alcuni modelli
    int JTABS_FILTRI;
    int JTABS_SYSTEM;
    int JTABS_XONXOFF;

    /**
     * These static arrays are shared by every instance of the dialog. The list models read them on
     * each call, so load() replaces whole arrays and then refreshes the models. Entry i of an
     * array is row i of its JList, which is how save() maps selected indices back to selkey
     * values.
     */
    public static Selene[] LOGOPOS_LIST = new Selene[0]; // Selene = etichetta + chiave di selezione
    public static Selene[] REPARTI_LIST = new Selene[0]; // Selene = etichetta + chiave di selezione
    public static Selene[] TAVOLI_LIST = new Selene[0]; // Selene = etichetta + chiave di selezione
    public static Selene[] DOC_LIST = new Selene[0]; // Selene = etichetta + chiave di selezione

    JList jList_reparti, jList_tavoli, jList_doc;

    JComboBox jCombo_optPartyname, jCombo_optNotice, jCombo_optMepoch;
    JComboBox jCombo_optTavolo, jCombo_optReparto, jCombo_optRiga;
    JComboBox jCombo_optAVP, jCombo_optProgressivo, jCombo_optVaria, jCombo_optPrezzo, jCombo_optTotale;
    JComboBox jCombo_optFooters;
    /**
     * Print styles shown by all twelve style combos. Every combo model reads this list live, and
     * css_get_combo and css_set_combo translate between a combo index and the style's key.
     */
    ArrayList<PStyleBean> all_pstyle_list = new ArrayList();

    JCheckBox jCheckBitopt_Forcecut2;
    JCheckBox jCheckBitopt_Forcedrawer;
    JCheckBox jCheckBitopt_Notch;

    JList jListLogopos; // logo posizione
    JList jListLogos; // logo list
    /**
     * Logo rows loaded from the logo table in logo_key order. Entry i matches row i of jListLogos,
     * and the add, replace and remove handlers change this list and refresh the model together so
     * the two stay aligned.
     */
    ArrayList<LogoBean> LOGOS_LIST = new ArrayList<>();
    JButton jButtonLogoAdd, jButtonLogoReplace, jButtonLogoRemove;
    /**
     * One AWT load dialog shared by logo add and replace. getFile() returns null when the user
     * cancels, and both handlers test for that before doing anything.
     */
    FileDialog fileDialog;
    JLabel ipreview;

    JCheckBox jCheckSystem;
    JCheckBox jCheckBitopt_Debugmode;
    JTextField jTextInit;
    JButton jButtonPageSize, jButtonFont;
    JTextField jTextPrn_gdlines;
    JTextField jTextPrn_ftlines;
    JTextField jTextPrn_sleep_secs;
    
    JTextField jText_prn_wpos1_workdir, jText_prn_wpos1_password, jText_prn_wpos1_retry_secs, jText_prn_wpos1_com_id, jText_prn_wpos1_cnp;
    JButton jBtn_prn_wpos1_workdir;
    JTextField jText_Prn_rch1_tosend, jText_prn_rch1_retry_secs, jText_Prn_rch1_paga_contanti, jText_Prn_rch1_paga_elettro, jText_Prn_rch1_paga_nonrisc;
    JButton jBtn_Prn_rch1_tosend;    
    
    JButton jButtonOk, jButtonCancel;
    JList jListPrn_break;
    JTextField jTextPrn_namedesc;
    JTextField jTextPrn_driver;
    JTextField jTextPrn_plang;
    JTextField jTextNotice;
    JTextArea jTextFooters;
    JCheckBox jCheckPrn_enabled;
    JCheckBox jCheckPrnsort; // ordinamenti forzati...
    // -----------------------------------------------------------------

    PrinterBean printerBean = null;
    /**
     * Result of the last dialog() run. dialog() resets it to false, and only the Ok branch sets it
     * to true, after save() has returned without throwing. Cancel, Escape and the close box all
     * leave it false.
     */
    boolean isOk = false;

    /**
     * Created on the first font request and then reused, so a later opening starts from the
     * chooser's previous state unless the bean supplies a font.
     */
    JFontChooser fontChooser = null;

    // -----------------------------------------------------------------
    public PrinterSetupDialog(Dialog _this) throws Exception {
        // The dialog is modal, so setVisible(true) in dialog() blocks until something hides it.
        super(_this, true); // modale
        // Every component and field is created here, before dialog() or load() can touch them.
        // load() relies on the list and combo fields being non-null.
        build();
    }

    private void build() throws Exception {
        // ---------------------------------------------------------
        setTitle(I18n.s("Stampante"));
        // Closing the window only hides it, so the same instance can be shown again by a later
        // dialog() call. Because no Ok handler runs, isOk stays false.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());

        // Shared constraints for every grid panel. Labels sit at the line start, and the REMAINDER
        // width of gbc_textbox ends each row, so every label/field pair forms one grid row.
        GridBagConstraints gbc_label = new GridBagConstraints();
        gbc_label.anchor = GridBagConstraints.LINE_START;
        gbc_label.insets = new Insets(2, 2, 2, 2);

        GridBagConstraints gbc_textbox = new GridBagConstraints();
        gbc_textbox.gridwidth = GridBagConstraints.REMAINDER;
        gbc_textbox.fill = GridBagConstraints.HORIZONTAL;
        gbc_textbox.weightx = 1.0;
        gbc_textbox.insets = new Insets(2, 2, 2, 2);

        jTabs = new JTabbedPane(JTabbedPane.TOP);

        // Tabs are added in a fixed order, and each JTABS_ field records the index just assigned.
        jTabs.addTab(I18n.s("Generale"), buildBasic(gbc_label, gbc_textbox));
        JTABS_GENERALE = 0;

        jTabs.addTab(I18n.s("Composizione"), build_ticket_onoff(gbc_label, gbc_textbox));
        JTABS_TICKET = 1;

        jTabs.addTab(I18n.s("Logo"), build_logo_selector(gbc_label, gbc_textbox));
        JTABS_LOGO = 2;

        // The Wpos1 and RCH tabs hold settings for specific device types; dialog() disables them
        // for printers of any other type.
        jTabs.addTab(I18n.s("Wpos1"), buildWpos1(gbc_label, gbc_textbox));
        JTABS_WPOS1 = 3;
        
        jTabs.addTab(I18n.s("RCH"), buildRch1(gbc_label, gbc_textbox));
        JTABS_RCH1 = 4;

        jTabs.addTab(I18n.s("Filtri"), buildFiltri(gbc_label, gbc_textbox));
        JTABS_FILTRI = 5;

        jTabs.addTab(I18n.s("System"), buildSystem(gbc_label, gbc_textbox));
        JTABS_SYSTEM = 6;

        jTabs.addTab(I18n.s("Xon/Xoff"), build_xonxoff(gbc_label, gbc_textbox));
        JTABS_XONXOFF = 7;

        getContentPane().add(jTabs, BorderLayout.CENTER);
        getContentPane().add(buildButtons(), BorderLayout.LINE_END);
        // -----------------------------------------------------------------------------------------
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        // Escape anywhere in the window calls jButtonCancel.doClick(), so it takes exactly the
        // Cancel branch of actionPerformed, hides the dialog and leaves isOk false.
        getRootPane().getActionMap().put("escape", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                jButtonCancel.doClick();
            }
        });

    }

    // ---------------------------------------------
    private JPanel buildBasic(GridBagConstraints gbc_label, GridBagConstraints gbc_textbox) throws Exception {
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());
        p.add(new JLabel(I18n.s("Nome stampante")), gbc_label);
        jTextPrn_namedesc = new JTextField(32);
        // FocusSelectAllAdapter.singleton is the one listener instance added to every text field
        // and text area in the dialog.
        jTextPrn_namedesc.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(jTextPrn_namedesc, gbc_textbox);

        p.add(new JLabel(I18n.s("Stato stampante")), gbc_label);
        jCheckPrn_enabled = new JCheckBox(I18n.s("attivo"), true);
        p.add(jCheckPrn_enabled, gbc_textbox);

        p.add(new JLabel(I18n.s("Dispositivo")), gbc_label);
        jTextPrn_driver = new JTextField(32);
        jTextPrn_driver.addFocusListener(FocusSelectAllAdapter.singleton);
        // The driver and the print language are shown read-only, and save() never reads either
        // field back, so neither can be changed through this dialog.
        jTextPrn_driver.setEditable(false);
        p.add(jTextPrn_driver, gbc_textbox);

        p.add(new JLabel(I18n.s("Modalita' di stampa")), gbc_label);
        jTextPrn_plang = new JTextField(32);
        jTextPrn_plang.addFocusListener(FocusSelectAllAdapter.singleton);
        jTextPrn_plang.setEditable(false);
        p.add(jTextPrn_plang, gbc_textbox);

        p.add(new JLabel(I18n.s("Taglio ticket")), gbc_label);
        // Each label is translated but kept at the same index as its PRN_BREAK_LIST entry. This
        // lets save() turn the selected row straight back into the untranslated list value.
        String[] labels = new String[PrinterBean.PRN_BREAK_LIST.length];
        for (int i = 0; i < PrinterBean.PRN_BREAK_LIST.length; i++) {
            labels[i] = I18n.s(PrinterBean.PRN_BREAK_LIST[i]);
        }
        jListPrn_break = new JList(labels);
        jListPrn_break.setVisibleRowCount(4);
        // Single selection, because exactly one break mode is stored. load() always selects a row,
        // which keeps the getSelectedIndex() call in save() in range.
        jListPrn_break.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        p.add(new JScrollPane(jListPrn_break), gbc_textbox);
        // ----------------------------------
        return p;
    }

    // ---------------------------------------------
    private JPanel buildFiltri(GridBagConstraints gbc_label, GridBagConstraints gbc_textbox) throws Exception {
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());

        p.add(new JLabel(I18n.s("<html>Reparti<br>(tasti ctrl/shift)")), gbc_label);
        // Multiple-interval selection lets several areas be chosen at once. Row 0 (empty selkey,
        // all areas) and row 1 ("!", no area) are the fixed entries that load() puts first.
        jList_reparti = new JCheckboxList();
        jList_reparti.setModel(new AbstractListModel() {
            @Override
            public int getSize() {
                return REPARTI_LIST.length;
            }

            @Override
            public Object getElementAt(int index) {
                // Not a real row. Callers use getElementAt(-1) as a refresh hook: it fires
                // contentsChanged over the whole range so the JList re-reads the static array that
                // load() has just replaced.
                if (index == -1) {
                    this.fireContentsChanged(this, 0, getSize());
                    return null;
                }
                return REPARTI_LIST[index].desc;
            }
        });
        jList_reparti.setVisibleRowCount(6);
        jList_reparti.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        p.add(new JScrollPane(jList_reparti), gbc_textbox);

        p.add(new JLabel(I18n.s("Tavolo")), gbc_label);
        jList_tavoli = new JCheckboxList();
        // Same live-model pattern as the area list, backed by TAVOLI_LIST.
        jList_tavoli.setModel(new AbstractListModel() {
            @Override
            public int getSize() {
                return TAVOLI_LIST.length;
            }

            @Override
            public Object getElementAt(int index) {
                if (index == -1) {
                    this.fireContentsChanged(this, 0, getSize());
                    return null;
                }
                return TAVOLI_LIST[index].desc;
            }
        });
        jList_tavoli.setVisibleRowCount(6);
        jList_tavoli.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        p.add(new JScrollPane(jList_tavoli), gbc_textbox);

        p.add(new JLabel(I18n.s("Documento")), gbc_label);
        jList_doc = new JCheckboxList();
        // Same pattern again, backed by DOC_LIST, which load() always fills with three fixed
        // entries.
        jList_doc.setModel(new AbstractListModel() {
            @Override
            public int getSize() {
                return DOC_LIST.length;
            }

            @Override
            public Object getElementAt(int index) {
                if (index == -1) {
                    this.fireContentsChanged(this, 0, getSize());
                    return null;
                }
                return DOC_LIST[index].desc;
            }
        });
        jList_doc.setVisibleRowCount(4);
        jList_doc.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        p.add(new JScrollPane(jList_doc), gbc_textbox);

        return p;
    }

    // ---------------------------------------------
    private JPanel build_ticket_onoff(GridBagConstraints gbc_label, GridBagConstraints gbc_textbox) throws Exception {
        // The composition tab puts the style grid next to a static picture in a left-aligned flow.
        JPanel pMain = new JPanel(new FlowLayout(FlowLayout.LEADING));
        pMain.add(build_ticket_parameters(gbc_label, gbc_textbox));

        {
            // The image is loaded from the classpath. getResource returns null if
            // img/jabasub200.png is absent, and ImageIcon cannot be built from a null URL, so
            // build() needs the packaged resource.
            pMain.add(new JLabel(new ImageIcon(getClass().getClassLoader().getResource("img/jabasub200.png"))));
        }

        return pMain;
    }

    // ---------------------------------------------
    private JPanel build_ticket_parameters(GridBagConstraints gbc_label, GridBagConstraints gbc_textbox) throws Exception {
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());

        p.add(new JLabel(I18n.s("VOCE")), gbc_label);
        p.add(new JLabel(I18n.s("STILE DI STAMPA / ON-OFF")), gbc_textbox);

        p.add(new JLabel(I18n.s("Intestazione")), gbc_label);
        // Each style combo has an anonymous DefaultComboBoxModel whose getSize and getElementAt
        // are served from all_pstyle_list, bypassing the base model's own storage. load()
        // therefore only has to replace the list and trigger a refresh.
        jCombo_optPartyname = new JComboBox(new DefaultComboBoxModel() {
            public int getSize() {
                return all_pstyle_list.size();
            }

            public Object getElementAt(int index) {
                if (index == -1) {
                    this.fireContentsChanged(this, 0, getSize());
                    return null;
                }
                return all_pstyle_list.get(index).getPS_name();
            }
        });
        p.add(jCombo_optPartyname, gbc_textbox);

        p.add(new JLabel(I18n.s("Data ora")), gbc_label);
        jCombo_optNotice = new JComboBox(new DefaultComboBoxModel() {
            public int getSize() {
                return all_pstyle_list.size();
            }

            public Object getElementAt(int index) {
                if (index == -1) {
                    this.fireContentsChanged(this, 0, getSize());
                    return null;
                }
                return all_pstyle_list.get(index).getPS_name();
            }
        });
        p.add(jCombo_optNotice, gbc_textbox);

        p.add(new JLabel(I18n.s("Aggiornamento")), gbc_label);
        jCombo_optMepoch = new JComboBox(new DefaultComboBoxModel() {
            public int getSize() {
                return all_pstyle_list.size();
            }

            public Object getElementAt(int index) {
                if (index == -1) {
                    this.fireContentsChanged(this, 0, getSize());
                    return null;
                }
                return all_pstyle_list.get(index).getPS_name();
            }
        });
        p.add(jCombo_optMepoch, gbc_textbox);

        p.add(new JLabel(I18n.s("Tavolo")), gbc_label);
        jCombo_optTavolo = new JComboBox(new DefaultComboBoxModel() {
            public int getSize() {
                return all_pstyle_list.size();
            }

            public Object getElementAt(int index) {
                if (index == -1) {
                    this.fireContentsChanged(this, 0, getSize());
                    return null;
                }
                return all_pstyle_list.get(index).getPS_name();
            }
        });
        p.add(jCombo_optTavolo, gbc_textbox);

        p.add(new JLabel(I18n.s("Messaggio in testa")), gbc_label);
        // Free text stored through setNotice, with no parsing.
        jTextNotice = new JTextField(32);
        jTextNotice.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(jTextNotice, gbc_textbox);

        p.add(new JLabel(I18n.s("Nome reparto")), gbc_label);
        jCombo_optReparto = new JComboBox(new DefaultComboBoxModel() {
            public int getSize() {
                return all_pstyle_list.size();
            }

            public Object getElementAt(int index) {
                if (index == -1) {
                    this.fireContentsChanged(this, 0, getSize());
                    return null;
                }
                return all_pstyle_list.get(index).getPS_name();
            }
        });
        p.add(jCombo_optReparto, gbc_textbox);

        p.add(new JLabel(I18n.s("Stampa nr progressivo")), gbc_label);
        jCombo_optProgressivo = new JComboBox(new DefaultComboBoxModel() {
            public int getSize() {
                return all_pstyle_list.size();
            }

            public Object getElementAt(int index) {
                if (index == -1) {
                    this.fireContentsChanged(this, 0, getSize());
                    return null;
                }
                return all_pstyle_list.get(index).getPS_name();
            }
        });
        p.add(jCombo_optProgressivo, gbc_textbox);
        p.add(new JLabel(""), gbc_label);
        p.add(new JLabel(I18n.s("<html>la configurazione della stampa di numeri progressivi (1..100) <br/> si trova nel <b>menu' > articoli > proprieta'</b> sul singolo reparto...")), gbc_textbox);

        p.add(new JLabel(I18n.s("Descrizione")), gbc_label);
        jCombo_optRiga = new JComboBox(new DefaultComboBoxModel() {
            public int getSize() {
                return all_pstyle_list.size();
            }

            public Object getElementAt(int index) {
                if (index == -1) {
                    this.fireContentsChanged(this, 0, getSize());
                    return null;
                }
                return all_pstyle_list.get(index).getPS_name();
            }
        });
        p.add(jCombo_optRiga, gbc_textbox);

        p.add(new JLabel(I18n.s("O qt+desc+prezzo")), gbc_label);
        jCombo_optAVP = new JComboBox(new DefaultComboBoxModel() {
            public int getSize() {
                return all_pstyle_list.size();
            }

            public Object getElementAt(int index) {
                if (index == -1) {
                    this.fireContentsChanged(this, 0, getSize());
                    return null;
                }
                return all_pstyle_list.get(index).getPS_name();
            }
        });
        p.add(jCombo_optAVP, gbc_textbox);

        p.add(new JLabel(""), gbc_label);
        // Starts checked, but load() overwrites it from the registry key ticket.artrows.sort
        // before the dialog is shown.
        jCheckPrnsort = new JCheckBox(I18n.s("riordina gli articoli secondo il listino (anziche' l'ordine di inserimento)"), true);
        p.add(jCheckPrnsort, gbc_textbox);

        p.add(new JLabel(I18n.s("Variante")), gbc_label);
        jCombo_optVaria = new JComboBox(new DefaultComboBoxModel() {
            public int getSize() {
                return all_pstyle_list.size();
            }

            public Object getElementAt(int index) {
                if (index == -1) {
                    this.fireContentsChanged(this, 0, getSize());
                    return null;
                }
                return all_pstyle_list.get(index).getPS_name();
            }
        });
        p.add(jCombo_optVaria, gbc_textbox);

        p.add(new JLabel(I18n.s("Prezzo")), gbc_label);
        jCombo_optPrezzo = new JComboBox(new DefaultComboBoxModel() {
            public int getSize() {
                return all_pstyle_list.size();
            }

            public Object getElementAt(int index) {
                if (index == -1) {
                    this.fireContentsChanged(this, 0, getSize());
                    return null;
                }
                return all_pstyle_list.get(index).getPS_name();
            }
        });
        p.add(jCombo_optPrezzo, gbc_textbox);

        p.add(new JLabel(I18n.s("Totale ticket")), gbc_label);
        jCombo_optTotale = new JComboBox(new DefaultComboBoxModel() {
            public int getSize() {
                return all_pstyle_list.size();
            }

            public Object getElementAt(int index) {
                if (index == -1) {
                    this.fireContentsChanged(this, 0, getSize());
                    return null;
                }
                return all_pstyle_list.get(index).getPS_name();
            }
        });
        p.add(jCombo_optTotale, gbc_textbox);

        p.add(new JLabel(I18n.s("Messaggi in coda")), gbc_label);
        // The footers style combo sets the style of the rotating lines typed in jTextFooters just
        // below it.
        jCombo_optFooters = new JComboBox(new DefaultComboBoxModel() {
            public int getSize() {
                return all_pstyle_list.size();
            }

            public Object getElementAt(int index) {
                if (index == -1) {
                    this.fireContentsChanged(this, 0, getSize());
                    return null;
                }
                return all_pstyle_list.get(index).getPS_name();
            }
        });
        p.add(jCombo_optFooters, gbc_textbox);

        p.add(new JLabel(I18n.s("(righe a rotazione)")), gbc_label);
        // The footer lines are read from and written to the registry key printer.footers, not to
        // printerBean. Because that key carries no printer identity, every printer edited here
        // shows and saves the same text.
        jTextFooters = new JTextArea(3, 35);
        jTextFooters.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(new JScrollPane(jTextFooters), gbc_textbox);

        // ----------------------------------
        return p;
    }

    // ---------------------------------------------
    private JPanel build_logo_selector(GridBagConstraints gbc_label, GridBagConstraints gbc_textbox) throws Exception {
        JPanel pMain = new JPanel();
        pMain.setLayout(new BorderLayout(9, 5));
// -----------------------------------------------------------------------------
// aree + logo
        pMain.add(new JLabel(I18n.s("Carica le immagini (png/gif/jpg), in bianco e nero, di dimensione 250x100 pixel (circa)")), BorderLayout.NORTH);

        // The logo list shows the logos in LOGOS_LIST order; choosing one drives both the preview
        // and the position list.
        jListLogos = new JList();
        jListLogos.setModel(new AbstractListModel() {
            @Override
            public int getSize() {
                return LOGOS_LIST.size();
            }

            @Override
            public Object getElementAt(int index) {
                if (index == -1) {
                    this.fireContentsChanged(this, 0, getSize());
                    return null;
                }
                // Rows are numbered from 1 for display. For example, index 0 with the name
                // logo.png shows as "1. logo.png -> ". The number is the list position, not the
                // logo key.
                return "" + (1 + index) + ". " + LOGOS_LIST.get(index).getLogo_Name() + " -> ";
            }
        });
        // Selecting a logo shows its image and loads its saved positions, through valueChanged.
        jListLogos.addListSelectionListener(this);
        pMain.add(new JScrollPane(jListLogos), BorderLayout.WEST);

        ipreview = new JLabel();
        JScrollPane ip = new JScrollPane(ipreview);
        // The fixed 256x256 preferred size inside a scroll pane means a large image scrolls
        // instead of resizing the dialog.
        ip.setPreferredSize(new Dimension(256, 256));
        pMain.add(ip, BorderLayout.CENTER);
        {
            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));

            // Positions for the selected logo. Several can be chosen at once, and each selection
            // change is written into the bean's logo-position JSON by aggiorna_logopos_by_list.
            jListLogopos = new JList();
            jListLogopos.setModel(new AbstractListModel() {
                @Override
                public int getSize() {
                    return LOGOPOS_LIST.length;
                }

                @Override
                public Object getElementAt(int index) {
                    if (index == -1) {
                        this.fireContentsChanged(this, 0, getSize());
                        return null;
                    }
                    return LOGOPOS_LIST[index].desc;
                }
            });
            jListLogopos.setVisibleRowCount(6);
            jListLogopos.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            jListLogopos.addListSelectionListener(this);
            p.add(new JScrollPane(jListLogopos), gbc_textbox);
            p.add(new JLabel("(usa ctrl / shift)"));

            pMain.add(p, BorderLayout.EAST);
        }
        //----------------------------------------
        fileDialog = new FileDialog(new Frame(), I18n.s("Carica"), FileDialog.LOAD);
        {
            JPanel p = new JPanel();
            jButtonLogoAdd = new JButton(I18n.s("Aggiungi"));
            jButtonLogoAdd.addActionListener(this);
            jButtonLogoReplace = new JButton(I18n.s("Rimpiazza"));
            jButtonLogoReplace.addActionListener(this);
            jButtonLogoRemove = new JButton(I18n.s("Elimina"));
            jButtonLogoRemove.addActionListener(this);

            p.add(jButtonLogoAdd);
            p.add(jButtonLogoReplace);
            p.add(jButtonLogoRemove);
            pMain.add(p, BorderLayout.SOUTH);
        }

        return pMain;
    }

    // ---------------------------------------------
    private JPanel buildSystem(GridBagConstraints gbc_label, GridBagConstraints gbc_textbox) throws Exception {
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());

        p.add(new JLabel(I18n.s("Invia direttamente alla porta di stampa (RAW)")), gbc_label);
        // The defaults of these checkboxes only last until load() sets them from the bean's bit
        // options.
        jCheckSystem = new JCheckBox(I18n.s("attivo"), false);
        p.add(jCheckSystem, gbc_textbox);

        p.add(new JLabel(I18n.s("Debug mode")), gbc_label);
        jCheckBitopt_Debugmode = new JCheckBox(I18n.s("attivo"), false);
        p.add(jCheckBitopt_Debugmode, gbc_textbox);

        p.add(new JLabel(I18n.s("Init printer")), gbc_label);
        // Holds the printer's hex init commands as typed. save() stores the text unchanged through
        // setPrn_Hexinit.
        jTextInit = new JTextField(32);
        jTextInit.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(jTextInit, gbc_textbox);
        p.add(new JLabel(""), gbc_label);
        p.add(new JLabel(I18n.s("comandi hex di inizializzazione della stampante, es: 0x1b 0x40")), gbc_textbox);

        p.add(new JLabel(I18n.s("Righe stampabili")), gbc_label);
        jTextPrn_gdlines = new JTextField(32);
        jTextPrn_gdlines.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(jTextPrn_gdlines, gbc_textbox);

        p.add(new JLabel(I18n.s("Righe vuote")), gbc_label);
        jTextPrn_ftlines = new JTextField(32);
        jTextPrn_ftlines.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(jTextPrn_ftlines, gbc_textbox);

        p.add(new JLabel(I18n.s("Sleep sec.")), gbc_label);
        jTextPrn_sleep_secs = new JTextField(32);
        jTextPrn_sleep_secs.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(jTextPrn_sleep_secs, gbc_textbox);

        p.add(new JLabel(""), gbc_label);
        p.add(new JLabel(I18n.s("<html><br/>Le stampanti grafiche hanno bisogno dei parametri di pagina.")), gbc_textbox);

        p.add(new JLabel("Carattere (grafico)"), gbc_label);
        // Opens popup_fontjson_dialog, which writes the chosen font into printerBean straight
        // away, before Ok or Cancel.
        jButtonFont = new JButton(I18n.s("Carattere predefinito"));
        jButtonFont.addActionListener(this);
        p.add(jButtonFont, gbc_textbox);

        p.add(new JLabel("Pagina (grafica)"), gbc_label);
        // Opens popup_pagejson_dialog, which likewise writes the page settings into the bean
        // immediately.
        jButtonPageSize = new JButton(I18n.s("Dimensioni pagina"));
        jButtonPageSize.addActionListener(this);
        p.add(jButtonPageSize, gbc_textbox);

        p.add(new JLabel(""), gbc_label);
        p.add(new JLabel(I18n.s("<html><br/>Le stampanti termiche includo le funzioni automatiche di taglio del ticket e apertura del cassetto soldi,<br/>che si configurano nel pannello di controllo della stampante, alla voce preferenze / avanzate.<br/>Tuttavia ObteNia permette l\'<b>invocazione esplicita</b> di tali funzioni:<br/>")), gbc_textbox);

        p.add(new JLabel(I18n.s("Taglio ticket")), gbc_label);
        // The three forced-action checkboxes map one-to-one to bit options that save() combines
        // into the bean's option value.
        jCheckBitopt_Forcecut2 = new JCheckBox(I18n.s("attivo (su stampanti con taglierina)"), true);
        p.add(jCheckBitopt_Forcecut2, gbc_textbox);

        p.add(new JLabel(I18n.s("Apre cassetto")), gbc_label);
        jCheckBitopt_Forcedrawer = new JCheckBox(I18n.s("attivo (su stampanti con drawer-rele')"), true);
        p.add(jCheckBitopt_Forcedrawer, gbc_textbox);

        p.add(new JLabel(I18n.s("Avanzamento NOTCH")), gbc_label);
        jCheckBitopt_Notch = new JCheckBox(I18n.s("attivo (su stampanti con riconoscimento tacca)"), true);
        p.add(jCheckBitopt_Notch, gbc_textbox);

        // ----------------------------------
        return p;
    }

    // ---------------------------------------------
    private JPanel build_xonxoff(GridBagConstraints gbc_label, GridBagConstraints gbc_textbox) throws Exception {
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());

        p.add(new JLabel(""), gbc_label);
        // Help text only. This tab has no fields, so enabling or disabling it in dialog() changes
        // no stored data.
        p.add(new JLabel(I18n.s("<html>Le stampanti xon/xoff includono le funzioni automatiche di taglio del ticket e apertura del cassetto soldi.<br/><br/>La modalita' xon/xoff va configurata nel Pannello di controllo (Windows):<br/>- Stampante xx &gt; Proprieta' stampante &gt; Porte:<br/>- Configura porta: 9600 8 N 1 (vedi il manuale del registratore fiscale)<br/>- Controllo di flusso: Xon / Xoff<br/>")), gbc_textbox);

        // ----------------------------------
        return p;
    }

    // ---------------------------------------------
    private JPanel buildWpos1(GridBagConstraints gbc_label, GridBagConstraints gbc_textbox) throws Exception {
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());

        p.add(new JLabel(I18n.s("Porta seriale Id")), gbc_label);
        // save() parses this field and the other numeric Wpos1 fields with new Integer, so they
        // must hold whole numbers.
        jText_prn_wpos1_com_id = new JTextField(3);
        jText_prn_wpos1_com_id.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(jText_prn_wpos1_com_id, gbc_textbox);

        p.add(new JLabel(I18n.s("Password attivazione")), gbc_label);
        jText_prn_wpos1_password = new JTextField(8);
        jText_prn_wpos1_password.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(jText_prn_wpos1_password, gbc_textbox);
        
        p.add(new JLabel(I18n.s("Directory di lavoro")), gbc_label);
        jText_prn_wpos1_workdir = new JTextField(32);
        jText_prn_wpos1_workdir.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(jText_prn_wpos1_workdir, gbc_textbox);
        
        p.add(new JLabel(""), gbc_label);
        // Opens a directory chooser seeded with the field's current text. The chosen path is
        // written back only on APPROVE_OPTION.
        jBtn_prn_wpos1_workdir = new JButton("Sfoglia");
        jBtn_prn_wpos1_workdir.addActionListener(this);
        p.add(jBtn_prn_wpos1_workdir, gbc_textbox);        
                
        p.add(new JLabel(I18n.s("Secondi di attesa")), gbc_label);
        jText_prn_wpos1_retry_secs = new JTextField(3);
        jText_prn_wpos1_retry_secs.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(jText_prn_wpos1_retry_secs, gbc_textbox);
        
        p.add(new JLabel(I18n.s("CNR, corrispettivo non riscosso")), gbc_label);
        // Parsed as an integer by save(); the hint label below says that 0 turns the feature off.
        jText_prn_wpos1_cnp = new JTextField(3);
        jText_prn_wpos1_cnp.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(jText_prn_wpos1_cnp, gbc_textbox);
        
        p.add(new JLabel(""), gbc_label);
        p.add(new JLabel("[0] off [2++] numero del pagamento (manuale tecnico del MF), richiede il riavvio di ObteNia"), gbc_textbox);
        
        return p;
    }

    
    private JPanel buildRch1(GridBagConstraints gbc_label, GridBagConstraints gbc_textbox) throws Exception {
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());

        p.add(new JLabel(I18n.s("Directory di lavoro TOSEND")), gbc_label);
        jText_Prn_rch1_tosend = new JTextField(32);
        jText_Prn_rch1_tosend.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(jText_Prn_rch1_tosend, gbc_textbox);
        
        p.add(new JLabel(""), gbc_label);
        // Same browse behaviour as the Wpos1 button, but for the TOSEND directory field.
        jBtn_Prn_rch1_tosend = new JButton("Sfoglia");
        jBtn_Prn_rch1_tosend.addActionListener(this);
        p.add(jBtn_Prn_rch1_tosend, gbc_textbox);        
                
        p.add(new JLabel(I18n.s("Timeout riposta in sec. [0 off,13 ok]")), gbc_label);
        // This field and the three payment-id fields below are parsed as integers in save().
        jText_prn_rch1_retry_secs = new JTextField(3);
        jText_prn_rch1_retry_secs.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(jText_prn_rch1_retry_secs, gbc_textbox);            

        p.add(new JLabel(I18n.s("Id pagamento contanti [1]")), gbc_label);
        jText_Prn_rch1_paga_contanti = new JTextField(3);
        jText_Prn_rch1_paga_contanti.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(jText_Prn_rch1_paga_contanti, gbc_textbox);
        
        p.add(new JLabel(I18n.s("Id pagamento elettronico [3]")), gbc_label);
        jText_Prn_rch1_paga_elettro = new JTextField(3);
        jText_Prn_rch1_paga_elettro.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(jText_Prn_rch1_paga_elettro, gbc_textbox);        
        
        p.add(new JLabel(I18n.s("Id CNR corrispettivo non riscosso [2]")), gbc_label);
        jText_Prn_rch1_paga_nonrisc = new JTextField(3);
        jText_Prn_rch1_paga_nonrisc.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(jText_Prn_rch1_paga_nonrisc, gbc_textbox);         
                
        p.add(new JLabel(""), gbc_label);
        p.add(new JLabel("Id del pagamento (manuale tecnico ECR, es: 1,2,3,4,5,...), richiede il riavvio di ObteNia"), gbc_textbox);

        p.add(new JLabel(""), gbc_label);
        p.add(new JLabel(""), gbc_textbox);        
        p.add(new JLabel("Driver"), gbc_label);                    
        p.add(new JLabel("Scarica ed installa \"MULTIdriver SERVER v. 2.0.0\" dal sito www.rch.it"), gbc_textbox);   
        p.add(new JLabel(""), gbc_label);                                
        p.add(new JLabel("AssoMEC,GLOBE (serie),i-GLOBE,i-SWING,MiniPRINT! F,ONDA (serie)"), gbc_textbox);   
        p.add(new JLabel(""), gbc_label);                                
        p.add(new JLabel("PRINT! F,SWIG,TILL,TOUCHME,WALL-E,WALL-E MEC"), gbc_textbox);           
                
        return p;
    }    
    
    // ---------------------------------------------
    private JPanel buildButtons() {
        // Ok and Cancel are stacked vertically on the right edge, and the leading blank label
        // spaces them from the top.
        JPanel pMain = new JPanel();
        pMain.setLayout(new BoxLayout(pMain, BoxLayout.PAGE_AXIS));
        this.getContentPane().add(pMain, BorderLayout.LINE_END);
        {
            pMain.add(new JLabel(" "));

            jButtonOk = new JButton(I18n.s("Ok"));
            // dialog() also registers this button as the root pane's default button, so Enter
            // triggers Ok.
            jButtonOk.setDefaultCapable(true);
            jButtonOk.addActionListener(this);
            pMain.add(jButtonOk);

            jButtonCancel = new JButton(I18n.s("Annulla"));
            jButtonCancel.addActionListener(this);
            pMain.add(jButtonCancel);
        }
        return pMain;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        try {
            // An exception from any branch, including a NumberFormatException thrown by save() for
            // non-numeric text, is caught below and shown by GuiUtils.showException, and the
            // dialog stays open.
            if (ae.getSource().equals(jButtonCancel)) {
                this.setVisible(false);
            } else if (ae.getSource().equals(jButtonOk)) {
                // save() runs before the dialog is hidden. If it throws, the next two statements
                // are skipped, so the dialog stays visible and isOk stays false.
                save();
                this.setVisible(false);
                this.isOk = true;
            } else if (ae.getSource().equals(jButtonFont)) {
                popup_fontjson_dialog(printerBean);
            } else if (ae.getSource().equals(jButtonPageSize)) {
                popup_pagejson_dialog(printerBean);
            } else if (ae.getSource().equals(jButtonLogoAdd)) {
                fileDialog.setVisible(true);
                String filename = fileDialog.getFile();
                String absolutename = fileDialog.getDirectory();
                if (filename != null) {
                    // The name is lowercased before matching. For example, "Logo.PNG" passes as
                    // "logo.png", while "logo.jpeg" or a bare ".png" with nothing before the dot
                    // is rejected with an exception.
                    if (filename.toLowerCase().matches("^.+[.](jpg|gif|png)$") == false) {
                        throw new Exception("Formato immagine non riconosciuto (solo jpg, gif o png)");
                    }

                    LogoBean logoBean = new LogoBean();
                    logoBean.setLogo_Name(filename);
                    logoBean.setLogo_ByFilename(absolutename + filename);
                    // The row is inserted into the database at this point, so a later Cancel on
                    // the dialog does not undo it.
                    logoBean.insert(DbUtils.getConnection());

                    LOGOS_LIST.add(logoBean);
                    ((AbstractListModel) jListLogos.getModel()).getElementAt(-1);
                    // The preview is refreshed from the bean's image straight after insert, before
                    // the selection changes.
                    ipreview.setIcon(new ImageIcon(logoBean.getLogo_Image()));
                    // -----------
                    jListLogos.setSelectedIndex(LOGOS_LIST.size() - 1);
                    // Selecting the new last row has already fired valueChanged, which loaded the
                    // logo's empty positions as Off and so removed its key. This call then stores
                    // "T", the top position, as the new logo's entry in the position JSON.
                    aggiorna_logopos_by_set(logoBean.getLogo_Key(), "T");
                }
            } else if (ae.getSource().equals(jButtonLogoReplace)) {
                // With no logo selected, Replace does nothing.
                if (jListLogos.getSelectedIndex() >= 0) {
                    fileDialog.setVisible(true);
                    String filename = fileDialog.getFile();
                    String absolutename = fileDialog.getDirectory();
                    if (filename != null) {
                        if (filename.toLowerCase().matches("^.+[.](jpg|gif|png)$") == false) {
                            throw new Exception("Formato immagine non riconosciuto (solo jpg, gif o png)");
                        }

                        // Replace keeps the same bean and therefore the same logo key, changing
                        // only the name and the image. The logo's position entry in the JSON is
                        // left as it was.
                        LogoBean logoBean = LOGOS_LIST.get(jListLogos.getSelectedIndex());
                        logoBean.setLogo_Name(filename);
                        logoBean.setLogo_ByFilename(absolutename + filename);
                        // Updated in the database immediately, independent of the dialog's
                        // outcome.
                        logoBean.update(DbUtils.getConnection());

                        ((AbstractListModel) jListLogos.getModel()).getElementAt(-1);
                        ipreview.setIcon(new ImageIcon(logoBean.getLogo_Image()));
                    }
                }
            } else if (ae.getSource().equals(jButtonLogoRemove)) {
                if (jListLogos.getSelectedIndex() >= 0) {
                    // showConfirmDialog returns 0 (YES_OPTION) only for Yes. No, Cancel and
                    // closing the prompt all leave the logo in place.
                    if (JOptionPane.showConfirmDialog(PrinterSetupDialog.this, I18n.s("Sei sicuro?")) == 0) {
                        LogoBean logoBean = LOGOS_LIST.get(jListLogos.getSelectedIndex());
                        // The database row is deleted at once, and Cancel on the dialog does not
                        // restore it.
                        logoBean.delete(DbUtils.getConnection());

                        // The logo is removed from the list before the refresh, so the model size
                        // already excludes it. The preview and selection are cleared because the
                        // old index no longer names this logo, and the logo's key is then dropped
                        // from the position JSON.
                        LOGOS_LIST.remove(logoBean);
                        ((AbstractListModel) jListLogos.getModel()).getElementAt(-1);
                        ipreview.setIcon(null);
                        jListLogos.clearSelection();
                        // -----------
                        aggiorna_logopos_by_set(logoBean.getLogo_Key(), "!");
                    }
                }
            }
            // --------------------------------------------------------------
            else if (ae.getSource().equals(jBtn_prn_wpos1_workdir)) {
                JFileChooser jFileChooserImport = new JFileChooser(jText_prn_wpos1_workdir.getText());
                jFileChooserImport.setDialogTitle("Cartella Wpos1");
                jFileChooserImport.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);                    
                
                int returnVal = jFileChooserImport.showOpenDialog(PrinterSetupDialog.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    jText_prn_wpos1_workdir.setText(jFileChooserImport.getSelectedFile().getPath());                    
                }
            } else if (ae.getSource().equals(jBtn_Prn_rch1_tosend)) {
                JFileChooser jFileChooserImport = new JFileChooser(jText_Prn_rch1_tosend.getText());
                jFileChooserImport.setDialogTitle("Cartella Rch1");
                jFileChooserImport.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);                    
                
                int returnVal = jFileChooserImport.showOpenDialog(PrinterSetupDialog.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    jText_Prn_rch1_tosend.setText(jFileChooserImport.getSelectedFile().getPath());                    
                }
            }             
            else {
                log.info("ActionEvent=" + ae);
            }
        } catch (Exception ce) {
            GuiUtils.showException(PrinterSetupDialog.this, ce);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent lse) {
        try {
            // Intermediate events during a mouse drag are skipped, and only the settled selection
            // is handled. Programmatic selection changes arrive with isAdjusting false, so those
            // are handled too.
            if (lse.getValueIsAdjusting() == true) {
                return; // ignora i movimenti intermedi...
            }
            if (lse.getSource().equals(jListLogos)) {
                // Events fired by clearSelection leave no selected index, and this guard ignores
                // them.
                if (jListLogos.getSelectedIndex() >= 0) {
                    LogoBean logoBean = LOGOS_LIST.get(jListLogos.getSelectedIndex());
                    ipreview.setIcon(new ImageIcon(logoBean.getLogo_Image()));
                    // -----------
                    carica_logopos_by_list(logoBean.getLogo_Key());
                }
            } else if (lse.getSource().equals(jListLogopos)) {
                // A position edit applies to the logo currently selected in jListLogos. With no
                // logo selected, changing positions leaves the bean untouched.
                if (jListLogos.getSelectedIndex() >= 0) {
                    LogoBean logoBean = LOGOS_LIST.get(jListLogos.getSelectedIndex());
                    aggiorna_logopos_by_list(logoBean.getLogo_Key());
                }
            }
            // --------------------------------------------------------------
            else {
                log.info("ListSelectionEvent=" + lse);
            }
        } catch (Exception ce) {
            GuiUtils.showException(PrinterSetupDialog.this, ce);
        }
    }

    // ---------------------------------------------
    public boolean dialog(PrinterBean printerBean) throws Exception {
        // The bean is held in a field so the button handlers and the logo-position helpers can
        // change it while the dialog is open.
        this.isOk = false;
        this.printerBean = printerBean;

        // All tabs are re-enabled first, because this instance may have disabled some for a
        // previously edited printer.
        for (int i = 0; i < jTabs.getTabCount(); i++) {
            jTabs.setEnabledAt(i, true);
        }
        // The branches are tested in this order and only the first match disables tabs, so a bean
        // for which several predicates hold gets the tab set of the earliest one. No branch
        // disables the General tab.
        if (this.printerBean.isPrnGd()) {
            jTabs.setEnabledAt(JTABS_WPOS1, false); // WPOS1...
            jTabs.setEnabledAt(JTABS_RCH1, false); // RCH1...
            jTabs.setEnabledAt(JTABS_XONXOFF, false); // xon/xoff nf fiscale...            
        } else if (this.printerBean.getPrn_plang().equals("esc_xonxoff_nf.properties")) {
            jTabs.setEnabledAt(JTABS_WPOS1, false); 
            jTabs.setEnabledAt(JTABS_RCH1, false);         
            jTabs.setEnabledAt(JTABS_LOGO, false);  // esc non fiscali...               
            jTabs.setEnabledAt(JTABS_SYSTEM, false);
        } else if (this.printerBean.isPrnXonxoff_mf()) {
            jTabs.setEnabledAt(JTABS_WPOS1, false); 
            jTabs.setEnabledAt(JTABS_RCH1, false);
            jTabs.setEnabledAt(JTABS_LOGO, false);  // xon/xoff...              
            jTabs.setEnabledAt(JTABS_FILTRI, false);
            jTabs.setEnabledAt(JTABS_SYSTEM, false);
        } else if (this.printerBean.isPrnWpos1()) {
            jTabs.setEnabledAt(JTABS_RCH1, false);
            jTabs.setEnabledAt(JTABS_TICKET, false);
            jTabs.setEnabledAt(JTABS_LOGO, false);
            jTabs.setEnabledAt(JTABS_SYSTEM, false);
            jTabs.setEnabledAt(JTABS_XONXOFF, false); // xon/xoff nf fiscale...                                   
            jTabs.setEnabledAt(JTABS_FILTRI, false);
        } else if (this.printerBean.isPrnRch1()) {
            jTabs.setEnabledAt(JTABS_WPOS1, false); 
            jTabs.setEnabledAt(JTABS_TICKET, false);
            jTabs.setEnabledAt(JTABS_LOGO, false); 
            jTabs.setEnabledAt(JTABS_SYSTEM, false);
            jTabs.setEnabledAt(JTABS_XONXOFF, false);
            jTabs.setEnabledAt(JTABS_FILTRI, false);            
        } else {
            jTabs.setEnabledAt(JTABS_WPOS1, false); // WPOS1...
            jTabs.setEnabledAt(JTABS_RCH1, false); // RCH1...
            jTabs.setEnabledAt(JTABS_XONXOFF, false); // xon/xoff nf fiscale...   
        }
        // load() fills everything before pack(), so the preferred sizes take the loaded lists and
        // texts into account.
        load();

        this.pack();
        this.setLocationRelativeTo(null);
        this.getRootPane().setDefaultButton(jButtonOk);
        // Blocks here until Ok, Cancel, Escape or the close box hides the modal dialog.
        this.setVisible(true);
        // The first tab is selected again only after the dialog closes, so the next dialog() call
        // opens on General.
        jTabs.setSelectedIndex(0);
        return isOk;
    }

    private void load() throws Exception {
        // -----------------------------------------------------------------
        ArrayList<AreaBean> logopos_area_list = AreaFactory.selectAll();
        // Three fixed positions come first: "!" for Off, "T" for top and "B" for bottom. After
        // them comes one entry per area, keyed by its area key. With two areas keyed 4 and 9 the
        // array has 5 entries, and row 3 stores "4".
        LOGOPOS_LIST = new Selene[3 + logopos_area_list.size()];
        LOGOPOS_LIST[0] = new Selene(I18n.s("Off"), "!");
        LOGOPOS_LIST[1] = new Selene(I18n.s("In testa"), "T");
        LOGOPOS_LIST[2] = new Selene(I18n.s("In coda"), "B");
        int i = 3;
        for (AreaBean areaBean : logopos_area_list) {
            LOGOPOS_LIST[i++] = new Selene(areaBean.getAreaDesc(), "" + areaBean.getAreaKey());
        }
        ((AbstractListModel) jListLogopos.getModel()).getElementAt(-1);

        // -----------------------------------------------------------------
        ArrayList<AreaBean> area_list = AreaFactory.selectAll();
        // Two fixed rows come first: an empty key for all areas and "!" for none. Area rows follow
        // from index 2, so with three areas the array length is 5.
        REPARTI_LIST = new Selene[2 + area_list.size()];
        REPARTI_LIST[0] = new Selene(I18n.s("Tutti i reparti"), "");
        REPARTI_LIST[1] = new Selene(I18n.s("Nessun reparto"), "!");
        i = 2;
        for (AreaBean areaBean : area_list) {
            REPARTI_LIST[i++] = new Selene(areaBean.getAreaDesc(), "" + areaBean.getAreaKey());
        }
        ((AbstractListModel) jList_reparti.getModel()).getElementAt(-1);
        // The old selection is cleared before the stored keys are applied, so nothing carries over
        // from the previous printer.
        jList_reparti.clearSelection();

        log.info("load areas=" + printerBean.getPrn_areas());
        String[] parts = DbUtils.splitString(printerBean.getPrn_areas(), ",");
        // No stored parts is read as all areas, and row 0 is selected. An empty string is also
        // what save() writes when only row 0 is selected, because that row's selkey is empty.
        if (parts.length == 0) {
            jList_reparti.addSelectionInterval(0, 0);
        } else {
            // Every row is compared with every stored part. For example, "5,!" selects the area
            // whose key is 5 plus the "Nessun reparto" row; a part that matches no row, such as a
            // deleted area, is ignored.
            for (int x = 0; x < REPARTI_LIST.length; x++) {
                for (int y = 0; y < parts.length; y++) {
                    if (REPARTI_LIST[x].selkey.equals(parts[y])) {
                        jList_reparti.addSelectionInterval(x, x);
                    }
                }
            }
        }
        // -----------------------------------------------------------------
        ArrayList<SeatBean> seat_list = SeatFactory.selectAll();
        // Three fixed rows: an empty key for everything, "*" for orders with a table and "!" for
        // orders without one. Seat rows start at index 3.
        TAVOLI_LIST = new Selene[3 + seat_list.size()];
        TAVOLI_LIST[0] = new Selene(I18n.s("Tutto"), "");
        TAVOLI_LIST[1] = new Selene(I18n.s("Con tavolo"), "*");
        TAVOLI_LIST[2] = new Selene(I18n.s("Senza tavolo"), "!");
        i = 3;
        for (SeatBean seatBean : seat_list) {
            TAVOLI_LIST[i++] = new Selene(seatBean.getSeatDesc(), "" + seatBean.getSeatKey());
        }
        ((AbstractListModel) jList_tavoli.getModel()).getElementAt(-1);
        jList_tavoli.clearSelection();

        log.info("load seats=" + printerBean.getPrn_seats());
        parts = DbUtils.splitString(printerBean.getPrn_seats(), ",");
        // Same empty-means-first-row rule as the areas. For example, "*" selects only row 1.
        if (parts.length == 0) {
            jList_tavoli.addSelectionInterval(0, 0);
        } else {
            for (int x = 0; x < TAVOLI_LIST.length; x++) {
                for (int y = 0; y < parts.length; y++) {
                    if (TAVOLI_LIST[x].selkey.equals(parts[y])) {
                        jList_tavoli.addSelectionInterval(x, x);
                    }
                }
            }
        }

        // -----------------------------------------------------------------
        DOC_LIST = new Selene[3];
        DOC_LIST[0] = new Selene(I18n.s("Tutto"), "");
        DOC_LIST[1] = new Selene(I18n.s("Comande"), "1");
        DOC_LIST[2] = new Selene(I18n.s("Altro"), "2");
        jList_doc.clearSelection();

        log.info("load docs=" + printerBean.getPrn_docs());
        parts = DbUtils.splitString(printerBean.getPrn_docs(), ",");
        if (parts.length == 0) {
            jList_doc.addSelectionInterval(0, 0);
        } else {
            for (int x = 0; x < DOC_LIST.length; x++) {
                for (int y = 0; y < parts.length; y++) {
                    if (DOC_LIST[x].selkey.equals(parts[y])) {
                        jList_doc.addSelectionInterval(x, x);
                    }
                }
            }
        }

        // --------------------------------------------
        int bdx = 0;
        // An exact match wins and stops the loop. Otherwise the index of ticket_area.jssp becomes
        // the fallback, and if neither is found row 0 stays selected. Example: with the list [a,
        // ticket_area.jssp, b] and the stored value b, bdx becomes 1 at index 1 and then 2 on the
        // match.
        for (int ix = 0; ix < PrinterBean.PRN_BREAK_LIST.length; ix++) {
            if (PrinterBean.PRN_BREAK_LIST[ix].equals(printerBean.getPrn_break())) {
                bdx = ix; // selezione diretta
                break;
            } else if (PrinterBean.PRN_BREAK_LIST[ix].equals("ticket_area.jssp")) {
                bdx = ix; // selezione x default jssp...
            }
        }
        jListPrn_break.setSelectedIndex(bdx);
        // -----------------------------------------------------------------
        all_pstyle_list = PStyleFactory.get_pstyle_list(3);
        // Maps each ticket element name, such as ps_riga, to a style key. save() writes the same
        // twelve names back.
        Map<String, Integer> printLanguage_style_kMap = printerBean.getPrn_tstyle_map();
        css_set_combo(jCombo_optPartyname, printLanguage_style_kMap, "ps_partyname");
        css_set_combo(jCombo_optNotice, printLanguage_style_kMap, "ps_notice");
        css_set_combo(jCombo_optMepoch, printLanguage_style_kMap, "ps_mepoch");
        css_set_combo(jCombo_optTavolo, printLanguage_style_kMap, "ps_tavolo");
        css_set_combo(jCombo_optReparto, printLanguage_style_kMap, "ps_reparto");
        css_set_combo(jCombo_optProgressivo, printLanguage_style_kMap, "ps_progressivo");
        css_set_combo(jCombo_optRiga, printLanguage_style_kMap, "ps_riga");
        css_set_combo(jCombo_optAVP, printLanguage_style_kMap, "ps_avp");
        css_set_combo(jCombo_optVaria, printLanguage_style_kMap, "ps_varia");
        css_set_combo(jCombo_optPrezzo, printLanguage_style_kMap, "ps_prezzo");
        css_set_combo(jCombo_optTotale, printLanguage_style_kMap, "ps_totale");
        css_set_combo(jCombo_optFooters, printLanguage_style_kMap, "ps_footers");

        jTextPrn_namedesc.setText("" + printerBean.getPrn_namedesc());
        jTextPrn_driver.setText("" + printerBean.getPrn_driver());
        jTextPrn_plang.setText("" + printerBean.getPrn_plang());
        // The raw language name is shown first and then replaced by its label when it appears in
        // PRN_PLANG_LIST, whose entries line up with PRN_PLANG_LABELS by index.
        for (int ix = 0; ix < PrinterBean.PRN_PLANG_LIST.length; ix++) {
            if (PrinterBean.PRN_PLANG_LIST[ix].equals(printerBean.getPrn_plang())) {
                jTextPrn_plang.setText(PrinterBean.PRN_PLANG_LABELS[ix]);
            }
        }

        jTextNotice.setText("" + DbUtils.nvl(printerBean.getNotice(), ""));
        // Read from the registry rather than the bean, with a three-line default text. save()
        // writes it back under the same key.
        jTextFooters.setText("" + Helper.singleton().obteniaCfg.getRegProperty("printer.footers", "Grazie e arrivederci\nScontrino non fiscale\nGestione Cassa www.cassa-demo.example"));

        // Each checkbox reflects one bit option of the bean, and save() rebuilds the whole option
        // value from these boxes.
        jCheckBitopt_Forcecut2.setSelected(printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_FORCECUT2));
        jCheckBitopt_Forcedrawer.setSelected(printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_FORCEDRAWER));
        jCheckBitopt_Notch.setSelected(printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_NOTCH));

        // isRegProperty takes true as its default, so the sort box starts checked when the
        // registry has no entry for the key.
        jCheckPrnsort.setSelected(Helper.singleton().obteniaCfg.isRegProperty("ticket.artrows.sort", true));
        // The second nvl argument is the text shown when the bean has no value, for example 40
        // printable lines and 5 blank lines. save() parses these fields back with new Integer, so
        // the defaults and any edits must stay numeric.
        jTextPrn_gdlines.setText("" + DbUtils.nvl(printerBean.getPrn_gdlines(), "40"));
        jTextPrn_ftlines.setText("" + DbUtils.nvl(printerBean.getPrn_ftlines(), "5"));
        jTextPrn_sleep_secs.setText("" + DbUtils.nvl(printerBean.getPrn_sleep_secs(), "0"));
        
        // The Wpos1 defaults fill the tab even for printers where that tab is disabled. save()
        // still reads and stores these fields for every printer type.
        jText_prn_wpos1_workdir.setText("" + DbUtils.nvl(printerBean.getPrn_wpos1_workdir(), "C:\\ProgramData\\RTSWPOS1"));
        jText_prn_wpos1_password.setText("" + DbUtils.nvl(printerBean.getPrn_wpos1_password(), "DEMODEMO"));
        jText_prn_wpos1_retry_secs.setText("" + DbUtils.nvl(printerBean.getPrn_wpos1_retry_secs(), "13"));
        jText_prn_wpos1_com_id.setText("" + DbUtils.nvl(printerBean.getPrn_wpos1_com_id(), "1"));        
        jText_prn_wpos1_cnp.setText("" + DbUtils.nvl(printerBean.getPrn_wpos1_cnp_tend(), "0"));
        
        // The RCH defaults work the same way: a TOSEND directory name, a retry count and three
        // payment ids.
        jText_Prn_rch1_tosend.setText("" + DbUtils.nvl(printerBean.getPrn_rch1_tosend(), "TOSEND"));
        jText_prn_rch1_retry_secs.setText("" + DbUtils.nvl(printerBean.getPrn_rch1_retry_secs(), "13"));
        jText_Prn_rch1_paga_contanti.setText("" + DbUtils.nvl(printerBean.getPrn_rch1_paga_contanti(), "1"));
        jText_Prn_rch1_paga_elettro.setText("" + DbUtils.nvl(printerBean.getPrn_rch1_paga_elettro(), "4"));
        jText_Prn_rch1_paga_nonrisc.setText("" + DbUtils.nvl(printerBean.getPrn_rch1_paga_nonrisc(), "2"));        
        
        jCheckPrn_enabled.setSelected(printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_ENABLED));

        jCheckSystem.setSelected(printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_SYSTEM));
        jCheckBitopt_Debugmode.setSelected(printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_DEBUGMODE));
        // An empty default means no init commands.
        jTextInit.setText("" + DbUtils.nvl(printerBean.getPrn_Hexinit(), ""));
        // -----------------------------------------------------------------------------
        String sql = "select * from logo order by logo_key";
        // The logo rows are read directly with SQL, ordered by logo_key, so list positions follow
        // key order.
        DbSelect dbSelect = new DbSelect(sql);
        // jListLogos is cleared before jListLogopos. When the jListLogopos clear fires
        // valueChanged, no logo is selected, so the bean's position JSON is left alone.
        jListLogos.clearSelection();
        jListLogopos.clearSelection();
        // The new list replaces the previous one entirely, and the model refresh after closing the
        // select makes jListLogos show it.
        LOGOS_LIST = new ArrayList();
        while (dbSelect.rs.next()) {
            LOGOS_LIST.add(new LogoBean(dbSelect.rs));
        }
        dbSelect.close();
        log.info("LOGOS_LIST.length=" + LOGOS_LIST.size());
        ((AbstractListModel) jListLogos.getModel()).getElementAt(-1);
        // ---------------------------------------
    }

    /**
     * Copies every field back into printerBean in place. Apart from the two registry writes,
     * nothing is persisted here. The setters run in order, so a parse failure partway through
     * leaves the earlier fields already changed on the bean.
     */
    private void save() throws Exception {

        printerBean.setPrn_namedesc(jTextPrn_namedesc.getText());

        // For these three printer types the break list is not applied: the first PRN_BREAK_LIST
        // entry is stored whatever row is selected.
        if (printerBean.isPrnXonxoff_mf() || printerBean.isPrnWpos1() || printerBean.isPrnRch1()) {
            printerBean.setPrn_break(PrinterBean.PRN_BREAK_LIST[0]);
        } else {
            printerBean.setPrn_break(PrinterBean.PRN_BREAK_LIST[jListPrn_break.getSelectedIndex()]);
        }
        // new Integer throws NumberFormatException on blank or non-numeric text such as "4a" or
        // "". actionPerformed then shows the error and the dialog stays open.
        printerBean.setPrn_gdlines(new Integer(jTextPrn_gdlines.getText()));
        printerBean.setPrn_ftlines(new Integer(jTextPrn_ftlines.getText()));
        printerBean.setPrn_sleep_secs(new Integer(jTextPrn_sleep_secs.getText()));
        printerBean.setNotice(jTextNotice.getText());
        
        printerBean.setPrn_wpos1_workdir(jText_prn_wpos1_workdir.getText());
        printerBean.setPrn_wpos1_password(jText_prn_wpos1_password.getText());
        // The Wpos1 numbers are parsed for every printer type, including types whose Wpos1 tab is
        // disabled, so their loaded defaults must stay numeric.
        printerBean.setPrn_wpos1_retry_secs(new Integer(jText_prn_wpos1_retry_secs.getText()));  
        printerBean.setPrn_wpos1_com_id(new Integer(jText_prn_wpos1_com_id.getText()));          
        printerBean.setPrn_wpos1_cnp_tend((new Integer(jText_prn_wpos1_cnp.getText())));

        printerBean.setPrn_rch1_tosend(jText_Prn_rch1_tosend.getText());
        printerBean.setPrn_rch1_retry_secs(new Integer(jText_prn_rch1_retry_secs.getText()));        
        printerBean.setPrn_rch1_paga_contanti((new Integer(jText_Prn_rch1_paga_contanti.getText())));
        printerBean.setPrn_rch1_paga_elettro((new Integer(jText_Prn_rch1_paga_elettro.getText())));
        printerBean.setPrn_rch1_paga_nonrisc((new Integer(jText_Prn_rch1_paga_nonrisc.getText())));      
                
        //------------------------------------------------------------------
        RegistryBean registryBean = Helper.singleton().obteniaCfg.getRegBeanXorNew("printer.footers");
        registryBean.setRegValue(jTextFooters.getText());
        RegistryFactory.writeRegistry(registryBean);

        // ----------------------------------------------
        registryBean = Helper.singleton().obteniaCfg.getRegBeanXorNew("ticket.artrows.sort");
        // The sort flag is stored as "1" or "0".
        registryBean.setRegValue(jCheckPrnsort.isSelected() ? "1" : "0");
        RegistryFactory.writeRegistry(registryBean);

        // -----------------------------------------------------
        // REPARTI_LIST
        String csv = "";
        // The indices come in ascending order. Selecting rows 0 and 3, with row 3 holding key 5,
        // gives "5": row 0 adds an empty key, and since csv is still empty no comma is placed
        // before "5". Selecting rows 1 and 3 gives "!,5".
        int[] list = jList_reparti.getSelectedIndices();
        for (int ax : list) {
            if (csv.equals("") == false) {
                csv += ",";
            }
            csv += REPARTI_LIST[ax].selkey;
        }
        log.info("set areas=" + csv);
        printerBean.setPrn_areas(csv);

        // -----------------------------------------------------
        // TAVOLI_LIST
        csv = "";
        // Same scheme for seats. For example, selecting rows 1 and 2 gives "*,!", and selecting
        // only row 0 gives an empty string.
        list = jList_tavoli.getSelectedIndices();
        for (int ax : list) {
            if (csv.equals("") == false) {
                csv += ",";
            }
            csv += TAVOLI_LIST[ax].selkey;
        }
        log.info("save seats=" + csv);
        printerBean.setPrn_seats(csv);

        // -----------------------------------------------------
        // DOC_LIST
        csv = "";
        // Document keys follow the same pattern. For example, rows 1 and 2 give "1,2".
        list = jList_doc.getSelectedIndices();
        for (int ax : list) {
            if (csv.equals("") == false) {
                csv += ",";
            }
            csv += DOC_LIST[ax].selkey;
        }
        printerBean.setPrn_docs(csv);

        // The map is built fresh with exactly the twelve element names that load() reads, each set
        // to the style key of its combo.
        Map<String, Integer> printLanguage_style_kMap = new HashMap<String, Integer>();
        //------------------------------------------------------------------------------------
        printLanguage_style_kMap.put("ps_partyname", css_get_combo(jCombo_optPartyname));
        printLanguage_style_kMap.put("ps_notice", css_get_combo(jCombo_optNotice));
        printLanguage_style_kMap.put("ps_mepoch", css_get_combo(jCombo_optMepoch));
        printLanguage_style_kMap.put("ps_tavolo", css_get_combo(jCombo_optTavolo));

        printLanguage_style_kMap.put("ps_reparto", css_get_combo(jCombo_optReparto));
        printLanguage_style_kMap.put("ps_progressivo", css_get_combo(jCombo_optProgressivo));
        printLanguage_style_kMap.put("ps_riga", css_get_combo(jCombo_optRiga));
        printLanguage_style_kMap.put("ps_avp", css_get_combo(jCombo_optAVP));

        printLanguage_style_kMap.put("ps_varia", css_get_combo(jCombo_optVaria));
        printLanguage_style_kMap.put("ps_prezzo", css_get_combo(jCombo_optPrezzo));
        printLanguage_style_kMap.put("ps_totale", css_get_combo(jCombo_optTotale));
        printLanguage_style_kMap.put("ps_footers", css_get_combo(jCombo_optFooters));

        printerBean.setPrn_tstyle_map(printLanguage_style_kMap);
        // Each checked box adds its PRN_BITOPT constant and each unchecked box adds 0, so the
        // stored value is rebuilt entirely from these six checkboxes.
        printerBean.setPrn_Bitopt((jCheckPrn_enabled.isSelected() ? PrinterBean.PRN_BITOPT_ENABLED : 0)
                + (jCheckSystem.isSelected() ? PrinterBean.PRN_BITOPT_SYSTEM : 0)
                + (jCheckBitopt_Debugmode.isSelected() ? PrinterBean.PRN_BITOPT_DEBUGMODE : 0)
                + (jCheckBitopt_Forcecut2.isSelected() ? PrinterBean.PRN_BITOPT_FORCECUT2 : 0)
                + (jCheckBitopt_Forcedrawer.isSelected() ? PrinterBean.PRN_BITOPT_FORCEDRAWER : 0)
                + (jCheckBitopt_Notch.isSelected() ? PrinterBean.PRN_BITOPT_NOTCH : 0)
                + 0);
        printerBean.setPrn_Hexinit(jTextInit.getText());

    }

    // -------------------------------------------------------------------------------------------------------
    public void popup_fontjson_dialog(PrinterBean printerBean) throws Exception {
        // Startup font
        Font selectedFont = PrinterExtra.deserialize_fontjson_to_Font(printerBean.getPrn_fontjson());

        // The chooser is kept between calls. If the stored JSON yields no font, the chooser keeps
        // whatever it last showed.
        if (fontChooser == null) {
            fontChooser = new JFontChooser();
        }
        if (selectedFont != null) {
            fontChooser.setSelectedFont(selectedFont);
        }

        int result = fontChooser.showDialog(this);
        // Only a result of 0 goes on to store the font. Any other return leaves the bean's font
        // JSON untouched.
        if (result != 0) {
            return;
        }
        // The font is written into the bean at once, before Ok, so a later Cancel on the main
        // dialog does not revert it.
        printerBean.setPrn_fontjson(PrinterExtra.serialize_Font_to_fontjson(fontChooser.getSelectedFont()));
        // -----------------------------------------------------------------------------------------------------
    }

    // --------------------------------------------
    public void popup_pagejson_dialog(PrinterBean printerBean) throws Exception {
        // The job is bound to this printer's print service, so defaultPage() and the page dialog
        // refer to that device.
        PrintService printService = PrinterManager.getPrintService_cached(printerBean);
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(printService);
        PageFormat pf = job.defaultPage();
        // The stored page JSON is passed along with the device's default page, which is the
        // starting point for a bean with no stored settings.
        PrinterExtra.deserialize_pagejson_to_PageFormat(printerBean.getPrn_pagejson(), pf);
        pf = job.pageDialog(pf);
        // A null return leaves the stored page JSON as it was. Otherwise the returned format is
        // serialized onto the bean at once, before Ok or Cancel.
        if (pf == null) {
            return;
        }
        printerBean.setPrn_pagejson(PrinterExtra.serialize_PageFormat_to_pagejson(pf));
    }

    // -

    private void aggiorna_logopos_by_set(int logoKey, String csv) throws Exception {
        // area_logopos_json
        String json = printerBean.getPrn_logopos_json();
        // A missing or empty JSON is treated as an empty object, so the first position written
        // creates it.
        if ((json == null) || json.equals("")) {
            json = "{}"; // nuovo set
        }
        JSONObject jo = new JSONObject(json);

        String _csv = jo.optString("" + logoKey);
        // "!" removes this logo's key, and any other value replaces it. For example, logo key 7
        // with "T" turns {} into {"7":"T"}, and a later "!" turns it back into {}.
        if (csv == "!") {
            if (_csv != null) {
                jo.remove("" + logoKey);
            }
        } else {
            csv = "" + csv;
            jo.put("" + logoKey, csv);
        }
        printerBean.setPrn_logopos_json(jo.toString());
    }

    // --------------------------------------------
    private void carica_logopos_by_list(int logoKey) throws Exception {
        // area_logopos_json
        String json = printerBean.getPrn_logopos_json();
        if ((json == null) || json.equals("")) {
            json = "{}"; // nuovo set
        }
        JSONObject jo = new JSONObject(json);

        // org.json's optString returns an empty string for a missing key, so a logo with no entry
        // falls through to "!" and the Off row is selected.
        String csv = jo.optString("" + logoKey);
        if ((csv == null) || csv.equals("")) {
            csv = "!"; // nessuna posizione: seleziona "Off"
        }
        log.info("carica_logopos_by_list csv=" + csv + "=");
        // -----------
        jListLogopos.clearSelection();
        String[] parts = DbUtils.splitString(csv, ",");
        // Example: "B,12" selects row 2 and the area row keyed 12. Each selection change fires
        // valueChanged on jListLogopos, which rewrites this logo's entry from the current rows, so
        // once the last part is added the entry holds the same positions in row order.
        for (int x = 0; x < LOGOPOS_LIST.length; x++) {
            for (int y = 0; y < parts.length; y++) {
                if (LOGOPOS_LIST[x].selkey.equals(parts[y])) {
                    jListLogopos.addSelectionInterval(x, x);
                }
            }
        }
    }

    // --------------------------------------------
    private void aggiorna_logopos_by_list(int logoKey) throws Exception {
        // area_logopos_json
        int[] aries = jListLogopos.getSelectedIndices();
        String csv = "";
        for (int aix : aries) {
            if (LOGOPOS_LIST[aix].selkey.equals("!")) {
                csv = "";
                break;
            }
            if (csv.equals("") == false) {
                csv += ",";
            }
            csv += LOGOPOS_LIST[aix].selkey;
        }
        log.fine("aggiorna_logopos_by_list csv=" + csv);
        // memorizza...
        String json = printerBean.getPrn_logopos_json();
        if ((json == null) || json.equals("")) {
            json = "{}"; // nuovo set
        }
        JSONObject jo = new JSONObject(json);
        // The old entry is always removed and put back only for a non-empty csv, so selecting Off
        // or clearing the selection both leave the logo with no entry.
        jo.remove("" + logoKey);
        if (csv.equals("") == false) {
            jo.put("" + logoKey, csv);
        }
        printerBean.setPrn_logopos_json(jo.toString());
        log.fine("aggiorna_logopos_by_list json=" + printerBean.getPrn_logopos_json());
    }

    // -------------------------------------------------------------------------------
    private Integer css_get_combo(JComboBox comboBox) {
        // JComboBox finds the selected index by comparing the selected name with each item. When
        // two styles share a name, the first one's index, and so its key, is what this method
        // returns.
        int ix = comboBox.getSelectedIndex();
        if ((ix >= 0) && (ix < all_pstyle_list.size())) {
            return all_pstyle_list.get(ix).getPS_pstyle_key();
        }
        // No selection, or an index past the list, stores style key 0. css_set_combo treats a
        // missing map entry as 0 as well, so the two agree.
        return 0; // default
    }

    private void css_set_combo(JComboBox comboBox, Map<String, Integer> map, String key) {
        // The combo is cleared first, so a key with no matching style leaves it empty instead of
        // showing the previous printer's choice.
        comboBox.setSelectedIndex(-1);
        Integer psKey = map.get(key);
        if (psKey == null) {
            psKey = 0;
        }
        for (int i = 0; i < all_pstyle_list.size(); i++) {
            // Keys are compared with Integer equals, skipping styles whose key is null, and the
            // first match wins.
            if ((all_pstyle_list.get(i).getPS_pstyle_key() != null) && psKey.equals(all_pstyle_list.get(i).getPS_pstyle_key())) {
                comboBox.setSelectedIndex(i);
                break;
            }
        }
        ((AbstractListModel) comboBox.getModel()).getElementAt(-1);
    }

    // -------------------------------------------------------------------------------
    public static class Selene {

        /**
         * Text shown in the list row, already translated for the fixed rows.
         */
        String desc;
        /**
         * The value written into the bean's CSV or JSON for this row. The empty string, "!" and
         * "*" take their meaning from the fixed first rows that load() builds.
         */
        String selkey;

        Selene(String desc, String selkey) {
            this.desc = desc;
            this.selkey = selkey;
        }
    }

}
