/*
 * Shows a modal dialog for entering a registration name and key. dialog() runs load() to prefill
 * the fields from the GenCache entries reg.name and reg.key and to show the registration status,
 * then displays the dialog. On Ok the trimmed name and the whitespace-free key are uppercased and
 * checked by obteniaCfg.testRegistrationName. A zero result is rejected; a result with bit 0x20
 * set is stored under the vendor properties and the fields are cleared for the next entry; any
 * other result is stored under reg.name and reg.key and the dialog is hidden.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import obtenia.dao.GenCache;
import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

public final class RegistermeDialog extends JDialog implements ActionListener {
    private static Logger log = Logger.getLogger(RegistermeDialog.class.getName());
    
    /**
     * jTextStus is display-only; load() writes the registration status into it.
     */
    JTextField jTextName, jTextKey, jTextStus;
    JButton jButtonOk, jButtonCancel;

    @SuppressWarnings("LeakingThisInConstructor")
    public RegistermeDialog (JFrame parentFrame) { 
        super(parentFrame, true);
        build();
        pack();
        setLocationRelativeTo(parentFrame);
    }
    
    private void build() {
        setTitle(I18n.s("Registrazione programma"));
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());        
        
            // Centro
            JPanel pCentro = new JPanel();
            pCentro.setLayout(new GridBagLayout());
            pCentro.setBorder(new TitledBorder(""));
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.insets = new Insets(2, 2, 2, 2);
            // gbc places a label in a single cell, while gbc2 (REMAINDER, horizontal fill) ends
            // the row, so each label and field pair forms one stretched row.
            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc2.anchor = GridBagConstraints.LINE_START;
            gbc2.gridwidth = GridBagConstraints.REMAINDER;
            gbc2.fill = GridBagConstraints.HORIZONTAL;
            gbc2.insets = new Insets(2, 2, 2, 2);
            
            // Nome campo
                pCentro.add(new JLabel(I18n.s("Nome (es. Webtonic)")), gbc);
                jTextName = new JTextField(30);
                jTextName.addFocusListener(FocusSelectAllAdapter.singleton);
                pCentro.add(jTextName, gbc2);
            
            // Chiave campo
                pCentro.add(new JLabel(I18n.s("Chiave (es. 1024-ABCD-EFGH-ILMN-OPQR)")), gbc);
                jTextKey = new JTextField(30);
                jTextKey.addFocusListener(FocusSelectAllAdapter.singleton);
                pCentro.add(jTextKey, gbc2);
            
            // Stato registrazione
                pCentro.add(new JLabel(I18n.s("")), gbc);
                jTextStus = new JTextField(30);
                // Disabled, so the status text cannot be edited by the user.
                jTextStus.setEnabled(false);
                pCentro.add(jTextStus, gbc2);
                
            // Avviso
                pCentro.add(new JLabel(I18n.s("Attenzione:")), gbc);
                pCentro.add(new JLabel(I18n.OBTENIA_GETREG_FROM_WEB), gbc2);
                            
        getContentPane().add(pCentro, BorderLayout.CENTER);
        
            // Est
            JPanel pEst = new JPanel();
            pEst.setLayout(new BoxLayout(pEst, BoxLayout.PAGE_AXIS));
            getContentPane().add(pEst, BorderLayout.LINE_END);

            // Ok
                pEst.add(new JLabel(" "));
                jButtonOk = new JButton(I18n.s("Ok"));
                jButtonOk.setDefaultCapable(true);
                jButtonOk.addActionListener(this);
                pEst.add(jButtonOk);
            
            pEst.add(new JLabel(" "));
            
            // Annulla
                jButtonCancel = new JButton(I18n.s("Annulla"));
                jButtonCancel.addActionListener(this);
                pEst.add(jButtonCancel);

            // Escape goes through jButtonCancel.doClick(), so it takes the same hide-only path as
            // Cancel.
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
            getRootPane().getActionMap().put("escape", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    jButtonCancel.doClick();
                }
            });
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource().equals(jButtonCancel)) {
                setVisible(false);
            } else if (e.getSource().equals(jButtonOk)) {
                String name = jTextName.getText().trim();
                // Every whitespace character is removed, including inner ones, so "12 - AB"
                // becomes "12-AB"; the name is only trimmed at its ends.
                String key  = jTextKey.getText().replaceAll("\\s", "");
                    
                // Uppercasing applies only to this check; the values saved below keep the case
                // that was typed.
                int valueCoded = Helper.singleton().obteniaCfg.testRegistrationName(name.toUpperCase(), key.toUpperCase());
                
                // A zero result keeps the dialog open with the values as typed, so the user can
                // correct them.
                if (valueCoded == 0) {
                    JOptionPane.showMessageDialog(this, I18n.s("Chiave di registrazione non valida oppure scaduta!"), 
                        I18n.s("Errore"), JOptionPane.ERROR_MESSAGE);
                } else if ((valueCoded & 0x20) > 0) {
                        // profilo rivenditore
                        rivendita_save(name, key);
                        JOptionPane.showMessageDialog(this, I18n.s("<html>" + "Profilo rivenditore" + "<br/>"
                            + "<br/>" + "Ora, immetti le informazioni del cliente finale"));

                        // The dialog stays open with empty fields so the end customer's name and
                        // key can be entered next.
                        jTextName.setText("");
                        jTextKey.setText("");                    
                } else {
                    registerme_save(name, key);
                    
                    JOptionPane.showMessageDialog(this, I18n.s("<html>" + "Registrazione completata con successo, GRAZIE!" + "<br/>"
                            + "<br/>" + "Ora, riavvia ObteNia"));
                    
                    setVisible(false);
                }
            }
        } catch (Exception e2) {
            GuiUtils.showException(this, e2);
        }
    }
    
    /**
     * load() runs on every opening, so the fields always show the stored values rather than
     * leftover input.
     */
    public void dialog ()throws Exception {
        load();
        
        // The default button is set here rather than in build(), so Enter triggers Ok once the
        // dialog is shown.
        getRootPane().setDefaultButton(jButtonOk);
        jTextName.grabFocus();
        jTextName.requestFocusInWindow();
        setVisible(true);
    }

    private void load() throws Exception {
        RegistryBean regBean;
        
        // A property with no stored entry leaves its field empty.
        regBean = GenCache.singleton().regDataByProp("reg.name");
        if (regBean == null) {
            jTextName.setText("");
        } else {
            jTextName.setText(regBean.getRegValue());
        }
        
        regBean = GenCache.singleton().regDataByProp("reg.key");
        if (regBean == null) {
            jTextKey.setText("");
        } else {
            jTextKey.setText(regBean.getRegValue());
        }
        
        // The status comes from obteniaCfg.getRegistrationName(), not from the values just placed
        // in the fields.
        if (Helper.singleton().obteniaCfg.getRegistrationName() == null) {
            jTextStus.setText(I18n.OBTENIA_NOT_REGISTRED);
        } else {
            jTextStus.setText(I18n.OBTENIA_IS_REGISTRED);
        }        
    }

    private void registerme_save(String name, String key) throws Exception {
        RegistryBean regBean;
        
        // Name is written before key, so if writing the key fails, the name is already stored.
        regBean = Helper.singleton().obteniaCfg.getRegBeanXorNew("reg.name");
            regBean.setRegValue(name);
            RegistryFactory.writeRegistry(regBean);        

        regBean = Helper.singleton().obteniaCfg.getRegBeanXorNew("reg.key");
            regBean.setRegValue(key);
            RegistryFactory.writeRegistry(regBean);
    }
    
    private void rivendita_save(String name, String key) throws Exception {
        RegistryBean regBean;
        
        // Same sequence as registerme_save, but under the vendor properties, so the customer
        // registration entries are left untouched.
        regBean = Helper.singleton().obteniaCfg.getRegBeanXorNew("reg.vendor.name");
            regBean.setRegValue(name);
            RegistryFactory.writeRegistry(regBean);        

        regBean = Helper.singleton().obteniaCfg.getRegBeanXorNew("reg.vendor.key");
            regBean.setRegValue(key);
            RegistryFactory.writeRegistry(regBean);
    }
}
