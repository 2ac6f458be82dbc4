/*
 * Edits the settings of the Twitter polling service and starts or stops it, in a modal dialog with
 * three tabs: search query and wait, black and grey censor word lists with the message check
 * delay, and the service controls with a read-only log. dialog() loads the stored registry values
 * into the fields before showing. Ok writes them back through save() and hides, while Annulla and
 * Escape hide without saving. Start and Stop act on TwitterLoop at once without saving, then copy
 * its lastError text into the log area.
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.sms.TwitterLoop;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

public final class TwitterConfigDialog extends JDialog implements ActionListener {

    private static Logger log = Logger.getLogger(TwitterConfigDialog.class.getName());
    JTextField jTextTwitterQuery;
    JTextField jTextTwitterSecs;
    JTextArea jTextBlack;
    JTextArea jTextGrey;
    JComboBox jComboValidateSecs;
    JButton jButtonStart;
    JButton jButtonStop;
    JTextArea jTextLog;
    JButton jButtonOk;
    JButton jButtonCancel;
    /**
     * Suggested values for the editable check combo; per its help text, -1 means manual check from
     * the Inbox tab, 0 no check, and a number of seconds waits that long before publishing, so
     * other numbers can be typed.
     */
    private String[] ALL_SECS = {"-1", "0", "60"};

    public TwitterConfigDialog(JFrame parent) throws Exception {
        // Modal, so dialog() blocks in setVisible until the dialog is hidden.
        super(parent, true);
        build();
        setLocationRelativeTo(parent);
    }

    private void build() throws Exception {
        setTitle(I18n.s("Twitter Config"));
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());

        //gridbag
        GridBagConstraints cc = new GridBagConstraints();
        // cc and ctxt are shared by all three tab builders; GridBagLayout copies constraints on
        // add, so sharing them does not link the panels; cc keeps a row open and ctxt closes it.
        cc.anchor = GridBagConstraints.LINE_START;
        cc.insets = new Insets(2, 2, 2, 2);

        GridBagConstraints ctxt = new GridBagConstraints();
        ctxt.anchor = GridBagConstraints.LINE_START;
        ctxt.gridwidth = GridBagConstraints.REMAINDER;
        ctxt.insets = new Insets(2, 2, 2, 2);

        JTabbedPane jTab = new JTabbedPane(JTabbedPane.LEFT);

        JPanel tab1 = buildGeneral(cc, ctxt);
        jTab.addTab(I18n.s("Query"), tab1);

        JPanel tab2 = buildCensore(cc, ctxt);
        jTab.addTab(I18n.s("Censura"), tab2);

        JPanel tab3 = buildService(cc, ctxt);
        jTab.addTab(I18n.s("Servizio"), tab3);

        // Index 2 is the Servizio tab, so the dialog opens on the service controls.
        jTab.setSelectedIndex(2);

        getContentPane().add(jTab, BorderLayout.CENTER);

        getContentPane().add(buildButtons(), BorderLayout.LINE_END);
        // Escape clicks Annulla, which hides the dialog without saving.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        getRootPane().getActionMap().put("escape", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                jButtonCancel.doClick();
            }
        });
    }

    private JPanel buildGeneral(GridBagConstraints cc, GridBagConstraints ctxt) throws Exception {
        JPanel jPanelBenvenuto = new JPanel();
        jPanelBenvenuto.setLayout(new GridBagLayout());

        //hashtag da cercare su twitter
        jPanelBenvenuto.add(new JLabel(I18n.s("Twitter hashtag (es: #superfesta)")), cc);
        jTextTwitterQuery = new JTextField(32);
        jTextTwitterQuery.addFocusListener(FocusSelectAllAdapter.singleton);
        jPanelBenvenuto.add(jTextTwitterQuery, ctxt);

        jPanelBenvenuto.add(new JLabel(I18n.s("Attesa secondi")), cc);
        jTextTwitterSecs = new JTextField(4);
        jTextTwitterSecs.addFocusListener(FocusSelectAllAdapter.singleton);
        jPanelBenvenuto.add(jTextTwitterSecs, ctxt);

        return jPanelBenvenuto;
    }

    private JPanel buildCensore(GridBagConstraints cc, GridBagConstraints ctxt) {
        JPanel jPanelCensore = new JPanel();
        jPanelCensore.setLayout(new GridBagLayout());

        //black
        jPanelCensore.add(new JLabel("Black list"), cc);
        // The two headers share one row, and the two text areas sit side by side on the next,
        // because cc keeps the row open and ctxt closes it.
        jPanelCensore.add(new JLabel("Grey list"), ctxt);

        jTextBlack = new JTextArea(10, 25);
        jPanelCensore.add(new JScrollPane(jTextBlack), cc);

        jTextGrey = new JTextArea(10, 25);
        jPanelCensore.add(new JScrollPane(jTextGrey), ctxt);

        //help
        StringBuffer hlp = new StringBuffer("<html>\n");
        hlp.append("- <b>Black list</b>, parole del messaggio censurate automaticamente\n");
        hlp.append("<br/>\n");
        hlp.append("- <b>Grey list</b>, parole del messaggio censurate se combinate con altre parole black o grey\n");
        hlp.append("<br/>\n");
        hlp.append("- evitare le lettere doppie, il maiuscolo/minuscolo, lettere separate da punteggiatura\n");
        hlp.append("<br/>\n");

        jPanelCensore.add(new JLabel(hlp.toString()), ctxt);

        //validate secs
        jPanelCensore.add(new JLabel("Controllo messaggio"), cc);
        jComboValidateSecs = new JComboBox(ALL_SECS);
        // Editable so any delay can be typed; load and save go through the editor's item rather
        // than the selection, so typed values are read and stored values outside the list are
        // shown.
        jComboValidateSecs.setEditable(true);
        jPanelCensore.add(jComboValidateSecs, ctxt);

        //help
        StringBuffer hlp2 = new StringBuffer("<html>\n");
        hlp2.append("- <b>-1</b>, controllo manuale da tab Inbox\n");
        hlp2.append("<br/>\n");
        hlp2.append("- <b>0</b>, nessun controllo\n");
        hlp2.append("<br/>\n");
        hlp2.append("- <b>60</b>, (oppure 90, 300, ...) attende 60 secondi e poi pubblica\n");
        hlp2.append("<br/>\n");

        jPanelCensore.add(new JLabel(hlp2.toString()), ctxt);

        return jPanelCensore;
    }

    private JPanel buildService(GridBagConstraints cc, GridBagConstraints ctxt) throws Exception {
        JPanel jPanelService = new JPanel();
        jPanelService.setLayout(new GridBagLayout());

        jPanelService.add(new JLabel("Avvia il servizio"), cc);
        jButtonStart = new JButton(I18n.s("Start"));
        jButtonStart.addActionListener(this);
        jPanelService.add(jButtonStart, ctxt);

        jPanelService.add(new JLabel("Ferma il servizio"), cc);
        jButtonStop = new JButton(I18n.s("Stop"));
        jButtonStop.addActionListener(this);
        jPanelService.add(jButtonStop, ctxt);

        String tt = "<html>per la verifica del funzionamento del servizio si consiglia <br/>di avviare ObteNia dalla riga di comando \"java -jar obtenia.jar\".<br/>";
        jPanelService.add(new JLabel(tt), ctxt);

        jPanelService.add(new JLabel(I18n.s("Log")), cc);
        jTextLog = new JTextArea(5, 35);
        // Read-only; filled only after Start or Stop with TwitterLoop.lastError.
        jTextLog.setEditable(false);
        jPanelService.add(new JScrollPane(jTextLog), ctxt);

        return jPanelService;
    }

    private JPanel buildButtons() {
        JPanel jPanelButtons = new JPanel();
        jPanelButtons.setLayout(new BoxLayout(jPanelButtons, BoxLayout.PAGE_AXIS));

        jPanelButtons.add(new JLabel(" "));

        jButtonOk = new JButton(I18n.s("Ok"));
        jButtonOk.setDefaultCapable(true);
        jButtonOk.addActionListener(this);
        jPanelButtons.add(jButtonOk);

        jButtonCancel = new JButton(I18n.s("Annulla"));
        jButtonCancel.addActionListener(this);
        jPanelButtons.add(jButtonCancel);

        return jPanelButtons;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource().equals(jButtonCancel)) {
                setVisible(false);
            } else if (e.getSource().equals(jButtonOk)) {
                // If save throws, setVisible(false) is skipped and the dialog stays open showing
                // the error; keys written before the failure stay written.
                save();
                setVisible(false);
            } else if (e.getSource().equals(jButtonStart)) {
                // lastError is read only after the modal notice is dismissed, and the log is not
                // refreshed afterwards.
                TwitterLoop.startThread();
                JOptionPane.showMessageDialog(this, I18n.s("L'operazione potrebbe richiedere 1 minuto"), I18n.s("Twitter"), JOptionPane.INFORMATION_MESSAGE);
                jTextLog.setText(TwitterLoop.lastError);
            } else if (e.getSource().equals(jButtonStop)) {
                TwitterLoop.stopThread(true);
                JOptionPane.showMessageDialog(this, I18n.s("L'operazione potrebbe richiedere 1 minuto"), I18n.s("Twitter"), JOptionPane.INFORMATION_MESSAGE);
                jTextLog.setText(TwitterLoop.lastError);
            }
        } catch (Throwable ex) {
            // Throwable is caught rather than Exception, so even errors from TwitterLoop are shown
            // instead of leaving the handler.
            GuiUtils.showException(this, ex);
        }
    }

    public void dialog() throws Exception {
        // Fields are filled before pack() so the layout is sized with the loaded values.
        load();
        pack();
        setVisible(true);
    }

    private void load() throws Exception {
        // Defaults are an empty query, a 60 second wait and a -1 check delay; the word lists have
        // none, and setText(null) on a text area just leaves it empty.
        jTextTwitterQuery.setText(Helper.singleton().obteniaCfg.getRegProperty("sms.twitter.query.search", ""));
        jTextTwitterSecs.setText("" + Helper.singleton().obteniaCfg.intRegProperty("sms.twitter.query.secs", 60));
        jTextBlack.setText(Helper.singleton().obteniaCfg.getRegProperty("sms.cupido.words.black"));
        jTextGrey.setText(Helper.singleton().obteniaCfg.getRegProperty("sms.cupido.words.grey"));
        // Set through the editor so a stored value missing from ALL_SECS, such as 90, still
        // appears.
        jComboValidateSecs.getEditor().setItem("" + Helper.singleton().obteniaCfg.intRegProperty("sms.validate.secs", -1));
    }

    private void save() throws Exception {
        RegistryBean regBeanTwitterQuery = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.twitter.query.search");
        regBeanTwitterQuery.setRegValue("" + jTextTwitterQuery.getText());
        RegistryFactory.writeRegistry(regBeanTwitterQuery);
        RegistryBean regBeanTwitterSecs = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.twitter.query.secs");
        // Parsed to an Integer and back, so "060" is stored as "60", and a non-numeric wait throws
        // after the query is written but before the later keys.
        regBeanTwitterSecs.setRegValue("" + new Integer(jTextTwitterSecs.getText()));
        RegistryFactory.writeRegistry(regBeanTwitterSecs);

        // Each word list is stored as the raw text area content; jTextBlack goes to the black key
        // and jTextGrey to the grey key.
        RegistryBean regBeanTwitterGrey = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.cupido.words.black");
        regBeanTwitterGrey.setRegValue("" + jTextBlack.getText());
        RegistryFactory.writeRegistry(regBeanTwitterGrey);
        RegistryBean regBeanTwitterBlack = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.cupido.words.grey");
        regBeanTwitterBlack.setRegValue("" + jTextGrey.getText());
        RegistryFactory.writeRegistry(regBeanTwitterBlack);

        RegistryBean regValidateSecs = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.validate.secs");
        // Normalised like the wait, so "-01" is stored as "-1"; text that is not an integer throws
        // after the four earlier keys were already written.
        regValidateSecs.setRegValue("" + Integer.parseInt(jComboValidateSecs.getEditor().getItem().toString()));
        RegistryFactory.writeRegistry(regValidateSecs);
    }
}
