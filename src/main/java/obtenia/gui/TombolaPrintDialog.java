/*
 * Shows a modal form for printing tombola cartelle, each made of one to six schede, and runs the
 * printing on a SwingWorker so the window stays responsive. Pressing Stampa saves the session name
 * and width to the registry, checks the inputs and the registration limit, then starts
 * PrintCartelleWorker. The worker fetches each next cartella, renders its schede to images and
 * sends them to the matching printers, publishing its loop index to the progress bar and countdown
 * label. The dialog listens to the worker's state to re-enable Stampa and report the outcome.
 * dialog() is the entry point, since it loads saved values before packing and showing.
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
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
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
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

import obtenia.dao.DbUtils;
import obtenia.dao.PrinterBean;
import obtenia.dao.PrinterFactory;
import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.dao.TombolaBean;
import obtenia.dao.TombolaFactory;
import obtenia.printer.PrinterExtra;
import obtenia.printer.PrinterManager;
import obtenia.tombola.IMAGECreator;
import obtenia.tombola.TombolaLogic;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

public final class TombolaPrintDialog extends JDialog implements ActionListener, PropertyChangeListener {

    private static Logger log = Logger.getLogger(TombolaPrintDialog.class.getName());
    JButton jButtonOk;
    JButton jButtonCancel;
    JTextField jTextNrCartelle;
    JTextField jTextNomeSessione;
    JTextField jTextSleepSec;
    JTextField jTextWidthPx;
    JComboBox jComboNrSchede;
    JProgressBar jProgressBarCartelle;
    JLabel jLabel_cdown;
    /**
     * Holds the latest worker so Annulla can cancel it; it stays set after that worker finishes,
     * and the next Stampa replaces it.
     */
    PrintCartelleWorker pcWorker = null;

    /**
     * Prints nrcartelle cartelle one after another off the event thread; each loop index is
     * published and process() turns it into a 1-based count on the event thread.
     */
    public class PrintCartelleWorker extends SwingWorker<Void, Integer> {

        int nrcartelle;
        int nrschede;
        int sleepsec;
        int widthpx;
        String nomeSessione;

        /**
         * Built on the event thread when Stampa is pressed, so it reads the pause, width and
         * session fields here and resets the bar; a non-numeric pause or width throws
         * NumberFormatException before execute(), and actionPerformed catches it.
         */
        public PrintCartelleWorker(int nrcartelle, int nrschede) {
            super();
            this.nrcartelle = nrcartelle;
            this.nrschede = nrschede;
            this.sleepsec = Integer.parseInt(jTextSleepSec.getText());
            this.widthpx = Integer.parseInt(jTextWidthPx.getText());
            this.nomeSessione = jTextNomeSessione.getText();
            jProgressBarCartelle.setValue(0);
            jProgressBarCartelle.setMaximum(nrcartelle);
        }

        @Override
        protected Void doInBackground() throws Exception {
            int i = 0;
            // Cancellation is seen only at the loop head, and cancel(false) does not interrupt, so
            // a cartella already in its pause or printing still completes.
            while ((!isCancelled()) && (i < nrcartelle)) {
                // The pause comes before every cartella except the first, so 4 cartelle with a 3
                // second pause wait 9 seconds in all.
                if (i > 0) {
                    if (sleepsec > 0) {
                        log.info("printing " + (i + 1) + "/" + nrcartelle + " (sleepsec=" + sleepsec + ")");
                        try {
                            Thread.sleep(sleepsec * 1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                //update progressbar
                publish(new Integer[]{i});

                // Any exception here or in printCartella ends doInBackground and comes back
                // through get() in propertyChange.
                TombolaBean[] cartella = TombolaLogic.get_next_cartella_seq(nomeSessione, nrschede);
                printCartella(nomeSessione, cartella, widthpx);

                i++;
            }
            return null;
        }

        @Override
        protected void process(List<Integer> chunks) {
            // Several published indexes can arrive in one batch; only the newest is used.
            if (chunks.size() > 0) {
                // The index is the cartella about to print, so adding one shows it as current:
                // index 1 of 5 shows 2/5.
                int i = chunks.get(chunks.size() - 1);
                i++; //+1 progress
                jProgressBarCartelle.setValue(i);
                jProgressBarCartelle.setString("" + i + "/" + nrcartelle);

                // Remaining pause time, e.g. 5 cartelle, 30 second pause and the bar at 2 give sec
                // = 30 * 3 = 90, shown as "- 1:30".
                int sec = (sleepsec * (nrcartelle - i));
                jLabel_cdown.setText(String.format("- %d:%02d", (sec / 60), (sec % 60)));
            }
        }
    }

    public TombolaPrintDialog(JFrame parent) {
        // Modal, so dialog() blocks in setVisible until the dialog is hidden.
        super(parent, true);
        build();
        setLocationRelativeTo(parent);
    }

    private void build() {
        setTitle(I18n.s("Tombola"));
        // Closing the window only hides it; unlike Annulla, it does not cancel a running worker.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());

        JPanel jPanelCartelle = new JPanel();
        jPanelCartelle.setLayout(new GridBagLayout());
        jPanelCartelle.setBorder(new TitledBorder(I18n.s("Stampa cartelle")));

        // cc keeps a component on the current row while ctxt ends the row, so each label and its
        // field form one line; GridBagLayout copies the constraints on add, which lets the same
        // two objects be reused.
        GridBagConstraints cc = new GridBagConstraints();
        cc.anchor = GridBagConstraints.LINE_START;
        cc.insets = new Insets(2, 2, 2, 2);

        GridBagConstraints ctxt = new GridBagConstraints();
        ctxt.anchor = GridBagConstraints.LINE_START;
        ctxt.gridwidth = GridBagConstraints.REMAINDER;
        ctxt.insets = new Insets(2, 2, 2, 2);

        //nome sessione
        jPanelCartelle.add(new JLabel(I18n.s("Nome della sessione di gioco")), cc);
        jTextNomeSessione = new JTextField(30);
        jTextNomeSessione.addFocusListener(FocusSelectAllAdapter.singleton);
        jPanelCartelle.add(jTextNomeSessione, ctxt);

        //nr cartelle
        jPanelCartelle.add(new JLabel(I18n.s("Nr cartelle")), cc);
        jTextNrCartelle = new JTextField(10);
        jTextNrCartelle.setText("1");
        jTextNrCartelle.addFocusListener(FocusSelectAllAdapter.singleton);
        jPanelCartelle.add(jTextNrCartelle, ctxt);

        //nr schede
        jPanelCartelle.add(new JLabel(I18n.s("Schede per cartella")), cc);
        // Fixed choices of one to six schede, with 3 preselected; print_in_bg still checks the
        // parsed value against that range.
        jComboNrSchede = new JComboBox(new String[]{"1", "2", "3", "4", "5", "6"});
        jComboNrSchede.setSelectedItem("3");
        jPanelCartelle.add(jComboNrSchede, ctxt);

        //width px
        jPanelCartelle.add(new JLabel(I18n.s("Larghezza (pixel)")), cc);
        jTextWidthPx = new JTextField(10);
        jTextWidthPx.setText("200");
        jTextWidthPx.addFocusListener(FocusSelectAllAdapter.singleton);
        jPanelCartelle.add(jTextWidthPx, ctxt);

        //sleepsec tra una stampa e l'altra
        jPanelCartelle.add(new JLabel(I18n.s("Pausa su stampa (secondi)")), cc);
        jTextSleepSec = new JTextField(10);
        jTextSleepSec.setText("3");
        jTextSleepSec.addFocusListener(FocusSelectAllAdapter.singleton);
        jPanelCartelle.add(jTextSleepSec, ctxt);

        //count down
        jLabel_cdown = new JLabel("-:-");
        // Updated by process() with the remaining pause time as minutes and seconds.
        jPanelCartelle.add(jLabel_cdown, cc);

        //jprogressbar
        jProgressBarCartelle = new JProgressBar();
        jProgressBarCartelle.setValue(0);
        jProgressBarCartelle.setStringPainted(true);
        jPanelCartelle.add(jProgressBarCartelle, ctxt);

        getContentPane().add(jPanelCartelle, BorderLayout.CENTER);

        //pulsanti
        JPanel jPanelButtons = new JPanel();
        jPanelButtons.setLayout(new BoxLayout(jPanelButtons, BoxLayout.PAGE_AXIS));

        jPanelButtons.add(new JLabel(" "));

        jButtonOk = new JButton(I18n.s("Stampa"));
        jButtonOk.setDefaultCapable(true);
        jButtonOk.addActionListener(this);
        jPanelButtons.add(jButtonOk);

        jButtonCancel = new JButton(I18n.s("Annulla"));
        jButtonCancel.addActionListener(this);
        jPanelButtons.add(jButtonCancel);

        getContentPane().add(jPanelButtons, BorderLayout.LINE_END);
        getRootPane().setDefaultButton(jButtonOk);
        // Escape clicks Annulla, so it both cancels any worker and hides the dialog.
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
                // cancel(false) only flags the worker; the loop stops at its next check, and
                // propertyChange then still shows the done message.
                if (pcWorker != null) {
                    pcWorker.cancel(false);
                }
                setVisible(false);
            } else if (e.getSource().equals(jButtonOk)) {
                // Stampa stays disabled until the worker reaches DONE, or is re-enabled at once by
                // the catch below if print_in_bg fails before starting a worker.
                jButtonOk.setEnabled(false);
                print_in_bg();
            }
        } catch (Exception ex) {
            jButtonOk.setEnabled(true);
            GuiUtils.showException(this, ex);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("state".equals(evt.getPropertyName())) {
            // The state value is SwingWorker.StateValue, and "DONE" is its name. It is reached on
            // normal end, on cancel and on an exception, and each of these re-enables Stampa. An
            // exception is shown instead of the done message.
            if ("DONE".equals("" + evt.getNewValue())) {
                jButtonOk.setEnabled(true);
                SwingWorker<?, ?> worker = (SwingWorker<?, ?>) evt.getSource();
                // get() is skipped for a cancelled worker because it would throw
                // CancellationException; otherwise it rethrows any doInBackground failure wrapped
                // in an ExecutionException, and the return then suppresses the done message.
                if (!worker.isCancelled()) {
                    try {
                        worker.get();
                    } catch (Exception ex) {
                        GuiUtils.showException(this, ex);
                        return;
                    }
                }
                JOptionPane.showMessageDialog(this, I18n.s("Operation done"), "Stampa", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    public void dialog() throws Exception {
        // Fields are filled before pack() so the layout is sized with the loaded values.
        load();
        pack();
        setVisible(true);
    }

    private void load() throws Exception {
        // Falls back to "Tombola" when no session name is stored, and to 200 pixels for the width.
        jTextNomeSessione.setText("" + DbUtils.nvl(Helper.singleton().obteniaCfg.getRegProperty("tombola.session.name"), "Tombola"));
        jTextWidthPx.setText("" + Helper.singleton().obteniaCfg.intRegProperty("tombola.scheda.width", 200));
    }

    private void print_in_bg() throws Exception {
        // The session name and width are written before any check, so they persist even when the
        // parsing, limit or printer checks below fail.
        RegistryBean regBeanSession = Helper.singleton().obteniaCfg.getRegBeanXorNew("tombola.session.name");
        regBeanSession.setRegValue(jTextNomeSessione.getText());
        RegistryFactory.writeRegistry(regBeanSession);

        RegistryBean regBeanWidth = Helper.singleton().obteniaCfg.getRegBeanXorNew("tombola.scheda.width");
        regBeanWidth.setRegValue(jTextWidthPx.getText());
        RegistryFactory.writeRegistry(regBeanWidth);

        int nrcartelle = Integer.parseInt(jTextNrCartelle.getText());
        log.info("nrcartelle=" + nrcartelle);
        int nrschede = Integer.parseInt(jComboNrSchede.getSelectedItem().toString());
        log.info("nrschede=" + nrschede);
        if ((nrschede < 1) || (nrschede > 6)) {
            throw new IllegalArgumentException("nrschede=" + nrschede);
        }

        //test registration
        if (!Helper.singleton().obteniaCfg.hasRegistrationFor(2) && !Helper.singleton().obteniaCfg.hasRegistrationFor(4)) {
            JOptionPane.showMessageDialog(this,
                    "<html>La versione dimostrativa permette la stampa di 18 cartelle.<br/><br/>Acquista la versione PRO per sboccare questo limite.",
                    I18n.s("Tombola"), JOptionPane.INFORMATION_MESSAGE);

            if ((TombolaFactory.countSchede() + (nrcartelle * nrschede)) >= 18) {
                throw new Exception(I18n.OBTENIA_NOT_REGISTRED + "\nMax " + I18n.s("Schede tombola") + ": " + 18);
            }
        }

        pcWorker = new PrintCartelleWorker(nrcartelle, nrschede);
        // The listener is added before execute() so a fast worker cannot reach DONE without being
        // seen.
        pcWorker.addPropertyChangeListener(this);
        pcWorker.execute();
        log.info("running pcWorker.execute in background");
    }

    private void printCartella(String nomeSessione, TombolaBean[] cartella, int widthpx) throws Exception {
        // Runs on the worker thread; every enabled printer of this host flagged for other
        // documents gets the whole cartella, so two such printers each print it.
        ArrayList<PrinterBean> prnAll = PrinterFactory.selectByHostname(Helper.singleton().obteniaCfg.getHostName());
        boolean found = false;
        for (PrinterBean prn : prnAll) {
            if (prn.isPrn_Enabled() && prn.isPrn_docs_altro()) {
                found = true;

                Font font = PrinterExtra.deserialize_fontjson_to_Font(prn.getPrn_fontjson());
                int width = widthpx;
                // Each scheda image is half as tall as wide: 200 gives 200x100, and 201 also gives
                // a height of 100 by integer division.
                int height = widthpx / 2;
                String[] sessions = new String[cartella.length];
                BufferedImage[] images = new BufferedImage[cartella.length];
                String[] r_Keys = new String[cartella.length];
                // The three arrays are parallel, one slot per scheda, with the same session name
                // in every slot.
                for (int i = 0; i < cartella.length; i++) {
                    sessions[i] = nomeSessione;
                    images[i] = IMAGECreator.convertToImage(width, height, font, cartella[i].getTomb_Scheda64());
                    r_Keys[i] = "" + cartella[i].getTomb_Key();
                }
                // Read from the first scheda only, so cartella needs at least one element.
                int t_Estraz = cartella[0].getTomb_Estraz();
                PrinterManager.printFlowTombola(prn, t_Estraz, sessions, images, r_Keys);
            }
        }

        if (!found) {
            // Raised when no printer matched, which ends the worker and is shown by
            // propertyChange.
            throw new Exception(I18n.s("Per stampare le cartelle devi configurare una stampante grafica o termica"));
        }
    }
}
