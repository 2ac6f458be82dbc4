/*
 * A modal Swing dialog that edits the SMS settings, which are stored as key/value registry
 * properties, and offers buttons that act at once on the SMS service and on the smswall table. The
 * constructor builds seven tabs and an Ok/Annulla column a single time. Each call to dialog()
 * reloads every field from the configuration before showing the dialog, so unsaved edits are
 * dropped on the next open. Ok writes the fields back one key at a time and then hides the dialog.
 * Every button click goes through one actionPerformed, which shows any throwable in a message box.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Map;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import obtenia.biz.CupidoSms;
import obtenia.dao.DbSelect;
import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.dao.SmsBean;
import obtenia.dao.SmsFactory;
import obtenia.sms.SmsLoop;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;
import obtenia.util.MeSerial;

/**
 * Dialogo di configurazione
 */
public final class SmsConfigDialog extends JDialog implements ActionListener {
   /**
    * Used only by load, which logs the port-listing failure and then the whole process
    * environment.
    */
   private static Logger log = Logger.getLogger(SmsConfigDialog.class.getName());

// GUI
   JTabbedPane    jTabs;
   /**
    * The black and grey word lists, one area each; save stores their text as it is typed.
    */
   JTextArea      jTextBlack,
                  jTextGrey;
   /**
    * Editable, so values outside ALL_SECS can be typed; save parses the text as an int.
    */
   JComboBox      jComboValidateSecs;
   JButton        jButtonOk,
                  jButtonCancel,
                  jButtonTest;
   /**
    * Each field maps to one registry key: load fills it and save writes it back.
    */
   JTextField     jTextMobileNr,
                  jTextPIN,
                  jTextSMSC,
                  jTextManufacturer,
                  jTextModel,
                  jTextSkipFirst,
                  jTextFetchDenyre,
                  jTextFetchAllowre;
   /**
    * Both boxes always exist, even when the Cupido box is not placed on screen (see buildGeneral).
    */
   JCheckBox      jCheckCupido,
                  jCheckNoDelete;
   /**
    * Both combos are editable and are read through getEditor().getItem(), so typed text counts,
    * not only a chosen list entry.
    */
   JComboBox      jComboMobilePort,
                  jComboMobileSpeed;
   /**
    * These buttons act immediately through actionPerformed and do not depend on Ok.
    */
   JButton        jButtonStart,
                  jButtonStop,
                  jButtonForce,
                  jButtonResetPrivate;
   /**
    * Recipient and text for a one-off test message sent by jButtonSend.
    */
   JTextField     jTextToCell;
   JTextArea      jTextSMS;
   JButton        jButtonSend;
   /**
    * Read-only area that shows SmsLoop.lastError after Start, Stop or Refresh.
    */
   JTextArea      jTextLog;
   /**
    * jButtonAzz wipes all SMS only after the user types the exact confirmation string shown in its
    * prompt.
    */
   JButton        jButtonResetPlayer,
                  jButtonAzz,
                  jButtonRefreshLog;

   /**
    * Suggested baud rates only; any other value may be typed, but it must parse as an int on save
    * or test.
    */
   private String[] ALL_SPEED = {"9600", "14400", "38400", "57600" };
   /**
    * Suggested check delays, explained in the Censura help label: -1 manual, 0 none, a positive
    * number waits that many seconds.
    */
   private String[] ALL_SECS  = {"-1", "0", "60" };

   /**
    * The dialog is modal on the owner frame. It can throw because building the Servizio tab
    * queries the database.
    */
   public SmsConfigDialog(JFrame frame) throws Exception {
      super(frame, true);
      this.build();
      this.setLocationRelativeTo(frame);
   }

   /**
    * ctt puts a component in the label column, while cttEnd, with REMAINDER, ends the row so the
    * next add starts a new one. GridBagLayout copies the constraints on each add, so both objects
    * can be shared by every tab.
    */
   private void build() throws Exception {
      setTitle(I18n.s("Sms Config"));
      // Hiding instead of disposing keeps this instance reusable by later dialog() calls.
      this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

      // the tabs
      this.getContentPane().setLayout(new BorderLayout());
      GridBagConstraints ctt = new GridBagConstraints();
      ctt.anchor = GridBagConstraints.LINE_START;
      ctt.insets = new Insets(2, 2, 2, 2);
      GridBagConstraints cttEnd = new GridBagConstraints();
      cttEnd.anchor = GridBagConstraints.LINE_START;
      cttEnd.gridwidth = GridBagConstraints.REMAINDER;
      cttEnd.insets = new Insets(2, 2, 2, 2);

      // Tab titles are listed down the left side.
      this.jTabs     = new JTabbedPane( JTabbedPane.LEFT);

      this.jTabs.addTab( I18n.s("Cellulare"), buildGeneral(ctt, cttEnd));
      this.jTabs.addTab( I18n.s("Configurazione"),  buildConfig(ctt, cttEnd));
      this.jTabs.addTab( I18n.s("Censura"),  buildCensore(ctt, cttEnd) );
      this.jTabs.addTab( I18n.s("Avanzate"),   buildOther(ctt, cttEnd));
      this.jTabs.addTab( I18n.s("Servizio"),  buildService(ctt, cttEnd) );
      this.jTabs.addTab( I18n.s("Test spedizione"),  buildSender(ctt, cttEnd) );
      this.jTabs.addTab( I18n.s("More"),  buildMore(ctt, cttEnd) );
      // Opens on the fifth tab (0-based index 4), which is Servizio in the order added above.
      this.jTabs.setSelectedIndex(4);

      this.getContentPane().add( this.jTabs, BorderLayout.CENTER );

      // and finally the buttons
      this.getContentPane().add( this.buildButtons(), BorderLayout.LINE_END );
      
      // close with esc
      this.getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW)
      .put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0), "escape");
      // Esc is routed through jButtonCancel.doClick, so it follows exactly the same path as
      // pressing Annulla.
      this.getRootPane().getActionMap().put("escape", new AbstractAction() {
         public void actionPerformed(ActionEvent ae) { jButtonCancel.doClick(); }
      });
   }

   //
   // Build the tabs
   //
   private JPanel buildGeneral(GridBagConstraints ctt, GridBagConstraints cttEnd) throws Exception {
      JPanel ret = new JPanel();
      ret.setLayout(new GridBagLayout());

      ret.add( new JLabel(I18n.s("Numero di cellulare")), ctt);
      this.jTextMobileNr = new JTextField(32);
      this.jTextMobileNr.addFocusListener(FocusSelectAllAdapter.singleton);
      ret.add(this.jTextMobileNr, cttEnd);

      // The checkbox is created in both branches so that load and save never meet a null. When the
      // config reports no registration for that id, the box is not shown, and save writes back the
      // value load read.
      if(Helper.singleton().obteniaCfg.hasRegistrationFor(4) ) {
         ret.add(new JLabel(I18n.s("Cupido/televoto")), ctt);
         this.jCheckCupido = new JCheckBox(I18n.s("enabled"), false);
         ret.add(this.jCheckCupido, cttEnd);
      } else {
         this.jCheckCupido =   new JCheckBox(I18n.s("enabled"), false);
      }

      return ret;
   }

   private JPanel buildConfig(GridBagConstraints ctt, GridBagConstraints cttEnd) {
      JPanel ret = new JPanel();
      ret.setLayout(new GridBagLayout());

      ret.add(new JLabel(I18n.s("Porta seriale")), ctt);
      // Left empty here; load fills it with the system ports each time the dialog opens.
      this.jComboMobilePort = new JComboBox();
      this.jComboMobilePort.setEditable(true);
      ret.add(this.jComboMobilePort, cttEnd);

      ret.add(new JLabel(I18n.s("Velocita'")), ctt);
      this.jComboMobileSpeed = new JComboBox( ALL_SPEED );
      this.jComboMobileSpeed.setEditable(true);
      ret.add(this.jComboMobileSpeed, cttEnd);

      ret.add(new JLabel(I18n.s("PIN")), ctt);
      this.jTextPIN = new JTextField(32);
      this.jTextPIN.addFocusListener(FocusSelectAllAdapter.singleton);
      ret.add(this.jTextPIN, cttEnd);

      ret.add(new JLabel(I18n.s("SMSC (opz)")), ctt);
      this.jTextSMSC = new JTextField(32);
      this.jTextSMSC.addFocusListener(FocusSelectAllAdapter.singleton);
      ret.add(this.jTextSMSC, cttEnd);

      ret.add(new JLabel(I18n.s("Produttore (opz)")), ctt);
      this.jTextManufacturer = new JTextField(32);
      this.jTextManufacturer.addFocusListener(FocusSelectAllAdapter.singleton);
      ret.add(this.jTextManufacturer, cttEnd);

      ret.add(new JLabel(I18n.s("Modello (opz)")), ctt);
      this.jTextModel = new JTextField(32);
      this.jTextModel.addFocusListener(FocusSelectAllAdapter.singleton);
      ret.add(this.jTextModel, cttEnd);

      // An empty label fills the label column so the button lines up under the fields.
      ret.add(new JLabel(""), ctt);
      this.jButtonTest = new JButton(I18n.s("Test cellulare"));
      this.jButtonTest.addActionListener(this);
      ret.add(this.jButtonTest, cttEnd);

      return ret;
   }

   private JPanel buildCensore(GridBagConstraints ctt, GridBagConstraints cttEnd) {
      JPanel ret = new JPanel();
      ret.setLayout(new GridBagLayout());

      // The two headers share one row, and the two areas below them sit side by side.
      ret.add(new JLabel("Black list"), ctt);
      ret.add(new JLabel("Grey list"), cttEnd);

      this.jTextBlack = new JTextArea(10, 25);
      ret.add(new JScrollPane(this.jTextBlack), ctt);

      this.jTextGrey = new JTextArea(10, 25);
      ret.add(new JScrollPane(this.jTextGrey), cttEnd);

      // JLabel renders text that starts with "<html>" as HTML, so the <b> and <br/> tags format
      // the help.
      StringBuffer help = new StringBuffer("<html>\n");
      help.append("- <b>Black list</b>, parole del sms censurate automaticamente\n");
      help.append("<br/>\n");
      help.append("- <b>Grey list</b>, parole del messaggio censurate se combinate con altre parole black o grey\n");
      help.append("<br/>\n");
      help.append("- evitare le lettere doppie, il maiuscolo/minuscolo, lettere separate da punteggiatura\n");
      help.append("<br/>\n");
      ret.add(new JLabel(help.toString()), cttEnd);

      ret.add(new JLabel("Controllo messaggio"), ctt);
      this.jComboValidateSecs = new JComboBox( ALL_SECS );
      this.jComboValidateSecs.setEditable(true);
      ret.add(this.jComboValidateSecs, cttEnd);

      help = new StringBuffer("<html>\n");
      help.append("- <b>-1</b>, controllo manuale da tab Inbox\n");
      help.append("<br/>\n");
      help.append("- <b>0</b>, nessun controllo\n");
      help.append("<br/>\n");
      help.append("- <b>60</b>, (oppure 90, 300, ...) attende 60 secondi e poi pubblica\n");
      help.append("<br/>\n");
      ret.add(new JLabel(help.toString()), cttEnd);

      return ret;
   }

   private JPanel buildOther(GridBagConstraints ctt, GridBagConstraints cttEnd) {
      JPanel ret = new JPanel();
      ret.setLayout(new GridBagLayout());

      // The skip count is saved as typed text, with no int check in save; load reads it back
      // through intRegProperty.
      ret.add(new JLabel(I18n.s("Evita i primi n messaggi")), ctt);
      this.jTextSkipFirst = new JTextField(32);
      this.jTextSkipFirst.addFocusListener(FocusSelectAllAdapter.singleton);
      ret.add(this.jTextSkipFirst, cttEnd);

      ret.add(new JLabel(I18n.s("Lascia gli SMS sul cellulare")), ctt);
      this.jCheckNoDelete    = new JCheckBox(I18n.s("enabled"), false);
      ret.add(this.jCheckNoDelete, cttEnd);

      ret.add(new JLabel(I18n.s("Nr di cellulare ammessi (regexp opz)")), ctt);
      this.jTextFetchAllowre = new JTextField(32);
      this.jTextFetchAllowre.addFocusListener(FocusSelectAllAdapter.singleton);
      ret.add(this.jTextFetchAllowre, cttEnd);

      ret.add(new JLabel(I18n.s("Nr di cellulare soppressi (regexp opz)")), ctt);
      this.jTextFetchDenyre  = new JTextField(32);
      this.jTextFetchDenyre.addFocusListener(FocusSelectAllAdapter.singleton);
      ret.add(this.jTextFetchDenyre, cttEnd);

      return ret;
   }

   /**
    * The two message counts are read once, while the constructor runs, so they are not refreshed
    * by later dialog() calls.
    */
   private JPanel buildService(GridBagConstraints ctt, GridBagConstraints cttEnd) throws Exception {
      JPanel ret = new JPanel();
      ret.setLayout(new GridBagLayout());

      ret.add(new JLabel("Avvia il servizio"), ctt);
      this.jButtonStart = new JButton(I18n.s("Start"));
      this.jButtonStart.addActionListener(this);
      ret.add(this.jButtonStart, cttEnd);

      ret.add(new JLabel("Ferma il servizio"), ctt);
      this.jButtonStop  = new JButton(I18n.s("Stop"));
      this.jButtonStop.addActionListener(this);
      ret.add(this.jButtonStop, cttEnd);

      int toSend  = 0;
      // Counts smswall rows whose sms_state equals the SmsBean constant joined into the SQL text.
      DbSelect dbs = new DbSelect("select count(*) from smswall where sms_state="+ SmsBean.STATE_TOSEND);
      if(dbs.rs.next()) {
         toSend = dbs.rs.getInt(1);
      }
      // Closed before dbs is reassigned to the second query.
      dbs.close();

      int toPrint = 0;
      dbs = new DbSelect("select count(*) from smswall where sms_state="+ SmsBean.STATE_TOGIVE);
      if(dbs.rs.next()) {
         toPrint = dbs.rs.getInt(1);
      }
      dbs.close();

      // HTML label that shows both counts in bold.
      ret.add(new JLabel( "<html>"+
                          "per la verifica del funzionamento del servizio SMS si consiglia "+
                          "<br/>di avviare ObteNia dalla riga di comando \"java -jar obtenia.jar\"."+
                          "<br/><br/>Messaggi privati da spedire <b>"+toSend+"</b> e da stampare <b>"+toPrint+"</b>"), cttEnd);

      // Force and Reset share one row: Force uses ctt and Reset uses cttEnd.
      this.jButtonForce = new JButton(I18n.s("Force send"));
      this.jButtonForce.addActionListener(this);
      ret.add(this.jButtonForce, ctt);

      this.jButtonResetPrivate = new JButton(I18n.s("Reset private SMS"));
      this.jButtonResetPrivate.addActionListener(this);
      ret.add(this.jButtonResetPrivate, cttEnd);

      return ret;
   }

   private JPanel buildSender(GridBagConstraints ctt, GridBagConstraints cttEnd) throws Exception {
      JPanel ret = new JPanel();
      ret.setLayout(new GridBagLayout());

      ret.add(new JLabel(I18n.s("Numero di cellulare")), ctt);
      this.jTextToCell = new JTextField(13);
      ret.add(this.jTextToCell, cttEnd);

      ret.add(new JLabel(I18n.s("Messaggio")), ctt);
      this.jTextSMS      = new JTextArea(5, 35);
      ret.add(new JScrollPane(this.jTextSMS), cttEnd);

      ret.add(new JLabel(""), ctt);
      this.jButtonSend  = new JButton(I18n.s("Invia"));
      this.jButtonSend.addActionListener(this);
      ret.add(this.jButtonSend, cttEnd);

      return ret;
   }

   private JPanel buildMore(GridBagConstraints ctt, GridBagConstraints cttEnd) throws Exception {
      JPanel ret = new JPanel();
      ret.setLayout(new GridBagLayout());

      ret.add(new JLabel("Player"), ctt);
      this.jButtonResetPlayer = new JButton(I18n.s("Reset player"));
      this.jButtonResetPlayer.addActionListener(this);
      ret.add(this.jButtonResetPlayer, cttEnd);

      ret.add(new JLabel("Database"), ctt);
      this.jButtonAzz = new JButton(I18n.s("Reset all SMS"));
      this.jButtonAzz.addActionListener(this);
      ret.add(this.jButtonAzz, cttEnd);

      ret.add(new JLabel(I18n.s("Log")), ctt);
      this.jTextLog     = new JTextArea(5, 35);
      // The log is display only; it changes only through the Start, Stop and Refresh handlers.
      this.jTextLog.setEditable(false);
      ret.add(new JScrollPane(this.jTextLog), cttEnd);

      ret.add(new JLabel(""), ctt);
      this.jButtonRefreshLog      = new JButton(I18n.s("Refresh"));
      this.jButtonRefreshLog.addActionListener(this);
      ret.add(this.jButtonRefreshLog, cttEnd);

      return ret;
   }


   /**
    * A vertical column placed at LINE_END of the content pane, with a blank label as a spacer
    * above Ok.
    */
   private JPanel buildButtons() {
      JPanel ret = new JPanel();

      ret.setLayout(new BoxLayout(ret, BoxLayout.PAGE_AXIS));
      ret.add( new JLabel(" ") );

      this.jButtonOk     = new JButton(I18n.s("Ok"));
      this.jButtonOk.setDefaultCapable(true);
      this.jButtonOk.addActionListener(this);
      ret.add(this.jButtonOk);

      this.jButtonCancel   = new JButton(I18n.s("Annulla"));
      this.jButtonCancel.addActionListener(this);
      ret.add(this.jButtonCancel);

      return ret;
   }

   //
   // Gestione dei click sui bottoni della dialog
   //
   public void actionPerformed(ActionEvent e) {
      // One try covers every branch, so any error, such as a NumberFormatException from a typed
      // speed, is shown by GuiUtils and the dialog stays open. If save throws partway through,
      // setVisible(false) is skipped, and the keys written before the failure stay written.
      try {
         if (e.getSource().equals(this.jButtonCancel)) {
            this.setVisible(false);
         } else if (e.getSource().equals(this.jButtonOk)) {
            this.save();
            this.setVisible(false);
         } else if (e.getSource().equals(this.jButtonTest)) {
            // Tests the modem with the port and speed as currently typed, which need not be saved.
            // It shows whatever modemTest returns.
            JOptionPane.showMessageDialog(
               this,
               MeSerial.modemTest(
                  this.jComboMobilePort.getEditor().getItem().toString(),
                  Integer.parseInt(this.jComboMobileSpeed.getEditor().getItem().toString())
               ),
               "Test",
               JOptionPane.INFORMATION_MESSAGE
            );
         } else if (e.getSource().equals(this.jButtonCancel)) {
            this.setVisible(false);
         } else if (e.getSource().equals(this.jButtonStart)) {
            // Starts the loop thread. lastError is read only after the user dismisses the info
            // box, which gives the thread time to report.
            SmsLoop.startThread();

            JOptionPane.showMessageDialog(
               this,
               I18n.s("L'operazione potrebbe richiedere 1 minuto"),
               I18n.s("SMS"),
               JOptionPane.INFORMATION_MESSAGE
            );
            this.jTextLog.setText( SmsLoop.lastError );

         } else if (e.getSource().equals(this.jButtonStop)) {
            // Stops the loop thread; the same message-then-read order as Start lets the log show
            // its latest error.
            SmsLoop.stopThread(true);

            JOptionPane.showMessageDialog(
               this,
               I18n.s("L'operazione potrebbe richiedere 1 minuto"),
               I18n.s("SMS"),
               JOptionPane.INFORMATION_MESSAGE
            );
            this.jTextLog.setText( SmsLoop.lastError );


         } else if (e.getSource().equals(this.jButtonRefreshLog)) {
            this.jTextLog.setText( SmsLoop.lastError );
         } else if (e.getSource().equals(this.jButtonForce)) {
            // Runs dePending on the CupidoSms singleton in this event thread, then reports that it
            // finished.
            CupidoSms.singleton().dePending();

            JOptionPane.showMessageDialog(
               this,
               I18n.s("Operazione terminata"),
               I18n.s("SMS"),
               JOptionPane.INFORMATION_MESSAGE
            );

         } else if (e.getSource().equals(this.jButtonResetPrivate)) {
            // showConfirmDialog offers Yes/No/Cancel; only YES_OPTION clears the private SMS, and
            // No, Cancel or closing the box do nothing.
            if( JOptionPane.showConfirmDialog(
               this,
               I18n.s("Sei sicuro?")
            ) == JOptionPane.YES_OPTION ) {
               SmsFactory.azzAllPrivate();
            }
         } else if (e.getSource().equals(this.jButtonResetPlayer)) {
            // Returns null if the user cancels, which skips the reset. Empty or non-numeric input
            // makes new Integer throw, and the catch below reports it.
            String nmr = JOptionPane.showInputDialog(
                  this,
               I18n.s("Numero giocatore"),
               ""
            );
            if(nmr != null) {
               SmsFactory.resetPlayer( new Integer(nmr) );
            }
         } else if (e.getSource().equals(this.jButtonAzz)) {
            // Putting the constant first makes equals safe when the prompt is cancelled and
            // returns null. Any text except the exact string leaves the data untouched.
            if("54321".equals( JOptionPane.showInputDialog(
                  this,
               I18n.s("Sei sicuro di cancellare tuttgi gli SMS? Scrivi 54321"),
               I18n.s("Reset all SMS"),
               JOptionPane.WARNING_MESSAGE) )){

               SmsFactory.resetAllSms();
               JOptionPane.showMessageDialog(
                  this,
                  I18n.s("Reset all SMS"),
                  I18n.s("SMS"),
                  JOptionPane.INFORMATION_MESSAGE
               );

            }
         } else if (e.getSource().equals(this.jButtonSend)) {
            // Hands recipient and text to CupidoSms; the confirmation says the message was queued,
            // not that it was delivered.
            CupidoSms.singleton().sendOneSms(this.jTextToCell.getText(), this.jTextSMS.getText());

            JOptionPane.showMessageDialog(
               this,
               I18n.s("Messaggio accodato"),
               I18n.s("SMS"),
               JOptionPane.INFORMATION_MESSAGE
            );

         }
      } catch (Throwable ex) {
         // Reports every failure from the branches above in a dialog instead of letting it reach
         // the event thread.
         GuiUtils.showException(this, ex);
      }
   }

   //
   // Lancio e refresh della dialog
   //
   public void dialog() throws Exception {
      // Loading before pack lets the layout size itself to the loaded text. Because the dialog is
      // modal, setVisible(true) blocks until Ok, Annulla or Esc hides it.
      this.load();
      this.pack();
      this.setVisible(true);
   }

   //
   // Gestisce il controllo e il caricamento della dialog
   //
   private void load() throws Exception {
      // Falls back to "3xx" when no phone number is stored.
      this.jTextMobileNr.setText( Helper.singleton().obteniaCfg.getRegProperty("sms.phone.nr","3xx"));

      // Clears ports listed on a previous open so entries never pile up across calls.
      this.jComboMobilePort.removeAllItems();
      
      try {
         // If listing fails, the error and the full environment are logged and a warning box
         // explains where the serial library goes. The combo is left empty but still editable, and
         // the rest of load continues.
         String[] ports = MeSerial.listSystemPorts().toArray(new String[0]);
         for(String port: ports) {
            this.jComboMobilePort.addItem(port);
         }
      } catch(Throwable ex) {
         log.severe("ex="+ex);

         // Every environment variable is logged at info level to help diagnose the native-library
         // search.
         Map<String, String> environ = System.getenv();
         for (final String envName : environ.keySet()) {
            log.info("env[" + envName + "]=" + environ.get(envName));
         }

         
         String home = System.getenv("JAVA_HOME");
         JOptionPane.showMessageDialog(this
               , "Prego, copia la libreria rxtx nella directory Java JRE\n"+
                 "(es: "+home+"\\bin\\)"+
                 "\n\nSotto windows copia il file rxtxSerial.dll, sotto Linux il file librxtxSerial.so."+
                 "\nUlteriori informazioni sul sito rxtx http://rxtx.qbang.org "+"\n\n(Errore "+ex+")"
               , "Serial ports"
               , JOptionPane.WARNING_MESSAGE);
      }
      
      // The stored port is set on the editor after the list is filled, so it shows even when it is
      // not among the listed ports.
      this.jComboMobilePort.getEditor().setItem(  Helper.singleton().obteniaCfg.getRegProperty("sms.phone.port" ,"") );
      this.jComboMobileSpeed.getEditor().setItem( Helper.singleton().obteniaCfg.getRegProperty("sms.phone.baudrate", "9600") );
      // Read through isRegProperty; save stores this flag as "1" or "0".
      this.jCheckCupido.setSelected(            Helper.singleton().obteniaCfg.isRegProperty("sms.cupido.onoff")  );

      this.jTextPIN.setText( Helper.singleton().obteniaCfg.getRegProperty("sms.phone.pin","") );
      this.jTextSMSC.setText( Helper.singleton().obteniaCfg.getRegProperty("sms.phone.smsc","") );
      // Uses the one-argument form with no explicit default, unlike PIN and SMSC above.
      this.jTextManufacturer.setText( Helper.singleton().obteniaCfg.getRegProperty("sms.phone.manufacturer") );
      this.jTextModel.setText( Helper.singleton().obteniaCfg.getRegProperty("sms.phone.model") );

      this.jTextBlack.setText( Helper.singleton().obteniaCfg.getRegProperty("sms.cupido.words.black") );
      this.jTextGrey.setText( Helper.singleton().obteniaCfg.getRegProperty("sms.cupido.words.grey") );
      // intRegProperty gives -1 when the key is missing, and it is turned into text for the
      // editable combo.
      this.jComboValidateSecs.getEditor().setItem( ""+Helper.singleton().obteniaCfg.intRegProperty("sms.validate.secs", -1) );

      // Defaults to 0 when the key is missing.
      this.jTextSkipFirst.setText( ""+Helper.singleton().obteniaCfg.intRegProperty("sms.fetch.skipfirst",0)  );
      this.jCheckNoDelete.setSelected(            Helper.singleton().obteniaCfg.isRegProperty("sms.nodelete.onoff")  );
      this.jTextFetchDenyre.setText( Helper.singleton().obteniaCfg.getRegProperty("sms.fetch.denyre") );
      this.jTextFetchAllowre.setText( Helper.singleton().obteniaCfg.getRegProperty("sms.fetch.allowre") );
   }

   //
   // Salva la configurazione
   //
   private void save() throws Exception {
      // Each setting follows one pattern: fetch the existing bean or a new one, set its value, and
      // write it at once. Each key is a separate write, so a failure midway leaves earlier keys
      // written.
      RegistryBean reg = null;

      reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.phone.nr");
      reg.setRegValue( "" + this.jTextMobileNr.getText());
      RegistryFactory.writeRegistry(reg);

      reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.phone.port");
      reg.setRegValue( this.jComboMobilePort.getEditor().getItem().toString() );
      RegistryFactory.writeRegistry(reg);

      reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.phone.baudrate");
      // The typed speed is parsed and reformatted: "14400" is stored as "14400", while "abc" or "
      // 9600" throws before anything is written, so this key and the ones after it are not saved.
      reg.setRegValue( ""+Integer.parseInt(this.jComboMobileSpeed.getEditor().getItem().toString()) );
      RegistryFactory.writeRegistry(reg);

      reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.cupido.onoff");
      // Checkbox state is stored as "1" or "0", which load reads back through isRegProperty.
      reg.setRegValue( (this.jCheckCupido.isSelected() ? "1":"0") );
      RegistryFactory.writeRegistry(reg);

      reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.phone.pin");
      reg.setRegValue( ""+this.jTextPIN.getText());
      RegistryFactory.writeRegistry(reg);
      reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.phone.smsc");
      reg.setRegValue( ""+this.jTextSMSC.getText());
      RegistryFactory.writeRegistry(reg);
      reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.phone.manufacturer");
      reg.setRegValue( ""+this.jTextManufacturer.getText());
      RegistryFactory.writeRegistry(reg);
      reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.phone.model");
      reg.setRegValue( ""+this.jTextModel.getText());
      RegistryFactory.writeRegistry(reg);

      reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.cupido.words.black");
      reg.setRegValue( ""+this.jTextBlack.getText());
      RegistryFactory.writeRegistry(reg);
      reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.cupido.words.grey");
      reg.setRegValue( ""+this.jTextGrey.getText());
      RegistryFactory.writeRegistry(reg);
      reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.validate.secs");
      // Parsed like the speed: "-1", "0" or "90" are stored as typed, while non-numeric text
      // throws, and the keys below are then not saved.
      reg.setRegValue( ""+Integer.parseInt(this.jComboValidateSecs.getEditor().getItem().toString()) );
      RegistryFactory.writeRegistry(reg);

      reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.fetch.skipfirst");
      // Stored without parsing; whatever text is typed becomes the registry value.
      reg.setRegValue( ""+this.jTextSkipFirst.getText());
      RegistryFactory.writeRegistry(reg);
      reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.nodelete.onoff");
      // Same "1"/"0" encoding as the Cupido flag.
      reg.setRegValue( (this.jCheckNoDelete.isSelected() ? "1":"0") );
      RegistryFactory.writeRegistry(reg);
      reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.fetch.denyre");
      // The deny and allow patterns are stored as plain text; nothing here checks that they
      // compile as regular expressions.
      reg.setRegValue( ""+this.jTextFetchDenyre.getText());
      RegistryFactory.writeRegistry(reg);
      reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.fetch.allowre");
      reg.setRegValue( ""+this.jTextFetchAllowre.getText());
      RegistryFactory.writeRegistry(reg);
   }

}
