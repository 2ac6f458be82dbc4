/*
 * Modal dialog that takes an amount due in integer cents, lets the user enter a discount and the
 * cash given, and shows the change; a second tab holds a small left-to-right calculator.
 * dialog_prepararesto resets every field, recalculates and blocks in setVisible(true) until a
 * payment or cancel button hides the dialog, then returns the code that actionPerformed stored in
 * dlg_stus. Keypad buttons reach ricalcola_eurocent through butHash as characters. Document
 * listeners on the editable fields call ricalcola_eurocent('='), so typed edits and keypad edits
 * feed the same recalculation.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import obtenia.util.CentInteger;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

import org.zallalix.JRoundButton;

public final class PreparaRestoDialog  extends JDialog implements ActionListener {
    /**
     * Written to on every recalculation of the change tab.
     */
    private static Logger  log = Logger.getLogger(PreparaRestoDialog.class.getName());
    JTabbedPane jTabs;

    /**
     * Disabled display of the amount due; only dialog_prepararesto sets it, so the user cannot
     * edit it.
     */
    JTextField     jTextConto;
    JTextField     jTextSconto;
    JTextField     jTextContanti;
    JTextField     jTextResto;
    /**
     * Both radios share one ButtonGroup; whichever is selected decides whether keypad input goes
     * to the discount field or the cash field.
     */
    JRadioButton   jRadioSconto;
    JRadioButton   jRadioContanti;
        
    /**
     * Expression typed on the calculator tab and its result in cents, shown read-only.
     */
    JTextField     jTextCalcola;
    JTextField     jTextSomma;

    /**
     * Only one set of payment buttons is built, chosen by the registration check in buildButtons;
     * the others stay null, and actionPerformed's equality tests simply never match them.
     */
    JRoundButton  jButtonFisc_701;        
    JRoundButton  jButtonCNR_704;        
    JRoundButton  jButtonElettronico_706;        
    JRoundButton  jButtonElettronico_707;        
    JRoundButton  jButtonPaid_705;
    JRoundButton  jButtonDopo_703;
    JRoundButton  jButtonCancel;

    /**
     * Filled by mkButton: each keypad button maps to the character it sends to ricalcola_eurocent.
     */
    private HashMap<JButton, Character> butHash = new HashMap<JButton, Character>();
    
    /**
     * Lets the first call to dialog_prepararesto pack and centre the window; later calls keep its
     * size and position.
     */
    boolean  first_show = true;
    
    /**
     * Results of the latest change-tab recalculation, left public so they can be read after the
     * dialog returns.
     */
    public int eurocent_resto = 0;
    public int eurocent_sconto = 0;
    public int eurocent_contanti = 0;
    public int eurocent_conto = 0;
        
    /**
     * return STUS
     *    0 = cancel
     *    701
     *    703
     *    704
     *    705
     *    706
     *    707
     */    
    int dlg_stus = 0;

    /**
     * The dialog is modal over parent; build can throw because buildButtons reads the
     * configuration.
     */
    public PreparaRestoDialog(JDialog parent) throws Exception {
        super(parent, true);
        build();
        setLocationRelativeTo(parent);
    }

    /**
     * Places the two-tab input on top, the keypad in the centre and the action buttons at the line
     * end, then binds Escape.
     */
    private void build() throws Exception {
        this.setTitle(I18n.s("Stampa"));
        // Closing the window only hides it and leaves dlg_stus alone; dialog_prepararesto has
        // already set it to 0, so that path returns the same code as cancel.
        this.setDefaultCloseOperation(HIDE_ON_CLOSE);

        getContentPane().setLayout(new BorderLayout());
        JPanel panel = buildInput();
        getContentPane().add(panel, BorderLayout.NORTH);
        
        panel =build09();
        getContentPane().add(panel, BorderLayout.CENTER);

        panel = buildButtons();
        getContentPane().add(panel, BorderLayout.LINE_END);
        
        // Escape clicks the cancel button, so it goes through actionPerformed and sets dlg_stus to
        // 0, like a real click.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        getRootPane().getActionMap().put("escape", new AbstractAction()
        {
            public void actionPerformed(ActionEvent ae)
            {
                jButtonCancel.doClick();
            }
        });
    }

    /**
     * l_gc places a label; r_gc uses REMAINDER so the following field closes the grid row.
     */
    private JPanel buildInput() {
        
        JPanel panel = new JPanel();

        GridBagConstraints  l_gc = new GridBagConstraints();
        l_gc.anchor = GridBagConstraints.LINE_START;
        l_gc.insets = new Insets(2,2,2,2);

        GridBagConstraints  r_gc = new GridBagConstraints();
        r_gc.anchor = GridBagConstraints.LINE_START;
        r_gc.gridwidth = GridBagConstraints.REMAINDER;
        r_gc.insets = new Insets(2,2,2,2);

        JTextField jt = new JTextField();        
        Font std_font = jt.getFont();
        // Twice the standard text-field font size, for example 12 points becomes 24, for the tabs
        // and the amount fields.
        Font amplifier_font = std_font.deriveFont(2.0f * std_font.getSize());

        jTabs = new JTabbedPane (JTabbedPane.RIGHT);
        jTabs.setFont(amplifier_font);
        
        // Tab order matters: ricalcola_eurocent treats index 0 as the change tab and every other
        // index as the calculator.
        JPanel panel2 = buildResto(l_gc, r_gc, amplifier_font);
        jTabs.addTab(I18n.s("Resto"), panel2);
                        
        panel2 = buildCalcolatrice(l_gc, r_gc, amplifier_font);
        jTabs.addTab(I18n.s("Calcolatrice"), panel2);
                
        panel.add(jTabs);
        
        return panel;
    }

    /**
     * Builds the rows for amount due, discount, cash and change; only discount and cash can be
     * edited.
     */
    private JPanel buildResto(GridBagConstraints l_gc, GridBagConstraints r_gc, Font amplifier_font) {
        JPanel panel = new JPanel();
                
        panel.setLayout(new GridBagLayout());

        panel.add(new JLabel("Ammontare"), l_gc);
        
        jTextConto = new JTextField(9);
        jTextConto.setEnabled(false);
        jTextConto.setFont(amplifier_font);
        jTextConto.setHorizontalAlignment(JTextField.RIGHT);
        panel.add(jTextConto, r_gc);
        
        jRadioSconto = new JRadioButton(I18n.s("Sconto"), false);
        panel.add(jRadioSconto);
        jTextSconto = new JTextField(9);
        jTextSconto.setFont(amplifier_font);
        jTextSconto.setHorizontalAlignment(JTextField.RIGHT);
        // Any edit to the discount recomputes the change; '=' only recomputes and never changes
        // text, so these nested calls cannot trigger one another endlessly.
        jTextSconto.getDocument().addDocumentListener(new DocumentListener() {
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
        
        // Clicking the field selects its radio, so later keypad presses go to this field.
        jTextSconto.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent e) {
                jRadioSconto.setSelected(true);
            }
        });

        panel.add(jTextSconto, r_gc);

        jRadioContanti = new JRadioButton(I18n.s("Contanti"), true);
        panel.add(jRadioContanti);
        jTextContanti = new JTextField(9);
        jTextContanti.setFont(amplifier_font);
        jTextContanti.setHorizontalAlignment(JTextField.RIGHT);
        jTextContanti.getDocument().addDocumentListener(new DocumentListener() {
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

        // Same as for the discount: a click on the cash field sends keypad input to it.
        jTextContanti.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent e) {
                jRadioContanti.setSelected(true);
            }
        });
       
        panel.add(jTextContanti, r_gc);

        panel.add(new JLabel("Resto"), l_gc);

        jTextResto = new JTextField(9);
        jTextResto.setEnabled(false);
        jTextResto.setFont(amplifier_font);
        jTextResto.setHorizontalAlignment(JTextField.RIGHT);
        panel.add(jTextResto, r_gc);
        
        // Cash starts selected, so keypad input goes to the cash field until the user picks the
        // discount.
        ButtonGroup group = new ButtonGroup();
        group.add(jRadioSconto);
        group.add(jRadioContanti);
                

        return panel;
    }
        
    /**
     * Builds the calculator tab; its listener recomputes the result on every edit of the
     * expression.
     */
    private JPanel buildCalcolatrice(GridBagConstraints l_gc, GridBagConstraints r_gc, Font amplifier_font) {
        JPanel panel = new JPanel();
                
        panel.setLayout(new GridBagLayout());

        panel.add(new JLabel("Calcola"), l_gc);
        
        jTextCalcola = new JTextField(9);
        jTextCalcola.setFont(amplifier_font);
        jTextCalcola.setHorizontalAlignment(JTextField.RIGHT);
        jTextCalcola.getDocument().addDocumentListener(new DocumentListener() {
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
        
        panel.add(jTextCalcola, r_gc);

        panel.add(new JLabel("Risultato"), l_gc);

        jTextSomma = new JTextField(9);
        jTextSomma.setEnabled(false);
        jTextSomma.setFont(amplifier_font);
        jTextSomma.setHorizontalAlignment(JTextField.RIGHT);
        panel.add(jTextSomma, r_gc);
        return panel;
    }
        
    /**
     * Four rows of keypad buttons stacked vertically; 'C' is drawn in red and clears the active
     * field instead of appending.
     */
    private JPanel build09() {
        JPanel panel = new JPanel();
        panel.setLayout(new javax.swing.BoxLayout(panel, javax.swing.BoxLayout.PAGE_AXIS));
        
        JPanel panel2 = new JPanel();
        panel2.add(mkButton("7", true, '7'));
        panel2.add(mkButton("8", true, '8'));
        panel2.add(mkButton("9", true, '9'));
        panel2.add(mkButton("/", true, '/'));
        panel.add(panel2);
        
        panel2 = new JPanel();
        panel2.add(mkButton("4", true, '4'));
        panel2.add(mkButton("5", true, '5'));
        panel2.add(mkButton("6", true, '6'));
        panel2.add(mkButton("*", true, '*'));
        panel.add(panel2);
  
        panel2 = new JPanel();
        panel2.add(mkButton("1", true, '1'));
        panel2.add(mkButton("2", true, '2'));
        panel2.add(mkButton("3", true, '3'));
        panel2.add(mkButton("-", true, '-'));
        panel.add(panel2);
        
        panel2 = new JPanel();
        panel2.add(mkButton("0", true, '0'));
        panel2.add(mkButton(",", true, ','));
        panel2.add(mkButton("C", false, 'C'));
        panel2.add(mkButton("+", true, '+'));
        panel.add(panel2);
        return panel;
    }

    /**
     * With registration 8 the buttons return 701, 706 and 704; without it they return 705 and 707.
     * Both cases add 703 and cancel.
     */
    private JPanel buildButtons()
        throws Exception
    {
        JPanel panel = new JPanel();
        panel.setLayout(new javax.swing.BoxLayout(panel, javax.swing.BoxLayout.PAGE_AXIS));
        
        if (Helper.singleton().obteniaCfg.hasRegistrationFor(8)) {
            jButtonFisc_701 = new JRoundButton(I18n.s("Contanti"), null, 1);
            jButtonFisc_701.setButColor(ColorHelper.BGGREEN);
            // The cash button of each branch can become the dialog's default button.
            jButtonFisc_701.setDefaultCapable(true);        
            jButtonFisc_701.addActionListener(this);
            panel.add(jButtonFisc_701);
            panel.add(new JLabel(" "));        
            
            jButtonElettronico_706 = new JRoundButton(I18n.s("Carte"), null, 1);
            jButtonElettronico_706.setButColor(ColorHelper.BGGREEN);
            jButtonElettronico_706.addActionListener(this);
            panel.add(jButtonElettronico_706);
            panel.add(new JLabel(" "));        


            jButtonCNR_704 = new JRoundButton(I18n.s("CNR"), null, 2);
            jButtonCNR_704.setButColor(ColorHelper.BGGREEN);
            jButtonCNR_704.addActionListener(this);
            panel.add(jButtonCNR_704);
            panel.add(new JLabel(" "));        
        }
        else {            
            jButtonPaid_705 = new JRoundButton(I18n.s("Contanti"), null, 1);
            jButtonPaid_705.setButColor(ColorHelper.BGDEFAULT);
            jButtonPaid_705.setDefaultCapable(true);        
            jButtonPaid_705.addActionListener(this);
            panel.add(jButtonPaid_705);
            panel.add(new JLabel(" "));        

            jButtonElettronico_707 = new JRoundButton(I18n.s("Carte"), null, 1);
            jButtonElettronico_707.setButColor(ColorHelper.BGDEFAULT);
            jButtonElettronico_707.addActionListener(this);
            panel.add(jButtonElettronico_707);
            panel.add(new JLabel(" "));        
        }

        jButtonDopo_703 = new JRoundButton(I18n.s("Preconto"), null, 2);
        jButtonDopo_703.setButColor(ColorHelper.BGTOOL);
        jButtonDopo_703.addActionListener(this);
        panel.add(jButtonDopo_703);
        panel.add(new JLabel(" "));        

        jButtonCancel = new JRoundButton(I18n.s("Annulla"), null, 2);
        jButtonCancel.setButColor(ColorHelper.BGTOOL);
        jButtonCancel.setToolTipText(I18n.s("escape"));
        jButtonCancel.addActionListener(this);
        panel.add(jButtonCancel);
        panel.add(new JLabel(" "));        

        return panel;
    }

    /**
     * Creates a keypad button, red when normal is false, and records its character in butHash so
     * actionPerformed can look it up.
     */
    private JRoundButton mkButton(String label, boolean normal, char lab) {
        JRoundButton but = new JRoundButton(label, null, 4);                    
        if (normal) {
            but.setButColor(ColorHelper.BGDEFAULT);
        }
        else {
            but.setButColor(ColorHelper.BGRED);
        }                                                                    
        but.addActionListener(this);
        butHash.put(but, lab);
        return but;
    }    
       
    /**
     * Fills the amount, clears the other fields and shows the change tab. The call blocks while
     * the modal dialog is visible and returns 0 for cancel or 701, 703, 704, 705, 706 or 707.
     */
    public int dialog_prepararesto(int eurocent_conto) throws Exception {
        dlg_stus = 0;
        jTabs.setSelectedIndex(0);
        jTextConto.setText(CentInteger.toString(eurocent_conto, false));
        jTextSconto.setText("");
        jTextContanti.setText("");
        jTextResto.setText("");

        jTextCalcola.setText("");
        jTextSomma.setText("");
                
        // jTextConto has no document listener, so this call brings the change and the cent fields
        // in line with the new amount.
        ricalcola_eurocent('=');
                
        // pack must run only after the fields are filled; centring on screen here replaces the
        // constructor's placement next to the parent.
        if (this.first_show) {
            pack();
            setLocationRelativeTo(null);            
            first_show = false;            
        }
        setVisible(true);
        return dlg_stus;        
    }

    
    /**
     * Payment and cancel buttons are tested first; any other JButton is a keypad key whose
     * character comes from butHash.
     */
    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource().equals(jButtonCancel)) {
                dlg_stus = 0;
                setVisible(false);                
            }
            else if (event.getSource().equals(jButtonFisc_701)) {
                dlg_stus = 701;
                setVisible(false);                
            }
            else if (event.getSource().equals(jButtonElettronico_706)) {
                dlg_stus = 706;
                setVisible(false);                
            }
            else if (event.getSource().equals(jButtonElettronico_707)) {
                dlg_stus = 707;
                setVisible(false);                
            }
            else if (event.getSource().equals(jButtonCNR_704)) {
                dlg_stus = 704;
                setVisible(false);                
            }
            else if (event.getSource().equals(jButtonPaid_705)) {
                dlg_stus = 705;
                setVisible(false);                
            }
            else if (event.getSource().equals(jButtonDopo_703)) {
                dlg_stus = 703;
                setVisible(false);                
            }
            else if (event.getSource() instanceof JButton) {
                ricalcola_eurocent(butHash.get((JButton)event.getSource()));
            }            
        }
        catch (Exception ex) {
            GuiUtils.showException(this, ex);
        }
    }

    /**
     * On the change tab, a keypad character is added to the selected field, 'C' empties it and '='
     * only recomputes. Then all three fields are parsed into cents. Writing a field fires its
     * listener, which runs a nested '=' pass with the same text, so the outer pass ends with the
     * same result.
     */
    private void ricalcola_eurocent(char chr) {
        if (jTabs.getSelectedIndex() == 0) {
            if (jRadioContanti.isSelected()) {
                if (chr=='C') {
                    jTextContanti.setText("");
                }
                else if (chr!='=') {
                    jTextContanti.setText(jTextContanti.getText()+chr);
                }
             
            }
            else {
                if (chr=='C') {
                    jTextSconto.setText("");
                }
                else if (chr!='=') {
                    jTextSconto.setText(jTextSconto.getText()+chr);
                }                
            }
            eurocent_conto = 0;
            // Text that will not parse, including an empty field, counts as 0 cents.
            try {eurocent_conto = CentInteger.parseInt(jTextConto.getText());} catch(Exception ex) {}
            eurocent_sconto = 0;
            try {eurocent_sconto = CentInteger.parseInt(jTextSconto.getText());} catch(Exception ex) {}
            eurocent_contanti = 0;
            try {eurocent_contanti = CentInteger.parseInt(jTextContanti.getText());} catch(Exception ex) {}
            // Change is cash plus discount minus the amount due. For example, due 2000, discount
            // 200 and cash 5000 give -(2000-200-5000) = 3200, shown as 32,00.
            eurocent_resto = -(eurocent_conto - eurocent_sconto - eurocent_contanti);
            log.info("ricalcola_eurocent "+eurocent_contanti + "-" + eurocent_conto + "+" + eurocent_sconto + "=" + eurocent_resto);
            // Too little cash gives no negative change: due 2000, discount 200 and cash 1000 give
            // -800, which is shown as 0.
            if (eurocent_resto < 0) 
            {
                eurocent_resto = 0;
            }
            jTextResto.setText(CentInteger.toString(eurocent_resto, false));        
        }
        else {
            // Calculator tab: the same rules for 'C' and '=', applied to the expression field.
            if (chr=='C') {
                jTextCalcola.setText("");
            }
            else if (chr!='=') {
                jTextCalcola.setText(jTextCalcola.getText()+chr);
            }         
            // Commas become dots because Double.parseDouble only accepts '.'. For example "1,5+2"
            // gives 3.5, then 350 cents, rounded to the nearest cent. A division by zero gives
            // Infinity, which the cast clamps to Integer.MAX_VALUE.
            int eurocent_somma = (int)Math.rint(100.0 * arithmetic_calculator(jTextCalcola.getText().replaceAll(",", "."))); 
            jTextSomma.setText(CentInteger.toString(eurocent_somma, false));          
        }

    }    

    /**
     * Splits the expression at + - * / and keeps the operators as tokens. It evaluates strictly
     * from left to right with no precedence, so "2+3*4" gives (2+3)*4 = 20. An empty expression
     * gives 0.0, and an operator at the end is ignored.
     */
    static double arithmetic_calculator(String exp) {
        StringTokenizer st = new StringTokenizer(exp, "+*/-", true);
        double result = 0.0;
        String op = null;
        while(st.hasMoreTokens()) {
            String temp = st.nextToken().trim();
            try { 
                double tempno = Double.parseDouble(temp);
                // The first number starts the result; each later number is combined using the last
                // operator token seen.
                if(op == null)
                    result = tempno;
                else 
                    if(op.equals("+")) {
                        result += tempno;                
                    } else {
                        if(op.equals("-")) 
                            result -= tempno;
                        else {
                            if(op.equals("*"))
                                result *= tempno;
                            else {
                                if(op.equals("/"))
                                    result /= tempno;
                            }
                        }
                    } 
            }
            catch (Exception ex) {
                // Any token that does not parse as a number becomes the pending operator, and only
                // the latest one counts. "5*-2" therefore gives 5-2 = 3, and a leading "-5" gives
                // 0-5 = -5.
                op = temp; 
            }
        }
        return result;
    }



    
}
