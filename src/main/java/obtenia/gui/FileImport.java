/*
 * Shows a modal dialog where the user chooses how the price list, tickets and settings are
 * imported, picks an xml file, and then runs FileImpExp.importFile on a background SwingWorker.
 * actionPerformed creates a FileImportWorker and registers the dialog as its property listener
 * before starting it. The worker reads the radio buttons, runs the import, and writes the
 * resulting count and the file path into the dialog's worker_cnt and worker_pfname fields.
 * propertyChange follows the worker's state: STARTED disables Carica, and DONE re-enables it,
 * surfaces any import exception through get(), and otherwise reports the file and count from those
 * shared fields.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import obtenia.biz.FileImpExp;
import obtenia.util.GuiUtils;
import obtenia.util.I18n;

/**
 * Modal dialog that picks a .obtenia.xml file and runs the import on a SwingWorker. The worker's
 * "state" events switch the Carica button and the status label.
 */
public final class FileImport extends JDialog implements ActionListener,
    PropertyChangeListener {

  private static Logger log = Logger.getLogger(FileImport.class.getName());

  JButton jButtonImport, jButtonCancel;

  JRadioButton jRadioNone, jRadioReplace, jRadioUpdate, jRadioMerge, jRadioNotic, jRadioImpostazioniNo, jRadioImpostazioniSi;

  JLabel jLabel_status;

  JFileChooser file_chooser;

  /**
   * Path of the last completed import, written by the worker just before it returns and read by
   * propertyChange for the DONE message; stays null until an import has finished.
   */
  String worker_pfname = null;

  /**
   * Count returned by FileImpExp.importFile for the last completed import, shown as
   * "aggiornamenti" in the DONE message.
   */
  int worker_cnt = 0;

  public FileImport(JFrame frame) {
    // Modal, so the owner frame is blocked while the dialog is shown; pack must follow build so
    // the size fits every component before the dialog is centred on the frame.
    super(frame, true);
    build();
    this.pack();
    this.setLocationRelativeTo(frame);
  }

  private void build() {
    setTitle(I18n.s("Importa/carica"));
    // Closing the window only hides it, so the same instance and its radio choices can be shown
    // again through dialog().
    this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    this.getContentPane().setLayout(new BorderLayout());

    JPanel jpanel = new JPanel();
    jpanel.setLayout(new GridBagLayout());
    jpanel.setBorder(new TitledBorder(I18n.s("Filtro dati")));

    GridBagConstraints gridBagConstraints0 = new GridBagConstraints();
    gridBagConstraints0.anchor = GridBagConstraints.LINE_START;
    gridBagConstraints0.insets = new Insets(2, 2, 2, 2);

    // REMAINDER ends the grid row, so each label added with gridBagConstraints0 followed by a
    // component added with gridBagConstraintsN forms one two-cell row.
    GridBagConstraints gridBagConstraintsN = new GridBagConstraints();
    gridBagConstraintsN.anchor = GridBagConstraints.LINE_START;
    gridBagConstraintsN.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraintsN.insets = new Insets(2, 2, 2, 2);

    jpanel.add(new JLabel(I18n.s("Operazione")), gridBagConstraints0);
    jpanel
        .add(
            new JLabel(
                I18n.s("<html>Importa gli archivi da un <b>file.obtenia.xml</b> nel database")),
            gridBagConstraintsN);
    jpanel.add(new JLabel(I18n.s("Listino")), gridBagConstraints0);
    JPanel jpanelL = new JPanel();
    jRadioNone = new JRadioButton(I18n.s("salta"), false);
    jpanelL.add(jRadioNone);
    jRadioReplace = new JRadioButton(I18n.s("ricarica [replace]"), true);
    jpanelL.add(jRadioReplace);
    jRadioUpdate = new JRadioButton(I18n.s("aggiorna [update]"), false);
    jpanelL.add(jRadioUpdate);
    jpanel.add(jpanelL, gridBagConstraintsN);
    // The group keeps the three price-list options exclusive; doInBackground turns them into
    // listino_mode 0, 1 or 2, with replace selected by default.
    ButtonGroup grp01 = new ButtonGroup();
    grp01.add(jRadioNone);
    grp01.add(jRadioReplace);
    grp01.add(jRadioUpdate);
    jpanel.add(new JLabel(I18n.s("Ticket")), gridBagConstraints0);
    JPanel jpanelT = new JPanel();
    jRadioNotic = new JRadioButton(I18n.s("salta"), false);
    jpanelT.add(jRadioNotic);
    jRadioMerge = new JRadioButton(I18n.s("unisce gli archivi [merge]"), true);
    jpanelT.add(jRadioMerge);
    jpanel.add(jpanelT, gridBagConstraintsN);
    ButtonGroup grp02 = new ButtonGroup();
    grp02.add(jRadioNotic);
    grp02.add(jRadioMerge);
    jpanel.add(new JLabel(I18n.s("Impostazioni")), gridBagConstraints0);
    JPanel jpanelI2 = new JPanel();
    jRadioImpostazioniNo = new JRadioButton(I18n.s("salta"), false);
    jpanelI2.add(jRadioImpostazioniNo);
    jRadioImpostazioniSi = new JRadioButton(I18n.s("aggiorna"), true);
    jpanelI2.add(jRadioImpostazioniSi);
    jpanel.add(jpanelI2, gridBagConstraintsN);
    ButtonGroup grp03 = new ButtonGroup();
    grp03.add(jRadioImpostazioniNo);
    grp03.add(jRadioImpostazioniSi);

    file_chooser = new JFileChooser();
    // FileNameExtensionFilter checks only the text after the last dot, so any .xml file is listed,
    // directories stay navigable, and the description names the expected xxx.obtenia.xml form.
    FileNameExtensionFilter filter = new FileNameExtensionFilter(
        "File xxx.obtenia.xml", "xml");
    file_chooser.setFileFilter(filter);
    jpanel.add(new JLabel(""), gridBagConstraints0);
    // The run of spaces gives the label a width when pack runs, leaving room for the later status
    // messages.
    jLabel_status = new JLabel("                            ");
    jpanel.add(jLabel_status, gridBagConstraintsN);

    getContentPane().add(jpanel, BorderLayout.CENTER);

    JPanel jpanelSouth = new JPanel();
    jpanelSouth.setLayout(new BoxLayout(jpanelSouth, BoxLayout.PAGE_AXIS));
    jpanelSouth.add(new JLabel(" "));
    jButtonImport = new JButton(I18n.s("Carica"));
    jButtonImport.setDefaultCapable(true);
    jButtonImport.addActionListener(this);
    jpanelSouth.add(this.jButtonImport);
    jButtonCancel = new JButton(I18n.s("Chiudi"));
    jButtonCancel.addActionListener(this);
    jpanelSouth.add(jButtonCancel);
    getContentPane().add(jpanelSouth, BorderLayout.AFTER_LINE_ENDS);

    this.getRootPane().setDefaultButton(jButtonImport);
    // WHEN_IN_FOCUSED_WINDOW makes Escape work whatever component has focus, and the action clicks
    // Chiudi so Escape takes the same path as the button.
    this
        .getRootPane()
        .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
    this.getRootPane().getActionMap().put("escape", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent ae01) {
        FileImport.this.jButtonCancel.doClick();
      }
    });
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    try {
      if ((ae.getSource()).equals(this.jButtonCancel)) {
        this.setVisible(false);
      } else if ((ae.getSource()).equals(this.jButtonImport)) {
        // showOpenDialog blocks until the user picks a file or cancels; on cancel or error nothing
        // is started.
        int returnVal = file_chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
          String pfname = file_chooser.getSelectedFile().getPath();
          // A SwingWorker runs only once, so each press builds a new one; the listener is added
          // before execute so the STARTED event reaches propertyChange.
          FileImportWorker fiWorker = new FileImportWorker(pfname);
          fiWorker.addPropertyChangeListener(this);
          fiWorker.execute();
          log.info("running fiWorker.execute in background");
        }
      }
    } catch (Exception ex00) {
      // Only failures while opening the chooser or starting the worker land here; exceptions
      // thrown by the import itself come out later through get() in propertyChange.
      GuiUtils.showException(this, ex00);
    }
  }

  // PropertyChangeListener method
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // SwingWorker fires "state" with StateValue constants, compared here through their string
    // form.
    if ("state".equals(evt.getPropertyName())) {
      if ("STARTED".equals("" + evt.getNewValue())) {
        // While the import runs, Carica stays disabled, so this dialog cannot start a second
        // import at the same time.
        jButtonImport.setEnabled(false);
        jLabel_status.setText("Importazione in corso...");
      } else if ("DONE".equals("" + evt.getNewValue())) {
        jButtonImport.setEnabled(true);
        jLabel_status.setText("Fine");
        // Because the state is already DONE, get() returns at once; it rethrows any exception from
        // doInBackground, which is shown in place of the success message.
        try {
          ((SwingWorker<?, ?>) evt.getSource()).get();
        } catch (Exception ex01) {
          GuiUtils.showException(this, ex01);
          return;
        }
        // For example, importing /tmp/a.obtenia.xml with a result of 12 shows the translated
        // "Operazione conclusa", then "file: /tmp/a.obtenia.xml" and "aggiornamenti: 12" on
        // separate lines.
        JOptionPane.showMessageDialog(this, String.format(
            "%s\nfile: %s\naggiornamenti: %d", I18n.s("Operazione conclusa"),
            worker_pfname, worker_cnt), "Import",
            JOptionPane.INFORMATION_MESSAGE);
      }
    }
  }

  /**
   * The dialog is modal, so setVisible blocks until it is hidden; the status label is cleared only
   * then, ready for the next opening.
   */
  public void dialog() {
    this.setVisible(true);
    jLabel_status.setText("                        ");
  }

  /**
   * The chooser is released here, and actionPerformed needs it, so no further import can be
   * started from this instance after the call.
   */
  public void close() {
    file_chooser = null;
    this.setVisible(false);
  }

  /**
   * Inner, non-static class, so it can read the enclosing dialog's radio buttons and write its
   * worker_* fields.
   */
  public class FileImportWorker extends SwingWorker<Integer, Integer> {
    String pfname;

    public FileImportWorker(String pfname00) {
      pfname = pfname00;
    }

    @Override
    protected Integer doInBackground() throws Exception {
      // listino: 0 = skip, 1 = replace, 2 = update; ticket: 0 = skip, 3 = merge
      int listino_mode = 0;
      // Replace and update share one ButtonGroup, so at most one of these two tests succeeds; with
      // "salta" selected the mode stays 0.
      if (jRadioReplace.isSelected())
        listino_mode = 1;
      if (jRadioUpdate.isSelected())
        listino_mode = 2;
      int ticket_mode = 0;
      if (jRadioMerge.isSelected())
        ticket_mode = 3;
      // Settings are updated only when "aggiorna" is selected in the third group.
      boolean impostazioniUpdate = jRadioImpostazioniSi.isSelected();
      int misteri = FileImpExp.importFile(pfname, listino_mode, ticket_mode,
          impostazioniUpdate);
      // Both fields are written before returning, and so before the worker turns DONE and
      // propertyChange reads them.
      FileImport.this.worker_cnt = misteri;
      FileImport.this.worker_pfname = pfname;
      return misteri;
    }
  }
}
