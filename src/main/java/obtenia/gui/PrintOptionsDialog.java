/*
 * Runs a modal print-and-payment dialog for the current ticket. It collects the seat, waiter,
 * customer, geography, order note and number of copies, and has an on-screen keypad that works out
 * cash change against the ticket total. A caller runs dialog_print_optoins, which resets the form
 * through load_combos and then blocks until a button hides the dialog. Each payment or status
 * button passes a status code to save_confirm_ticket, which writes the form into the shared
 * TicketBean and sets clones and forceTemplate for the caller to read. The Carte button can first
 * charge the amount on a card terminal over TCP/IP.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import obtenia.biz.TicketOne;
import obtenia.dao.SeatBean;
import obtenia.dao.SeatFactory;
import obtenia.dao.TicketBean;
import obtenia.fisc.Ingenico_p17_tcpip;
import obtenia.util.CentInteger;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;
import obtenia.util.ObteniaCfg;

import org.zallalix.JRoundButton;

/**
 * The dialog is its own ActionListener, so a single actionPerformed handles every keypad and
 * payment button by comparing the event source with each button field.
 */
public final class PrintOptionsDialog extends JDialog implements ActionListener    {
    private static Logger log = Logger.getLogger( PrintOptionsDialog.class.getName());

    JLabel jLabel_tavoli;
    JList<String> jList_tavoli;
    JList<String> jList_geografie;    
    JComboBox jComboWaiter;
    JComboBox jComboCustomer;
    JTextField jTextConto;
    JTextField jTextContanti;
    JTextField jTextResto;
    JButton jButton_1;
    JButton jButton_2;
    JButton jButton_3;
    JButton jButton_4;
    JButton jButton_5;
    JButton jButton_6;
    JButton jButton_7;
    JButton jButton_8;
    JButton jButton_9;
    JButton jButton_0;
    JButton jButton_v;
    JButton jButton_c;
    JTextField jTextCopy; 
    JCheckBox jCheckPrintOne;
    JTextArea jTextNote;
    JButton jButtonPaid;
    JButton jButtonFisc;
    JButton jButtonCNR;
    JButton jButtonElettronico;
    JButton jButtonTopay;
    JButton jButtonPark;
    JButton jButtonCancel;
    
    /**
     * clones and forceTemplate are results that the caller reads after the modal dialog returns.
     * load_combos resets them to 0 and null, and only a save_confirm_ticket that gets through its
     * checks sets them, so Cancel, Escape or closing the window leave clones at 0.
     */
    public int clones = 1;
    public String forceTemplate = null;
    /**
     * Carries the typed seat name from aggiungi_un_tavolo to the deferred
     * aggiungi_un_tavolo_later, which selects it.
     */
    String aggiungi_un_tavolo_later_name = null;
    /**
     * The terminal client is created on the first card payment and then reused. paga_con_bancomat
     * sets it back to null only after a Throwable that is not an Exception.
     */
    Ingenico_p17_tcpip ingenico_p17 = null;
    /**
     * The cash amount from the last recompute, kept in the same units as the ticket total; it is 0
     * whenever the cash field is empty or does not parse.
     */
    int eurocent_contanti = 0;
    
    /**
     * The modal flag makes setVisible(true) block until a handler hides the dialog. pack runs
     * before setLocationRelativeTo so that centring uses the final size.
     */
    public PrintOptionsDialog(JFrame parent) throws Exception {
        super(parent, true);
        this.build();
        this.pack();
        this.setLocationRelativeTo(parent);
    }  
    private void build() throws Exception    {
        this.setTitle(I18n.s("Stampa"));
        // HIDE_ON_CLOSE keeps the instance and its fields for the next opening. Closing the window
        // behaves like Cancel, because clones stays at 0.
        this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(this.buildInputs(),BorderLayout.CENTER);
        this.getContentPane().add(this.buildButtons(),BorderLayout.LINE_END);
        // ESCAPE
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
               KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape"
        );
        // Escape goes through jButtonCancel.doClick, so it takes the same actionPerformed path as
        // a click on Annulla; buildButtons always creates that button.
        this.getRootPane().getActionMap().put("escape", new AbstractAction() {
              public void actionPerformed(ActionEvent e){
                  jButtonCancel.doClick();
              }
        });                        
    }    
    private JTabbedPane buildInputs()  throws Exception {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(2,2,2,2);
        // The first constraint places a row label; this one uses REMAINDER so the field fills the
        // rest of the row and the next add starts a new row, which gives label/field pairs.
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new Insets(2,2,2,2);
        JTabbedPane jtab = new JTabbedPane(SwingConstants.TOP);
        jtab.addTab(I18n.s("Opzioni"), buildOptions(gridBagConstraints,gridBagConstraints2));
        jtab.addTab(I18n.s("Copie"), buildCopies(gridBagConstraints,gridBagConstraints2));
        return jtab;
    }
    private JPanel buildOptions(GridBagConstraints gridBagConstraints,GridBagConstraints gridBagConstraints2)  throws Exception {
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());
        
        jLabel_tavoli = new JLabel(I18n.s("Tavolo [+]"));
        // A click on the label itself, not on a button, opens the prompt for adding a seat.
        jLabel_tavoli.addMouseListener(new MouseAdapter()   {
            public void mouseClicked(MouseEvent me) {
                aggiungi_un_tavolo();
            }
        });        
        p.add(jLabel_tavoli,gridBagConstraints);
        jList_tavoli = new JList<String>(new CWSListModel(3));
        jList_tavoli.setVisibleRowCount(5);
        // Single selection matches save_confirm_ticket, which reads a single value with
        // getSelectedValue.
        jList_tavoli.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        p.add(new JScrollPane(jList_tavoli),gridBagConstraints2);
        
        p.add(new JLabel(I18n.s("Cameriere")),gridBagConstraints);
        jComboWaiter = new JComboBox<>(new CWSComboBoxListModel(2));
        jComboWaiter.setEditable(true);
        p.add(jComboWaiter,gridBagConstraints2);
        p.add(new JLabel(I18n.s("Cliente")),gridBagConstraints);
        jComboCustomer = new JComboBox<>(new CWSComboBoxListModel(1));
        jComboCustomer.setEditable(true);
        p.add(jComboCustomer,gridBagConstraints2);
        p.add(new JLabel(I18n.s("Turista geo")),gridBagConstraints);
        jList_geografie = new JList<String>(new CWSListModel(4));
        jList_geografie.setVisibleRowCount(5);
        jList_geografie.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        p.add(new JScrollPane(jList_geografie),gridBagConstraints2);
        p.add(new JLabel(I18n.s("Note comanda")),gridBagConstraints);
        jTextNote = new JTextArea(2,21);
        jTextNote.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(new JScrollPane(jTextNote),gridBagConstraints2);
        // Each of these sub-panels takes a full row, so the change calculator sits above the two
        // keypad rows.
        p.add(buildResto(gridBagConstraints,gridBagConstraints2),gridBagConstraints2);
        p.add(build_1(gridBagConstraints,gridBagConstraints2),gridBagConstraints2);
        p.add(build_3(gridBagConstraints,gridBagConstraints2),gridBagConstraints2);
        return p;
    }
    private JPanel buildResto(GridBagConstraints gridBagConstraints,GridBagConstraints gridBagConstraints2)  throws Exception {
        JPanel p = new JPanel();
        // This panel keeps the default FlowLayout of JPanel, so the six components sit in one line
        // and the constraint object does not position them.
        p.add(new JLabel("Imp."), gridBagConstraints2);
        jTextConto = new JTextField(6);
        // The total field is disabled because load_combos fills it from the ticket and
        // ricalcola_eurocent only reads it.
        jTextConto.setEnabled(false);
        jTextConto.setHorizontalAlignment(JTextField.RIGHT);
        p.add(jTextConto, gridBagConstraints2);
        p.add(new JLabel("Cont."), gridBagConstraints2);
        jTextContanti = new JTextField(6);
        jTextContanti.setHorizontalAlignment(JTextField.RIGHT);
        p.add(jTextContanti, gridBagConstraints2);
        // Every edit of the cash field, whether typed or made by the keypad, recomputes the
        // change. '=' recalculates without writing to the cash field, so the listener never edits
        // the document it is listening to.
        jTextContanti.getDocument().addDocumentListener(new DocumentListener()   {
            public void changedUpdate(DocumentEvent e) {
                ricalcola_eurocent('=');
            }
            public void insertUpdate(DocumentEvent e) {
                ricalcola_eurocent('=');
            }
            public void removeUpdate(DocumentEvent e) {
                ricalcola_eurocent('=');
            }
        }); 
        p.add(new JLabel("Resto"),gridBagConstraints2);
        jTextResto = new JTextField(6);
        jTextResto.setEnabled(false);
        jTextResto.setHorizontalAlignment(JTextField.RIGHT);
        p.add(jTextResto, gridBagConstraints2);
        return p;
    }
    /**
     * Each keypad button sends its character to ricalcola_eurocent through actionPerformed; C
     * clears the cash field.
     */
    private JPanel build_1(GridBagConstraints gridBagConstraints,GridBagConstraints gridBagConstraints2) throws Exception    {
        JPanel p = new JPanel();
        jButton_1 = new JButton("1");
        jButton_1.addActionListener(this);
        p.add(jButton_1);
        jButton_2 = new JButton("2");
        jButton_2.addActionListener(this);
        p.add(jButton_2);
        jButton_3 = new JButton("3");
        jButton_3.addActionListener(this);
        p.add(jButton_3);
        jButton_4 = new JButton("4");
        jButton_4.addActionListener(this);
        p.add(jButton_4);
        jButton_5 = new JButton("5");
        jButton_5.addActionListener(this);
        p.add(jButton_5);
        jButton_c = new JButton("C");
        jButton_c.addActionListener(this);
        p.add(jButton_c);
        return p;            
    }
    /**
     * The ',' button appends the decimal separator as a plain character, in the same way as a
     * digit.
     */
    private JPanel build_3(GridBagConstraints gridBagConstraints,GridBagConstraints gridBagConstraints2) throws Exception    {
        JPanel p = new JPanel();
        jButton_6 = new JButton("6");
        jButton_6.addActionListener(this);
        p.add(jButton_6);
        jButton_7 = new JButton("7");
        jButton_7.addActionListener(this);
        p.add(jButton_7);
        jButton_8 = new JButton("8");
        jButton_8.addActionListener(this);
        p.add(jButton_8);
        jButton_9 = new JButton("9");
        jButton_9.addActionListener(this);
        p.add(jButton_9);
        jButton_0 = new JButton("0");
        jButton_0.addActionListener(this);
        p.add(jButton_0);
        jButton_v = new JButton(",");
        jButton_v.addActionListener(this);
        p.add(jButton_v);
        return p;            
    }
    private JPanel buildCopies(GridBagConstraints gridBagConstraints,GridBagConstraints gridBagConstraints2)  throws Exception {
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());
        p.add(new JLabel(I18n.s("Cloni")),gridBagConstraints);
        // Holds the copy count that save_confirm_ticket parses into clones; load_combos resets it
        // to "1" on each opening.
        jTextCopy = new JTextField(5);
        jTextCopy.addFocusListener(FocusSelectAllAdapter.singleton);
        p.add(jTextCopy,gridBagConstraints2);
        p.add(new JLabel(I18n.s("Taglio")),gridBagConstraints);
        jCheckPrintOne = new JCheckBox(I18n.s("Modulo rotto per unit\u00c3\u00a0", true),false);
        // When this box is ticked, save_confirm_ticket sets forceTemplate to ticket_unit.jssp.
        p.add(jCheckPrintOne,gridBagConstraints2);
        p.add(new JLabel(""),gridBagConstraints2);

        p.add(new JLabel(I18n.s("")),gridBagConstraints);
        p.add(new JLabel(I18n.s("<html>Puoi gestire l'inserimento di opzioni e bottoni<br/>dal menu Strumenti &gt; Opzioni")),gridBagConstraints2);
        return p;
    }
    private JPanel buildButtons() throws Exception    {

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p,BoxLayout.PAGE_AXIS));
        
        p.add(new JLabel(" "));
        // Payment buttons are built only when their configuration flag is set. A button that is
        // not built stays null, and equals against null never matches in actionPerformed.
        if(Helper.singleton().obteniaCfg.isRegProperty("ticket.payment.now") == true)    {

            // Se ho un calgiatore di scontrini fiscali abbasso in
            // primo piano il bottone fisico
            if(Helper.singleton().obteniaCfg.hasRegistrationFor(8)) {
                this.jButtonFisc = new JRoundButton(I18n.s("Contanti"), null, 1);
                ((JRoundButton)this.jButtonFisc).setButColor(ColorHelper.BGGREEN);
                this.jButtonFisc.setDefaultCapable(true);
                this.jButtonFisc.addActionListener(this);
                p.add(this.jButtonFisc);
                p.add(new JLabel(" "));
                this.jButtonElettronico = new JRoundButton(I18n.s("Carte"), null, 1);
                ((JRoundButton)this.jButtonElettronico).setButColor(ColorHelper.BGGREEN);
                this.jButtonElettronico.addActionListener(this);
                p.add(this.jButtonElettronico);
                p.add(new JLabel(" "));
                this.jButtonCNR = new JRoundButton(I18n.s("CNR"), null, 2);
                ((JRoundButton)this.jButtonCNR).setButColor(ColorHelper.BGGREEN);
                this.jButtonCNR.addActionListener(this);
                p.add(this.jButtonCNR);
                p.add(new JLabel(" "));
            }
            // Se non ho nessun calgiatore di scontrini fiscali abbasso in
            // primo piano il bottone virtuale contanti
            else    {
                this.jButtonPaid = new JRoundButton(I18n.s("Contanti"), null, 1);
                ((JRoundButton)this.jButtonPaid).setButColor(ColorHelper.BGDEFAULT);
                this.jButtonPaid.setDefaultCapable(true);
                this.jButtonPaid.addActionListener(this);
                p.add(this.jButtonPaid);
                p.add(new JLabel(" "));
                this.jButtonElettronico = new JRoundButton(I18n.s("Carte"), null, 1);
                ((JRoundButton)this.jButtonElettronico).setButColor(ColorHelper.BGDEFAULT);
                this.jButtonElettronico.addActionListener(this);
                p.add(this.jButtonElettronico);
                p.add(new JLabel(" "));
            }
        }
        if(Helper.singleton().obteniaCfg.isRegProperty("ticket.payment.later") == true)    {
            // Paga dopo saves status 10 and Parcheggia saves status 5, through the same
            // save_confirm_ticket path as the payment buttons.
            this.jButtonTopay = new JRoundButton(I18n.s("Paga dopo"), null, 2);
            ((JRoundButton)this.jButtonTopay).setButColor(ColorHelper.BGTOOL);
            this.jButtonTopay.addActionListener(this);
            p.add(this.jButtonTopay);
            p.add(new JLabel(" "));
        }
        if(Helper.singleton().obteniaCfg.isRegProperty("ticket.payment.park") == true)    {
            this.jButtonPark = new JRoundButton(I18n.s("Parcheggia"), null, 2);
            ((JRoundButton)this.jButtonPark).setButColor(ColorHelper.BGTOOL);
            this.jButtonPark.addActionListener(this);
            p.add(this.jButtonPark);
            p.add(new JLabel(" "));
        }
        this.jButtonCancel = new JRoundButton(I18n.s("Annulla"), null, 2);
        ((JRoundButton)this.jButtonCancel).setButColor(ColorHelper.BGTOOL);
        this.jButtonCancel.setToolTipText(I18n.s("escape"));
        this.jButtonCancel.addActionListener(this);
        p.add(this.jButtonCancel);
        p.add(new JLabel(" "));
        return p;
    }
    /**
     * Any exception, including a failed mandatory check, a bad copy count or a terminal error, is
     * shown to the user. The dialog stays visible because setVisible(false) comes after the call
     * that threw.
     */
    public void actionPerformed(ActionEvent ev) {
        try {
            if(ev.getSource().equals(jButtonCancel) == true)    {
                this.setVisible(false);
            }
            else if(ev.getSource().equals(jButtonFisc) == true)    {
                // Status codes by button: Contanti 20, Carte 22, CNR 25, Paga dopo 10, Parcheggia
                // 5.
                this.save_confirm_ticket(20);
                this.setVisible(false);
            }
            else if(ev.getSource().equals(jButtonElettronico) == true)    {
                // The terminal is charged only when this flag is set. If paga_con_bancomat throws,
                // status 22 is not saved and the dialog stays open.
                if(Helper.singleton().obteniaCfg.isRegProperty("ticket.bancomat17.$hostname.onoff") == true)    {
                    this.paga_con_bancomat();
                }
                this.save_confirm_ticket(22);
                this.setVisible(false);
            }
            else if(ev.getSource().equals(jButtonCNR) == true)    {
                this.save_confirm_ticket(25);
                this.setVisible(false);
            }
            else if(ev.getSource().equals(jButtonPaid) == true)    {
                this.save_confirm_ticket(20);
                this.setVisible(false);
            }
            else if(ev.getSource().equals(jButtonTopay) == true)    {
                this.save_confirm_ticket(10);
                this.setVisible(false);
            }
            else if(ev.getSource().equals(jButtonPark) == true)    {
                this.save_confirm_ticket(5);
                this.setVisible(false);
            }
            else if(ev.getSource().equals(jButton_1) == true)    { this.ricalcola_eurocent('1'); }
            else if(ev.getSource().equals(jButton_2) == true)    { this.ricalcola_eurocent('2'); }
            else if(ev.getSource().equals(jButton_3) == true)    { this.ricalcola_eurocent('3'); }
            else if(ev.getSource().equals(jButton_4) == true)    { this.ricalcola_eurocent('4'); }
            else if(ev.getSource().equals(jButton_5) == true)    { this.ricalcola_eurocent('5'); }
            else if(ev.getSource().equals(jButton_6) == true)    { this.ricalcola_eurocent('6'); }
            else if(ev.getSource().equals(jButton_7) == true)    { this.ricalcola_eurocent('7'); }
            else if(ev.getSource().equals(jButton_8) == true)    { this.ricalcola_eurocent('8'); }
            else if(ev.getSource().equals(jButton_9) == true)    { this.ricalcola_eurocent('9'); }
            else if(ev.getSource().equals(jButton_0) == true)    { this.ricalcola_eurocent('0'); }
            else if(ev.getSource().equals(jButton_v) == true)    { this.ricalcola_eurocent(','); }
            else if(ev.getSource().equals(jButton_c) == true)    { this.ricalcola_eurocent('C'); }
        }
        catch(Exception e)    {
            GuiUtils.showException(this, e);
        }
    }
    /**
     * Returns only after a handler hides the dialog. It returns true only when a status button
     * saved and the copy count is positive; a saved ticket with copies "0" still returns false.
     */
    public boolean dialog_print_optoins() throws Exception {
        this.load_combos();
        this.pack();
        this.setVisible(true);
        return clones > 0;
    }
    private void load_combos() throws Exception {
        // Dafult mode
        clones = 0;
        // Resets the results first, so a run that ends without a successful save reports nothing
        // to print.
        forceTemplate = null;
        jTextCopy.setText("1");
        jCheckPrintOne.setSelected(false);
        // Sedie
        int pos = ((CWSListModel)this.jList_tavoli.getModel()).indexOf_desc(TicketOne.singleton().getTicketSeatDesc());
        // Preselects the ticket's current seat and scrolls it into view.
        jList_tavoli.setSelectedIndex(pos);
        jList_tavoli.ensureIndexIsVisible(pos);
        // Camerieri
        jComboWaiter.setSelectedIndex(0);
        // Clienti
        jComboCustomer.setSelectedIndex(0);
        // Geografie 
        jList_geografie.setSelectedIndex(0);
        // Note
        jTextNote.setText(TicketOne.singleton().ticketData().getTNote());
        // Conto
        jTextConto.setText(CentInteger.toString(TicketOne.singleton().getTotal(), false));
        // Contanti
        ricalcola_eurocent('C');
    }
    // Il valore assunto di tipo e` quello del bottone
    // che l'utente ha premuto
    private void save_confirm_ticket(int ticketStatus) throws Exception    {
        // Salvo e cambio lo stato
        TicketBean tb = TicketOne.singleton().ticketData();
        String value = null;
        // The fields are written into the shared TicketBean before the mandatory checks. A
        // rejected save therefore leaves status and fields set on the bean, and the next button
        // press writes them again.
        tb.setTicket_stus(ticketStatus);
        tb.setTWaiter(((CWSComboBoxListModel)jComboWaiter.getModel()).getSelectedDescAndCreateIfn());
        value = this.jList_tavoli.getSelectedValue();
        if(value != null)    {
            // The "-" entry means no choice and is stored as null.
            if("-".equals(value) == true) value = null;
        }
        tb.setTSeat(value);
        tb.setTCustomer(((CWSComboBoxListModel)jComboCustomer.getModel()).getSelectedDescAndCreateIfn());
        value = this.jList_geografie.getSelectedValue();
        if(value != null)    {
            if("-".equals(value) == true) value = null;
        }
        tb.setTicket_zona1(value);

        // The mandatory seat check runs on the value already stored in the bean, so choosing "-"
        // counts as missing.
        if(Helper.singleton().obteniaCfg.isRegProperty("ticket.seat.must") == true)    {
            String seat = tb.getTSeat();
            if(seat == null || seat.equals(""))
                throw new Exception("Tavolo obbligatorio");
        }
        if(Helper.singleton().obteniaCfg.isRegProperty("ticket.turista.must") == true)    {
            String tur = tb.getTicket_zona1();
            if(tur == null || tur.equals(""))
                throw new Exception("Turista obbligatorio");
        }
        // Integer.parseInt throws on text such as "" or "2a"; clones then stays 0 and the dialog
        // stays open. A negative value such as "-1" is accepted, and dialog_print_optoins then
        // returns false.
        this.clones = Integer.parseInt(jTextCopy.getText());
        // forceTemplate otherwise keeps the null set by load_combos.
        if(jCheckPrintOne.isSelected() == true)
            this.forceTemplate = "ticket_unit.jssp";
        tb.setTNote(jTextNote.getText());
    }
    private void aggiungi_un_tavolo()    {
        try    {
            String name = JOptionPane.showInputDialog(this,
                          I18n.s("Aggiungi un tavolo"),"");
            // A cancelled prompt returns null, and blank input is ignored. Other names are
            // trimmed, so " T5 " is looked up as "T5".
            if(name != null && !name.trim().equals(""))  {
                name = name.trim();
                int pos = ((CWSListModel)jList_tavoli.getModel()).indexOf_desc(name);
                jList_tavoli.setSelectedIndex(pos);
                // A position of 0 or below takes the write path, and this includes a match at the
                // first row.
                if(pos <= 0)     {
                    SeatBean sbb = new SeatBean();
                    sbb.setSeatDesc(name);
                    SeatFactory.writeSeat(sbb);
                    this.aggiungi_un_tavolo_later_name = name;
                    // The reselect is queued with invokeLater, so the lookup runs after the
                    // current event has been handled and not straight after writeSeat.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            aggiungi_un_tavolo_later();
                        }
                    });
                }
                else    {
                    jList_tavoli.setSelectedIndex(pos);
                }
            }
        }
        catch(Exception e)    {
            GuiUtils.showException(this, e);
        }
    }
    /**
     * Uses the name stored by aggiungi_un_tavolo; it selects whatever position indexOf_desc now
     * returns for that name.
     */
    private void aggiungi_un_tavolo_later()    {
        int pos = ((CWSListModel)jList_tavoli.getModel()).indexOf_desc(this.aggiungi_un_tavolo_later_name);
        jList_tavoli.setSelectedIndex(pos);
    }
    private void paga_con_bancomat() throws Exception    {
        // The amount comes straight from the ticket total, not from the cash field.
        int euro_cent = TicketOne.singleton().getTotal();
        log.info("paga_con_bancomat euro_cent="+euro_cent);
        // A total of zero or less skips the terminal, but the caller still saves status 22.
        if(euro_cent <= 0) return;
        try    {
            if(this.ingenico_p17 == null)    {
                ObteniaCfg cfg = Helper.singleton().obteniaCfg;
                this.ingenico_p17 = new Ingenico_p17_tcpip(
                        cfg.getRegProperty("ticket.bancomat17.$hostname.ipaddr"),
                        cfg.intRegProperty("ticket.bancomat17.$hostname.ipport"),
                        cfg.getRegProperty("ticket.bancomat17.$hostname.termid"));
            }
            StringBuffer resp = new StringBuffer();
            // The terminal is asked for its state before the payment starts and then stops. The
            // response buffer is filled by the call but not read here.
            this.ingenico_p17.richiesta_stato_pos(resp);
            this.ingenico_p17.richiesta_pagamento_start(euro_cent);
            this.ingenico_p17.richiesta_pagamento_stop();
        }
        catch(Exception exc)    { throw exc; }
        catch(Throwable exc)    {
            this.ingenico_p17 = null;
            log.severe("exc="+exc);
            throw new Exception("Bancomat Errore "+exc+"");
        }
    }
    /**
     * Updates the cash field for the given key and then always recomputes the change. For example,
     * 'C' clears the field, '=' leaves it as typed, and any other character is appended.
     */
    private void ricalcola_eurocent(char ch)    {
        if(ch == 'C')    {
            jTextContanti.setText("");
        }
        else if(ch == '=')    {
            // Mastica solamente la casella testo 
        }
        else    {
            // Concatena una c-iffra
            String value = jTextContanti.getText();
            // Characters are appended as they come: pressing 1, 2, ',', 5 builds "12,5".
            value = value + ch;
            jTextContanti.setText(value);
        }
        int euro_cent_conto = 0;
        // A total that does not parse counts as 0, which disables the change calculation without
        // showing an error.
        try    { euro_cent_conto = CentInteger.parseInt(jTextConto.getText()); } 
        catch(Exception exc)    { }
        this.eurocent_contanti = 0;
        try    { this.eurocent_contanti = CentInteger.parseInt(jTextContanti.getText()); } 
        catch(Exception exc)    { }
        // Change is cash minus total. With a total of 1250 and cash of 2000, -(1250-2000) gives
        // 750, which is shown.
        int eurocent = -(euro_cent_conto-this.eurocent_contanti);
        log.info("ricalcola_eurocent "+this.eurocent_contanti+"-"+euro_cent_conto+"="+eurocent);
        // Short or empty cash gives a negative result, for example -(1250-0) = -1250, and the
        // displayed change is clamped to 0.
        if(eurocent < 0) eurocent = 0;
        jTextResto.setText(CentInteger.toString(eurocent, false));
    }    
    
}
