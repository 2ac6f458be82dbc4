/*
 * A modal tools dialog for the SMS service, laid out as three tabs plus a side Close button. The
 * Service tab starts and stops the SMS loop and shows how many private messages are waiting to be
 * sent and to be printed. The send tab queues a single test message, and the third tab resets a
 * player, resets all SMS after a typed confirmation and shows the loop's last error. Every button,
 * Close included, reports to one actionPerformed, which dispatches on the event source and shows
 * any Throwable through GuiUtils. The database counts are read once, while the constructor builds
 * the tabs.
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
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import obtenia.biz.CupidoSms;
import obtenia.dao.DbSelect;
import obtenia.dao.SmsBean;
import obtenia.dao.SmsFactory;
import obtenia.sms.SmsLoop;
import obtenia.util.GuiUtils;
import obtenia.util.I18n;

public final class SmsToolsDialog extends javax.swing.JDialog implements ActionListener {
	private static Logger log = Logger.getLogger(SmsToolsDialog.class.getName());
	
	JTabbedPane jTabs;

	JButton jButtonStart;
	JButton jButtonStop;
	JButton jButtonForce;
	JButton jButtonResetPrivate;

	JTextField jTextToCell;
	JTextArea jTextSMS;
	JButton jButtonSend;

	JTextArea jTextLog;
	
	JButton jButtonResetPlayer;
	JButton jButtonAzz;
	
	JButton jButtonRefreshLog;
	JButton jButtonCancel;
	
	/**
	 * Declares Exception because building the Service tab runs two database queries; a failure
	 * there aborts construction.
	 */
	public SmsToolsDialog(javax.swing.JFrame parent) throws Exception  {
		super(parent, true);
		build();
		setLocationRelativeTo(parent);
    }

    private void build() throws Exception {
    	jTabs = new JTabbedPane(SwingConstants.TOP);
        this.setTitle(I18n.s("Strumenti"));
        this.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        
    	getContentPane().setLayout(new BorderLayout());
    	
    	jTabs = new JTabbedPane(SwingConstants.TOP);
    	
    	jTabs.addTab(I18n.s("Service"), buildService());
    	jTabs.addTab(I18n.s("Test spedizione"), buildSender());
    	jTabs.addTab(I18n.s("Altro"), buildMore());
    	
    	getContentPane().add(jTabs, BorderLayout.CENTER);
    	getContentPane().add(buildButtons(), BorderLayout.LINE_END);

        // Escape clicks Close, which hides the dialog through actionPerformed just like a mouse
        // click.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        getRootPane().getActionMap().put("escape", new AbstractAction() {
           public void actionPerformed(ActionEvent e) {
               jButtonCancel.doClick();
           }
        });
    }

    private JPanel buildService() throws Exception  {
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());
        
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new Insets(2, 2, 2, 2);
    	
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints2.insets = new Insets(2, 2, 2, 2);

    	p.add(new JLabel("Avvia il servizio"), gridBagConstraints1);
    	jButtonStart = new JButton(I18n.s("Start"));
    	jButtonStart.addActionListener(this);
    	p.add(jButtonStart, gridBagConstraints2);
    	
    	
    	p.add(new JLabel("Ferma il servizio"), gridBagConstraints1);
    	jButtonStop = new JButton(I18n.s("Stop"));
    	jButtonStop.addActionListener(this);
    	p.add(jButtonStop, gridBagConstraints2);

    	// Counts rows in STATE_TOSEND, with the constant concatenated straight into the SQL text;
    	// a result with no row leaves the count at 0.
    	DbSelect s = new DbSelect("select count(*) from smswall where sms_state=" + SmsBean.STATE_TOSEND);
    	int d = 0;
    	if (s.rs.next())
    		d = s.rs.getInt(1);
    	s.close();
    	DbSelect s1 = new DbSelect("select count(*) from smswall where sms_state=" + SmsBean.STATE_TOGIVE);
    	int p1 = 0;
    	if (s1.rs.next())
    		p1 = s1.rs.getInt(1);
    	s1.close();
    	// The counts are baked into the label text, so 4 to send and 2 to print render as a bold 4
    	// and a bold 2. They stay fixed for the life of this dialog, because dialog() never
    	// rebuilds the tab.
    	p.add(new JLabel("<html>per la verifica del funzionamento del servizio SMS si consiglia <br/>" +
    			"di avviare ObteNia dalla riga di comando \"java -jar obtenia.jar\".<br/><br/>" +
    			"Messaggi privati da spedire <b>" + d + "</b> e da stampare <b>" + p1 + "</b>"), gridBagConstraints2);
    	
    	jButtonForce= new JButton(I18n.s("Forza arresto"));
    	jButtonForce.addActionListener(this);
    	p.add(jButtonForce, gridBagConstraints1);
    	
    	jButtonResetPrivate= new JButton(I18n.s("Azzera SMS privati"));
    	jButtonResetPrivate.addActionListener(this);
    	p.add(jButtonResetPrivate, gridBagConstraints2);
    	return p;
    }

    private JPanel buildSender() throws Exception  {
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());
        
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new Insets(2, 2, 2, 2);
    	
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints2.insets = new Insets(2, 2, 2, 2);

    	p.add(new JLabel(I18n.s("Numero di cellulare")), gridBagConstraints1);
    	// Thirteen columns only sets the preferred width; longer input is still accepted and
    	// passed on as typed.
    	jTextToCell = new JTextField(13);
    	p.add(jTextToCell, gridBagConstraints2);

    	p.add(new JLabel(I18n.s("Messaggio")), gridBagConstraints1);
    	jTextSMS = new JTextArea(5, 35);
    	p.add(new JScrollPane(jTextSMS), gridBagConstraints2);

    	p.add(new JLabel(""), gridBagConstraints1);
    	jButtonSend = new JButton(I18n.s("Invia"));
    	jButtonSend.addActionListener(this);
    	p.add(jButtonSend, gridBagConstraints2);
    	return p;
    }

    private JPanel buildMore() throws Exception  {
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());
        
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new Insets(2, 2, 2, 2);
    	
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints2.insets = new Insets(2, 2, 2, 2);

    	p.add(new JLabel("Player"), gridBagConstraints1);
    	jButtonResetPlayer = new JButton(I18n.s("Reset giocatore"));
    	jButtonResetPlayer.addActionListener(this);
    	p.add(jButtonResetPlayer, gridBagConstraints2);

    	p.add(new JLabel("Database"), gridBagConstraints1);
    	jButtonAzz = new JButton(I18n.s("Resetta SMS"));
    	jButtonAzz.addActionListener(this);
    	p.add(jButtonAzz, gridBagConstraints2);

    	
    	p.add(new JLabel(I18n.s("Log")), gridBagConstraints1);
    	jTextLog = new JTextArea(5, 35);
    	jTextLog.setEditable(false);
    	p.add(new JScrollPane(jTextLog), gridBagConstraints2);

    	p.add(new JLabel(""), gridBagConstraints1);
    	jButtonRefreshLog = new JButton(I18n.s("Ricarica"));
    	jButtonRefreshLog.addActionListener(this);
    	p.add(jButtonRefreshLog, gridBagConstraints2);
 	
    	return p;
    }

    /**
     * Builds the side column, where the blank label adds a line of space above Close.
     */
    private JPanel buildButtons() {
    	JPanel b = new JPanel();
        b.setLayout(new BoxLayout(b, BoxLayout.PAGE_AXIS));

        b.add(new JLabel(" "));
        
        this.jButtonCancel = new javax.swing.JButton(I18n.s("Chiudi"));
        this.jButtonCancel.setDefaultCapable(true);
        this.jButtonCancel.addActionListener(this);
        b.add(this.jButtonCancel);
        
    	return b;
    }
    
    /**
     * invoked on button's actions
     */
    public void actionPerformed(java.awt.event.ActionEvent e) {
    	try {
	    	if (e.getSource().equals(this.jButtonCancel)) {
	    		setVisible(false);
	    	} else if (e.getSource().equals(this.jButtonStart)) {
	    		// The information box is modal, so lastError is read only after the user dismisses
	    		// it, not straight after startThread returns.
	    		SmsLoop.startThread();
	    		JOptionPane.showMessageDialog(this, I18n.s("L'operazione potrebbe richiedere 1 minuto"), 
	    				I18n.s("SMS"), JOptionPane.INFORMATION_MESSAGE);
	    		jTextLog.setText(SmsLoop.lastError);
	    	} else if (e.getSource().equals(this.jButtonStop)) {
	    		// Stops with the flag set to true, then shows the same notice and reads lastError
	    		// after it is dismissed.
	    		SmsLoop.stopThread(true);
	    		JOptionPane.showMessageDialog(this, I18n.s("L'operazione potrebbe richiedere 1 minuto"), 
	    				I18n.s("SMS"), JOptionPane.INFORMATION_MESSAGE);
	    		jTextLog.setText(SmsLoop.lastError);
			} else if (e.getSource().equals(this.jButtonRefreshLog)) {
	    		// Refresh only copies lastError into the read-only area and does not touch the
	    		// service.
	    		jTextLog.setText(SmsLoop.lastError);
			} else if (e.getSource().equals(this.jButtonForce)) {
				CupidoSms.singleton().dePending();
	    		JOptionPane.showMessageDialog(this, I18n.s("Operazione conclusa"), 
	    				I18n.s("SMS"), JOptionPane.INFORMATION_MESSAGE);
			} else if (e.getSource().equals(this.jButtonResetPrivate)) {
				// Only an explicit Yes proceeds; No, Cancel or closing the prompt leaves the
				// private SMS untouched.
				if (JOptionPane.showConfirmDialog(this, I18n.s("Sei sicuro?")) == JOptionPane.YES_OPTION)
					SmsFactory.azzAllPrivate();
			} else if (e.getSource().equals(this.jButtonResetPlayer)) {
				// A cancelled prompt returns null, which is skipped. Any other text goes to new
				// Integer, so blank or non-numeric input such as "12a" throws
				// NumberFormatException, which the catch below shows.
				String n = JOptionPane.showInputDialog(this, I18n.s("Giocatore numero"), "");
				if (n != null)
					SmsFactory.resetPlayer(new Integer(n));
			} else if (e.getSource().equals(this.jButtonAzz)) {
				// Proceeds only on the exact text 54321. A cancelled prompt returns null, and
				// because the literal comes first, equals returns false instead of throwing.
				String s = JOptionPane.showInputDialog(this, I18n.s("Sicuro di eliminare tutti gli SMS? Scrivi 54321"), I18n.s("Reset SMS"), JOptionPane.WARNING_MESSAGE);
				if ("54321".equals(s)) {
					SmsFactory.resetAllSms();
					JOptionPane.showMessageDialog(this, I18n.s("Reset SMS"), 
		    				I18n.s("SMS"), JOptionPane.INFORMATION_MESSAGE);
				}
			} else if (e.getSource().equals(this.jButtonSend)) {
				// The number and message are passed exactly as typed, with no trimming or checks
				// here; the confirmation appears only if sendOneSms returns normally.
				CupidoSms.singleton().sendOneSms(jTextToCell.getText(), jTextSMS.getText());
				JOptionPane.showMessageDialog(this, I18n.s("Messaggio accodato"), 
	    				I18n.s("SMS"), JOptionPane.INFORMATION_MESSAGE);
			}
    	} catch (Throwable ee) {
    		GuiUtils.showException(this, ee);
    	}
    }

    
    /**
     * shows the dialog
     * @throws Exception
     */
    public void dialog() throws Exception {
    	// Packs on every show, but the tab contents, including the counts, are not rebuilt.
    	this.pack();
        setVisible(true);
    }
}
