/*
 * A single shared Swing panel that shows network messages in a read-only text area and reflects
 * network, SMS and free memory state in a status row. The user can send a line of text through the
 * network sender or save it as a wall entry through SmsFactory. theMessagesPanel creates the
 * instance lazily, and the constructor loads every icon before build(), because buildStatus puts
 * the gray icons on the labels. Incoming messages reach manageMessage through the receiver
 * listener that showAllMessages registers; showAllMessages also sets the filter flag that
 * manageMessage reads. The Sys toggle changes that flag and Reset clears the text area.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import obtenia.dao.SmsBean;
import obtenia.dao.SmsFactory;
import obtenia.msg.MessageListener;
import obtenia.util.Censorer;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

/**
 * messagesPanel
 * 
 * Mostra messaggi scambiati in rete
 */
public final class MessagesPanel extends JPanel implements MessageListener, ActionListener {
     private static Logger log = Logger.getLogger(MessagesPanel.class
	    .getName());

     /**
      * Set by theMessagesPanel on its first call and returned on every later call.
      */
     private static MessagesPanel singleton = null;

     /**
      * myhost is compared with the sender in manageMessage to tell this host's messages from
      * others; myname is login@host, used as the send label and as the wall sender.
      */
     String myhost, myname;

     JTextArea jTextMessages;

     JTextField jTextSend;

     JButton jButtonSend;
     JButton jButtonSendToWall;
     
     JButton jBtn_reset;
     
     JLabel jLabelLast;
     JLabel jLabelSms;
     JLabel jLabelRam;

     JToggleButton jBtn_sys;

     /**
      * Shared HH:mm formatter for the message timestamps and the network tooltip.
      */
     private static SimpleDateFormat sdfHhmm;
     /**
      * The two icons alternate on each message from another host, so the label visibly changes
      * while traffic arrives.
      */
     private ImageIcon[] NETWORK_RUNNING;
     private ImageIcon NETWORK_QUEST;
     private ImageIcon NETWORK_ERR;
     private ImageIcon NETWORK_GRAY;
     
     private ImageIcon SMS_GRAY;
     private ImageIcon SMS_ORANGE;
     private ImageIcon SMS_WHITE;
     private ImageIcon SMS_RED;
     private ImageIcon[] SMS_RUNNING;

     /**
      * Its parity picks the SMS_RUNNING icon, so each increment swaps between the two images.
      */
     private int smscnt = 0;

     /**
      * Last SMS status text that matched no known code; a repeat of the same text does not advance
      * the icon.
      */
     private String lastsmsmsg = null;
     
     /**
      * nicnt counts messages from other hosts, and lastmsg_millis holds the time of the latest
      * one; 0 means none has arrived yet.
      */
     private int nicnt;
     private long lastmsg_millis;

     /**
      * When true, every message type is appended; otherwise only types 1 and 14 are.
      */
     private boolean isshowall = false;

     static {
	  sdfHhmm = new SimpleDateFormat("HH:mm");
     }

     public static MessagesPanel theMessagesPanel() throws Exception {
	  if (singleton == null)
	       singleton = new MessagesPanel();
	  return singleton;
     }

     private MessagesPanel() throws Exception {

	  nicnt = 0;
	  lastmsg_millis = 0;

	  this.myhost = Helper.singleton().obteniaCfg.getHostName();
	  this.myname = Helper.singleton().getCurrentUserBean().getLoginId()
	       + "@" + Helper.singleton().obteniaCfg.getHostName();

	  // dati

	  NETWORK_GRAY = new ImageIcon(getClass().getClassLoader().getResource(
	       "img/network-gray.png"));

	  NETWORK_ERR = new ImageIcon(getClass().getClassLoader().getResource(
	       "img/network-error.png"));

	  NETWORK_QUEST = new ImageIcon(getClass().getClassLoader().getResource(
	       "img/network-quest.png"));

	  NETWORK_RUNNING = new ImageIcon[] {
	       new ImageIcon(getClass().getClassLoader().getResource(
		    "img/network-transmit.png")),
	       new ImageIcon(getClass().getClassLoader().getResource(
		    "img/network-receive.png")) };

	  SMS_GRAY = new ImageIcon(getClass().getClassLoader().getResource(
	       "img/sms-gray.png"));

	  SMS_ORANGE = new ImageIcon(getClass().getClassLoader().getResource(
	       "img/sms-orange.png"));

	  SMS_RED = new ImageIcon(getClass().getClassLoader().getResource(
	       "img/sms-red.png"));

	  SMS_RUNNING = new ImageIcon[] {
	       new ImageIcon(getClass().getClassLoader().getResource(
		    "img/sms-white.png")),
	       new ImageIcon(getClass().getClassLoader().getResource(
		    "img/sms-green.png")) };

	  // gui

	  build();
	  
	  // Registers this panel as a receiver listener and starts with the filtered view.
	  showAllMessages(false);
     }

     private void build() throws Exception {
	  setLayout(new BorderLayout());
	  
	  JTextField fld = new JTextField();
	  
	  jTextMessages = new JTextArea("",4,30);
	  jTextMessages.setEditable(false);
	  // Borrows a text field's font so the message area matches the input fields instead of
	  // keeping the text area default.
	  jTextMessages.setFont(fld.getFont());
	  
	  add(new JScrollPane(jTextMessages), BorderLayout.CENTER);
	  
	  add(buildStatus(), BorderLayout.NORTH);

	  add(buildInvio(), BorderLayout.SOUTH);
     }

     private JPanel buildInvio() throws Exception {
	  JPanel jp = new JPanel(new FlowLayout(FlowLayout.LEFT));
	  

	  jp.add(new JLabel(myname + ":"));

	  jTextSend = new JTextField(16);
	  jTextSend.addActionListener(this);

	  jp.add(jTextSend);

	  jButtonSend = new JButton(I18n.s("Invia"));
	  jButtonSend.addActionListener(this);
	  jp.add(jButtonSend);
	  
	  jButtonSendToWall = new JButton(I18n.s("Wall"));
	  jButtonSendToWall.addActionListener(this);
	  jButtonSendToWall.setVisible(false);
	  jp.add(jButtonSendToWall);
	  
	  // Visibility follows the sms.menu.onoff check and overrides the setVisible(false) just
	  // above.
	  jButtonSendToWall.setVisible(Helper.singleton().obteniaCfg.isRegProperty("sms.menu.onoff"));
	  
	  return jp;
     }

     private JPanel buildStatus() throws Exception {
	  JPanel jp = new JPanel(new FlowLayout(FlowLayout.LEFT));
	  
	  jBtn_reset = new JButton(I18n.s("Reset"));
	  jBtn_reset.addActionListener(this);
	  jp.add(jBtn_reset);

	  jBtn_sys = new JToggleButton("Sys", false);
	  jBtn_sys.addActionListener(this);
	  jp.add(jBtn_sys);

	  jLabelLast = new JLabel("");
	  jLabelLast.setIcon(NETWORK_GRAY);
	  // Initial gray state; manageMessage replaces the icon and tooltip only while multicast is
	  // on.
	  jLabelLast.setToolTipText("Cassa isolata: il multicast di rete e' spento");
	  jp.add(jLabelLast);
	  
	  jLabelSms = new JLabel("");
	  jLabelSms.setIcon(SMS_GRAY);
	  jp.add(jLabelSms);
	  
	  jLabelSms.setVisible(Helper.singleton().obteniaCfg.isRegProperty("sms.menu.onoff"));
	  
	  jLabelRam = new JLabel(" -- MB");
	  jp.add(jLabelRam);
	  
	  return jp;
     }

     /**
      * Pressing Enter in the field and clicking Send both take the first branch. If sending or
      * saving throws, the dialog shows the exception and the field keeps its text, because
      * setText("") is skipped.
      */
     public void actionPerformed(ActionEvent ev) {
	  try {
	       if (ev.getSource().equals(jButtonSend)
		       || ev.getSource().equals(jTextSend)) {

		    Helper.singleton().sender.sendMessage(
			 (byte) 1, jTextSend
			      .getText());
		    jTextSend.setText("");
	       } else if (ev.getSource().equals(jButtonSendToWall)) {
		   saveSmswall(jTextSend.getText());
		   jTextSend.setText("");  
	       } else if (ev.getSource().equals(jBtn_reset)) {
		   jTextMessages.setText("");
	       } else if (ev.getSource().equals(jBtn_sys)) {
		   showAllMessages(jBtn_sys.isSelected());
	       }
	  } catch (Exception ex) {
	       GuiUtils.showException(this, ex);
	  }
     }

     /**
      * Moving the caret to the end makes the scroll pane follow the newest line.
      */
     public void append_simple_text(String txt) {
	  jTextMessages.append(txt + "\n");
	  jTextMessages.setCaretPosition(jTextMessages.getDocument().getLength());
     }

     /**
      * Runs four independent steps: the text log, the network icon, the SMS icon and, on every
      * call, the free-memory label.
      */
     public void manageMessage(byte msgType, String msg, String msg2) {
	  Date now = new Date();
	  
	  if (isshowall || (msgType == 1)
		  || (msgType == 14)) {
	       jTextMessages.append(sdfHhmm.format(now) + " " + msg + "> " + msg2
		       + "\n");
	       jTextMessages
		       .setCaretPosition(jTextMessages.getDocument().getLength());
	  }
	  
	  

	  // Example: an own message while lastmsg_millis is 0 shows the question icon. A message from
	  // another host raises nicnt to 1 and shows NETWORK_RUNNING[1]; the next one shows [0]. An
	  // own message arriving 6 minutes after the last foreign one gives 360000 > 300000 and shows
	  // the question icon again.
	  if (Helper.singleton().isMulticast()) {
	       jLabelLast.setToolTipText("Messaggio da " + msg + " alle " + sdfHhmm.format(now));
	       
	       if (!myhost.equals(msg)) {
		    // conto i messaggi ricevuti e non propri (test)
		    lastmsg_millis = now.getTime();
		    nicnt++;
		    jLabelLast.setIcon(NETWORK_RUNNING[nicnt
			 % NETWORK_RUNNING.length]);
	       } else if (lastmsg_millis == 0) {
		    jLabelLast.setIcon(NETWORK_QUEST);
	       } else {
		    if (now.getTime() - lastmsg_millis > 5 * 60 * 1000) {
		         // oltre 5 minuti di quiete mostro l'icona di dubbio
		         jLabelLast.setIcon(NETWORK_QUEST);
		    }
	       }
	  }
	  
	  // monitoraggio altri eventi
	  
	  if (msgType == 17 && msg2 != null) {
	       // Codes 20 and 40 turn the icon orange, 30 advances the running icon, and 10 turns it
	       // gray; any other text is treated as a message and shown in the tooltip.
	       if (msg2.equals("stus=20") || msg2.equals("stus=40")) {
		    jLabelSms.setIcon(SMS_ORANGE);
	       }  else if (msg2.equals("stus=30")) {
		    // Example: with smscnt 0 it becomes 1 and shows SMS_RUNNING[1]; the next stus=30 makes
		    // it 2 and shows [0].
		    jLabelSms.setIcon(SMS_RUNNING[++smscnt % SMS_RUNNING.length]);
	       } else if (msg2.equals("stus=10")) {
		    jLabelSms.setIcon(SMS_GRAY);
	       } else {
		    // Only new text advances the icon; repeated identical text leaves the icon unchanged
		    // but still refreshes the tooltip.
		    if (lastsmsmsg == null || !lastsmsmsg.equals(msg2)) {
			 smscnt++;
			 jLabelSms.setIcon(SMS_RUNNING[smscnt % SMS_RUNNING.length]);
		    }
		    lastsmsmsg = msg2;
		    jLabelSms.setToolTipText("Last message " + lastsmsmsg);
	       }
	  }

	  // Free memory of the current heap, converted from bytes to whole MB by truncating division:
	  // 52,428,800 becomes 51,200 and then 50.
	  long free = Runtime.getRuntime().freeMemory();
	  free /=1024;
	  free /=1024;
	  
	  jLabelRam.setText(" " + free + " MB");
     }
     
     /**
      * Stores the raw text as inbox, a censored copy as outbox, and myname as sender, in state
      * STATE_TOSHOW. Empty text is saved as well.
      */
     private void saveSmswall(String txt) throws Exception {
	    SmsBean sms = new SmsBean();
	    sms.setFromCell(this.myname);
	    sms.setSmsInbox(txt);
	    sms.setSmsOutbox(Censorer.censore(txt));
	    sms.setSmsState(SmsBean.STATE_TOSHOW);
	    SmsFactory.writeSms(sms);
     }
     
     /**
      * Registers the listener for type 127 on every call, not only the first.
      */
     public void showAllMessages(boolean tftoall) {
	     isshowall = tftoall;
	     Helper.singleton().receiver.addListener((byte) 127, this);
     }
}
