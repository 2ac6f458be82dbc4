/*
 * Lets a player print their private SMS messages after entering a player number and a password.
 * The Print button first calls print(true) to check the account and count the matching messages.
 * It asks for confirmation when there are five or more, then calls print(false), which runs the
 * queries again, prints each message and marks it as given. The Reprint box widens the query to
 * messages already given. dialog() clears the inputs on each show, and the number field takes
 * focus whenever the window is activated.
 */
package obtenia.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import obtenia.biz.PrintSmsPlayer;
import obtenia.dao.SmsBean;
import obtenia.dao.SmsFactory;
import obtenia.dao.SmsPlayerBean;
import obtenia.dao.SmsPlayerFactory;
import obtenia.util.GuiUtils;
import obtenia.util.I18n;

public final class SmsPrivateDialog extends javax.swing.JDialog implements ActionListener
{
    private static Logger   log            = Logger.getLogger(SmsPrivateDialog.class.getName());
    
    JTextField     jTextKey;
    JTextField     jTextPassword;
    JButton        jButtonPrint;
    JButton        jButtonCancel;
    JCheckBox      jCheckReprint;

    public SmsPrivateDialog(javax.swing.JFrame frame)
    {
        // Modal, so dialog() blocks until Print succeeds or Cancel hides the window.
        super(frame, true);
        build();
        pack();
        this.setLocationRelativeTo(frame);
    }

    private void build()
    {
        this.setTitle(I18n.s("Print private SMS"));
        this.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        
        getContentPane().setLayout(new java.awt.BorderLayout());

        //-- Number -----------------------------------------------
        javax.swing.JPanel jPanel1 = new javax.swing.JPanel();
        jPanel1.setLayout(new java.awt.GridBagLayout());
        jPanel1.setBorder(new javax.swing.border.TitledBorder(I18n.s("Account")));
        java.awt.GridBagConstraints constraints1 = new java.awt.GridBagConstraints();
        constraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        constraints1.insets = new java.awt.Insets(2, 2, 2, 2);
        java.awt.GridBagConstraints constraints2 = new java.awt.GridBagConstraints();
        constraints2.anchor = java.awt.GridBagConstraints.LINE_START;
        constraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        constraints2.insets = new java.awt.Insets(2, 2, 2, 2);

        jPanel1.add(new javax.swing.JLabel(I18n.s("Numero giocatore")), constraints1);
        jTextKey = new javax.swing.JTextField(10);
        jTextKey.addFocusListener(obtenia.gui.FocusSelectAllAdapter.singleton);
        jPanel1.add(jTextKey, constraints2);

        jPanel1.add(new javax.swing.JLabel(I18n.s("Password")), constraints1);
        // Created as a JPasswordField but kept in a JTextField variable; print() reads it with
        // getText().
        jTextPassword = new javax.swing.JPasswordField(10);
        jTextPassword.addFocusListener(obtenia.gui.FocusSelectAllAdapter.singleton);
        jPanel1.add(jTextPassword, constraints2);

        jPanel1.add(new javax.swing.JLabel(I18n.s("Ristampa")), constraints1);
        jCheckReprint = new javax.swing.JCheckBox(I18n.s("Tutti i messaggi"), false);
        jPanel1.add(jCheckReprint, constraints2);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        //-- Buttons ----------------------------------------------
        javax.swing.JPanel jPanel2 = new javax.swing.JPanel();
        jPanel2.setLayout(new javax.swing.BoxLayout(jPanel2, javax.swing.BoxLayout.PAGE_AXIS));

        jPanel2.add(new javax.swing.JLabel(" "));
        jButtonPrint = new javax.swing.JButton(I18n.s("Print"));
        jButtonPrint.setDefaultCapable(true);
        jButtonPrint.addActionListener(this);
        jPanel2.add(jButtonPrint);

        jButtonCancel = new javax.swing.JButton(I18n.s("Annulla"));
        jButtonCancel.addActionListener(this);
        jPanel2.add(jButtonCancel);

        getContentPane().add(jPanel2, java.awt.BorderLayout.LINE_END);
        this.getRootPane().setDefaultButton(jButtonPrint);
        getRootPane().getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "escape");
        getRootPane().getActionMap().put("escape", new javax.swing.AbstractAction()
        {
            public void actionPerformed(java.awt.event.ActionEvent actionevent)
            {
                jButtonCancel.doClick();
            }
        });
        // Puts focus on the player number each time the window is activated.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowActivated(java.awt.event.WindowEvent winevt) {
                jTextKey.requestFocusInWindow();
            }
        });
    }   

    public void actionPerformed(ActionEvent ev)
    {
        try
        {
            if(ev.getSource().equals(jButtonCancel))
            {
                this.setVisible(false);
            }
            else if(ev.getSource().equals(jButtonPrint))
            {
                // This call only counts, but it also raises the account errors, so a wrong number
                // or password stops here before anything prints. Under 5 messages no question is
                // asked: 3 prints at once, while 7 asks "(7 sms)", and only YES continues.
                int messages = this.print(true);
                if(messages<5 || JOptionPane.showConfirmDialog(this, I18n.s("Sei sicuro?")+" ("+messages+" sms)")==javax.swing.JOptionPane.YES_OPTION)
                {
                    this.print(false);
                    this.setVisible(false);
                }
            }
        }
        catch(Exception e)
        {
            GuiUtils.showException(this, e);
        }
    }
    
    /**
     * Clears the inputs left from the last use before showing the dialog again.
     */
    public void dialog()
    {
        jTextKey.setText("");
        jTextPassword.setText("");
        jCheckReprint.setSelected(false);
        setVisible(true);
    }
    
    private int print(boolean count_only) throws Exception
    {
        String key = jTextKey.getText().trim();
        // the key is placed into the queries, so only a plain number is accepted
        if(!key.matches("-?[0-9]+"))
            throw new Exception("Player not found");
        ArrayList<SmsPlayerBean> players = SmsPlayerFactory.selectSmsPlayer("select * from smsplayer where player_key="+key); 
        if(players.size()!=1)
            throw new Exception("Player not found");
        // Both sides are upper-cased, so the password comparison ignores letter case.
        if(!players.get(0).getPlayerPassword().toUpperCase().equals(jTextPassword.getText().toUpperCase()))
            throw new Exception("Invalid password");
        
        // Holds STATE_TOGIVE alone, or STATE_TOGIVE and STATE_GAVE joined by a comma when Reprint
        // is checked; the result becomes the SQL IN list below.
        String state_range = ""+SmsBean.STATE_TOGIVE;
        if(jCheckReprint.isSelected())
            state_range += (","+SmsBean.STATE_GAVE);
        ArrayList<SmsBean> smss = SmsFactory.selectSms("select * from smswall where to_player="+key+" and sms_state in ("+state_range+") order by sms_key"); 
        // Returns before printing, so the first call from actionPerformed has no side effects.
        if(count_only) {
            return smss.size();
        }
        
        // All messages print in sms_key order before any state is written, so an exception while
        // printing leaves every message in its earlier state.
        for(int pos=0; pos<smss.size(); ++pos)
        {
            SmsBean sms = smss.get(pos);
            PrintSmsPlayer.printPrivateMessage(sms);
        } // for
        
        for(int pos=0; pos<smss.size(); ++pos)
        {
            SmsBean sms = smss.get(pos);
            // Once marked as given, a message is skipped by later runs unless Reprint is checked.
            sms.setSmsState(SmsBean.STATE_GAVE);
            SmsFactory.writeSms(sms);
        }
        
        JOptionPane.showMessageDialog(null, I18n.s("Nr of message:")+" "+smss.size());
        return smss.size();
    }
}
