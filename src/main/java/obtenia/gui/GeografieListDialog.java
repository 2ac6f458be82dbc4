/*
 * Shows a modal dialog for editing the geografie table, backed by a GeografieListModel that loads
 * its rows when the dialog is built. A blue title bar sits above the table and a help text below
 * it, with Ok and Annulla on the right. Ok commits any cell still being edited and has the model
 * write its list and deletions through GeografieFactory. Annulla, or Escape anywhere in the
 * window, only hides the dialog, so nothing the user edited is written.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumnModel;

import obtenia.util.GuiUtils;
import obtenia.util.I18n;

/**
 * List dialog
 */
public final class GeografieListDialog extends JDialog implements ActionListener {
  private static Logger log = Logger.getLogger(GeografieListDialog.class.getName());

  JTable jTableGeografie;

  JButton jButtonOk, jButtonCancel;

  /**
   * Modal; build throws when the model cannot load its list, and in that case no dialog is
   * created.
   */
  public GeografieListDialog(JFrame frame00) throws Exception {
    super(frame00, true);
    build();
    this.pack();
    this.setLocationRelativeTo(frame00);
  }

  private void build() throws Exception {
    this.setTitle(I18n.s("Geografie turisti"));
    this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    this.getContentPane().setLayout(new BorderLayout());

    JPanel titleGood = new JPanel();
    titleGood.setBackground(ColorHelper.MISTER_BLUE);
    JLabel JLabelTitle = new JLabel(I18n.s("Geografie turisti"));
    Font font = JLabelTitle.getFont();
    // Doubles the default label size, for example 12pt becomes 24pt.
    Font newFont = font.deriveFont(2.0f * font.getSize());
    JLabelTitle.setFont(newFont);
    JLabelTitle.setForeground(Color.WHITE);
    titleGood.add(JLabelTitle);
    titleGood.setBorder(BorderFactory.createLoweredBevelBorder());
    this.getContentPane().add(titleGood, BorderLayout.NORTH);

    this.getContentPane().add(buildHelp(), BorderLayout.SOUTH);

    // The list is read here, so the table shows the data as it was when this dialog was created.
    GeografieListModel geografieListModel01 = new GeografieListModel();
    jTableGeografie = new JTable(geografieListModel01);
    jTableGeografie.setPreferredScrollableViewportSize(new Dimension(600, 360));
    // Mapping Escape to "none" stops JTable from using the key to cancel a cell edit, so it falls
    // through to the root pane binding that clicks Annulla.
    jTableGeografie.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "none");
    TableColumnModel columnModel = jTableGeografie.getColumnModel();
    // Widths come from the model, for example 50 for Pos. and 200 for each zone column.
    for (int i = 0; i < geografieListModel01.getColumnCount(); i++) {
      columnModel.getColumn(i).setPreferredWidth(geografieListModel01.getColumnWidth(i));
    }
    this.getContentPane().add(new JScrollPane(this.jTableGeografie), BorderLayout.CENTER);

    JPanel jpanelSouth = new JPanel();
    jpanelSouth.setLayout(new BoxLayout(jpanelSouth, BoxLayout.PAGE_AXIS));
    jpanelSouth.add(new JLabel(" "));
    jButtonOk = new JButton(I18n.s("Ok"));
    jButtonOk.setDefaultCapable(true);
    jpanelSouth.add(this.jButtonOk);
    jButtonCancel = new JButton(I18n.s("Annulla"));
    jButtonCancel.setToolTipText(I18n.s("escape"));
    jpanelSouth.add(this.jButtonCancel);
    this.getContentPane().add(jpanelSouth, BorderLayout.AFTER_LINE_ENDS);

    jButtonOk.addActionListener(this);
    jButtonCancel.addActionListener(this);

    this.getRootPane().setDefaultButton(this.jButtonOk);
    this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
    // Clicking Annulla through doClick keeps Escape on the same path as the button.
    this.getRootPane().getActionMap().put("escape", new AbstractAction() {
      public void actionPerformed(ActionEvent ae01) {
        jButtonCancel.doClick();
      }
    });
  }

  private JPanel buildHelp() throws Exception {
    JPanel jpanelEast = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JLabel jLabel_help = new JLabel("<html>"
        + "Catalogazione clienti per aree geografiche:<br/>"
        + "- Zona provenienza: utilizzata nei ticket<br/>"
        + "- Regione: utilizzata nei report<br/>"
        + "- Stato: utilizzata nei report<br/>");
    jpanelEast.add(jLabel_help);
    return jpanelEast;
  }

  /**
   * If save throws, the exception is shown and the dialog stays open, because setVisible(false)
   * comes after save.
   */
  public void actionPerformed(ActionEvent event00) {
    try {
      if ((event00.getSource()).equals(this.jButtonCancel)) {
        this.setVisible(false);
      } else if ((event00.getSource()).equals(this.jButtonOk)) {
        this.save();
        this.setVisible(false);
      }
    } catch (Exception ex00) {
      GuiUtils.showException(this, ex00);
    }
  }

  private void save() throws Exception {
    // A value still in an open cell editor reaches the model through setValueAt only when editing
    // stops, so it must be committed before the list is written.
    if (jTableGeografie.isEditing()) {
      jTableGeografie.getCellEditor().stopCellEditing();
    }
    GeografieListModel geografie_model = (GeografieListModel) jTableGeografie.getModel();
    geografie_model.saveList();
  }
}
