/*
 * A modal dialog that gathers a player category and optional hints, saves them as a new SMS player
 * record and prints it. The constructor builds and packs the form once. Each call to dialog() runs
 * load(), which refills the category list from the database and blanks the hint fields, then shows
 * the dialog and blocks until it is hidden. The Print button goes through actionPerformed to
 * print(), which fills a SmsPlayerBean, writes it and then prints it. The dialog hides only when
 * both steps succeed; otherwise GuiUtils reports the exception and the dialog stays open.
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
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import obtenia.biz.PrintSmsPlayer;
import obtenia.dao.DbSelect;
import obtenia.dao.SmsPlayerBean;
import obtenia.dao.SmsPlayerFactory;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

public final class SmsSubscriberDialog extends javax.swing.JDialog implements ActionListener {
	private static Logger log = Logger.getLogger(SmsSubscriberDialog.class.getName());
	
	JComboBox jComboSign;
	JComboBox jComboSex;
	JComboBox JComboPlayerCtag;
	JTextField jTextEyes;
	JTextField jTextHairs;
	JTextField jTextSpecial;
	JButton jButtonPrint;
	JButton jButtonCancel;	

	public SmsSubscriberDialog(javax.swing.JFrame parent)  {
		// Modal, so the setVisible(true) call in dialog() does not return until Print or Cancel
		// hides the window.
		super(parent, true);
		build();
		pack();
		setLocationRelativeTo(parent);
    }

    private void build()  {
        this.setTitle(I18n.s("SMS player"));
        // Closing only hides the window, so the next dialog() call reuses the same instance and
        // its widgets.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        
    	getContentPane().setLayout(new BorderLayout());
    	
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new Insets(2, 2, 2, 2);
    	
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new Insets(2, 2, 2, 2);
        
        JPanel p1 = new JPanel();
        p1.setLayout(new GridBagLayout());
        p1.setBorder(new TitledBorder(I18n.s("Televoto")));
        p1.add(new JLabel(I18n.s("Categoria giocatore")), gridBagConstraints1);
        JComboPlayerCtag = new JComboBox();
        // Editable so that a category not yet stored can be typed in, which is why print() reads
        // the editor text rather than the selected item.
        JComboPlayerCtag.setEditable(true);
		p1.add(JComboPlayerCtag, gridBagConstraints2);
        
        JPanel p2 = new JPanel();
        p2.setLayout(new GridBagLayout());
        p2.setBorder(new TitledBorder(I18n.s("Suggerimenti pro Cupido")));

        p2.add(new JLabel(I18n.s("Sex")), gridBagConstraints1);
        // Splitting the untranslated text "|M|F" on the pipe gives three entries, "", "M" and "F",
        // because split keeps a leading empty string; load() selects that blank entry at index 0,
        // so no sex is chosen by default.
        String[] x = I18n.s("|M|F").split("[|]"); 
        jComboSex = new javax.swing.JComboBox(x);
        p2.add(jComboSex, gridBagConstraints2);

        p2.add(new JLabel(I18n.s("Astro sign")), gridBagConstraints1);
    	// Same pattern: the leading pipe puts a blank entry ahead of the signs, and load() selects
    	// it as the default.
    	String[] y = I18n.s("|Ariete|Leone|Sagittario|Toro|Vergine|Capricorno|Gemelli|Bilancia|Acquario|Cancro|Scorpione|Pesci").split("[|]"); 
        jComboSign = new javax.swing.JComboBox(y);
        p2.add(jComboSign, gridBagConstraints2);

        p2.add(new JLabel(I18n.s("Eyes suggest")), gridBagConstraints1);
        jTextEyes = new JTextField();
        jTextEyes.addFocusListener(FocusSelectAllAdapter.singleton);
        p2.add(jTextEyes, gridBagConstraints2);

        p2.add(new JLabel(I18n.s("Hairs suggest")), gridBagConstraints1);
        jTextHairs = new JTextField();
        jTextHairs.addFocusListener(FocusSelectAllAdapter.singleton);
        p2.add(jTextHairs, gridBagConstraints2);

        p2.add(new JLabel(I18n.s("Special suggest")), gridBagConstraints1);
        jTextSpecial = new JTextField();
        jTextSpecial.addFocusListener(FocusSelectAllAdapter.singleton);
        p2.add(jTextSpecial, gridBagConstraints2);

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
        p.add(p1);
        p.add(p2);
        getContentPane().add(p, BorderLayout.CENTER);

        JPanel p3 = new JPanel();
        p3.setLayout(new BoxLayout(p3, BoxLayout.PAGE_AXIS));

        p3.add(new JLabel(" "));
        this.jButtonPrint = new JButton(I18n.s("Print"));
        this.jButtonPrint.setDefaultCapable(true);
        this.jButtonPrint.addActionListener(this);
        p3.add(this.jButtonPrint);

        this.jButtonCancel = new javax.swing.JButton(I18n.s("Annulla"));
        this.jButtonCancel.addActionListener(this);
        p3.add(this.jButtonCancel);
        getContentPane().add(p3, BorderLayout.LINE_END);
        
        // Enter anywhere in the dialog triggers Print, and the Escape binding below clicks Cancel,
        // so both keys reach actionPerformed just as the buttons do.
        getRootPane().setDefaultButton(jButtonPrint);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        getRootPane().getActionMap().put("escape", new AbstractAction() {
           public void actionPerformed(ActionEvent e) {
               jButtonCancel.doClick();
           }
        });
    }

    /**
     * invoked on button's actions
     */
    public void actionPerformed(java.awt.event.ActionEvent e) {
    	try {
	    	if (e.getSource().equals(this.jButtonCancel)) {
	    		setVisible(false);
	    	} else if (e.getSource().equals(this.jButtonPrint)) {
	    		// print() runs before hiding; if it throws, setVisible(false) is skipped and the
	    		// user can correct the form and retry.
	    		print();
	    		setVisible(false);
	    	}
    	} catch (Exception ee) {
    		GuiUtils.showException(this, ee);
    	}
    }

    
    /**
     * reloads the fields and shows the dialog
     * @throws Exception
     */
    public void dialog() throws Exception {
    	// load() must run before showing, because setVisible(true) blocks on this modal dialog;
    	// the focus request made first takes effect once the window appears.
    	load();
		jComboSex.requestFocusInWindow();
        setVisible(true);
    }

    /**
     * fills the player categories and clears the fields
     * @throws Exception
     */
	private void load() throws Exception {
		JComboPlayerCtag.removeAllItems();
		JComboPlayerCtag.addItem("CUPIDO");
		JComboPlayerCtag.addItem("TELEVOTO");
		DbSelect s = new DbSelect("select distinct player_ctag from smsplayer order by player_ctag");
		String playerCtag = null;
		while (s.rs.next()) {
			playerCtag = s.rs.getString(1);
			// Skips null and empty values and the two fixed categories, so that none appears
			// twice; for example, rows null, CUPIDO and GOLD add only GOLD after the fixed pair.
			if (playerCtag != null && playerCtag.equals("") == false)
				if (playerCtag.equals("CUPIDO") == false && playerCtag.equals("TELEVOTO") == false)
					JComboPlayerCtag.addItem(playerCtag);
		}
		s.close();
		// Index 0 is the blank entry produced by the leading pipe, so each opening starts with no
		// sign or sex chosen.
		jComboSign.setSelectedIndex(0);
		jComboSex.setSelectedIndex(0);
		jTextEyes.setText("");
		jTextHairs.setText("");
		jTextSpecial.setText("");
	}

	
    /**
     * On print request
     * @throws Exception
     */
	void print() throws Exception {
		SmsPlayerBean sp = new SmsPlayerBean();
		// A new password value is generated for every print, independent of anything typed in the
		// form.
		sp.setPlayerPassword(Helper.singleton().code32.generate());
		// getEditor().getItem() returns what is currently in the editable box, so a typed category
		// is stored even when it is not one of the list items.
		sp.setPlayerCtag((String)JComboPlayerCtag.getEditor().getItem().toString());
		sp.setPlayerSex((String)jComboSex.getSelectedItem());
		sp.setAstroSign((String)jComboSign.getSelectedItem());
		sp.setEyesSuggest(jTextEyes.getText());
		sp.setHairsSuggest(jTextHairs.getText());
		sp.setSpecialSuggest(jTextSpecial.getText());
		// Written before printing: if the write throws, nothing is printed and the exception
		// reaches actionPerformed.
		SmsPlayerFactory.writeSmsPlayer(sp);
		PrintSmsPlayer.printPlayer(sp);
	}
}
