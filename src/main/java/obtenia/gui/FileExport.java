/*
 * Modal dialog that exports the list, tickets and settings to an XML file. Three check boxes, all
 * selected at start, choose what to export. dialog() hides the settings choice from users without
 * GUI permission "A" and then shows the window. Salva opens an AWT save dialog prefilled with a
 * name built from the configured party and host, passes the chosen path and the flags to
 * FileImpExp.exportFile, and reports the path. Both Salva and Chiudi end in close, which disposes
 * the save dialog.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Frame;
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
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import obtenia.biz.AuthAndAcl;
import obtenia.biz.FileImpExp;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

/**
 * GUI : EXPORT di listino, ticket e impostazioni
 * 
 */
final public class FileExport extends JDialog implements ActionListener {
	private static Logger log = Logger.getLogger(FileExport.class.getName());

	JButton jButtonExport;
	JButton jButtonCancel;
	JCheckBox jCheckList;
	JCheckBox jCheckTickets;
	JCheckBox jCheckRegistry;

	/**
	 * Created once in build with its own hidden Frame as owner; close disposes both and sets this
	 * field to null.
	 */
	FileDialog fileDialog;

	/**
	 * costruttore
	 * 
	 */
	public FileExport(JFrame frame) throws Exception {
		super(frame, true);
		build();
		pack();
		setLocationRelativeTo(frame);
	}

	private void build() throws Exception {
		setTitle(I18n.s("Esporta/salva"));
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		JPanel jPanel1 = new JPanel();
		jPanel1.setLayout(new GridBagLayout());
		jPanel1.setBorder(new TitledBorder(I18n.s("Filtro dati")));
		{
			java.awt.GridBagConstraints constr1 = new java.awt.GridBagConstraints();
			constr1.anchor = GridBagConstraints.LINE_START;
			constr1.insets = new java.awt.Insets(2, 2, 2, 2);
			java.awt.GridBagConstraints constr2 = new java.awt.GridBagConstraints();
			constr2.anchor = GridBagConstraints.LINE_START;
			constr2.gridwidth = GridBagConstraints.REMAINDER;
			constr2.insets = new java.awt.Insets(2, 2, 2, 2);

			// operazione
			jPanel1.add(new JLabel(I18n.s("Operazione")), constr1);
			jPanel1.add(
					new JLabel(
							I18n.s("<html>Esporta il database in un <b>file.obtenia.xml</b> per l'archiviazione storica dei ticket e/o<br/>"
									+ "per il trasferimento dei dati, su un" +
									" altro PC tramite chiavetta usb")),
					constr2);

			// Articoli
			jPanel1.add(new JLabel(I18n.s("Listino")), constr1);
			jCheckList = new JCheckBox(I18n.s("Esporta"), true);
			jPanel1.add(jCheckList, constr2);
			// Ticket
			jPanel1.add(new JLabel(I18n.s("Ticket")), constr1);
			jCheckTickets = new JCheckBox(I18n.s("Esporta"), true);
			jPanel1.add(jCheckTickets, constr2);
			// Settaggi
			jPanel1.add(new JLabel(I18n.s("Impostazioni")),
					constr1);
			jCheckRegistry = new JCheckBox(I18n.s("Esporta"), true);
			jPanel1.add(jCheckRegistry, constr2);

			// nome file proposto
			fileDialog = new FileDialog(new Frame(), I18n.s("Save"),
					FileDialog.SAVE);
			// Non-word characters are stripped, e.g. party "Bar Roma" on host "pos-1" gives
			// "BarRoma-pos1.obtenia.xml".
			String baseName = (Helper.singleton().obteniaCfg
					.getPartyName()
					.replaceAll("\\W", ""))
					+ "-"
					+ (Helper.singleton().obteniaCfg.getHostName()
							.replaceAll("\\W", "")) + ".obtenia.xml";
			// The suggested name is set here once, so it reflects the configuration at
			// construction time.
			fileDialog.setFile(baseName);
		}
		getContentPane().add(jPanel1, BorderLayout.CENTER);

		// tools
		JPanel jPanelTool = new JPanel();
		jPanelTool.setLayout(new BoxLayout(jPanelTool, BoxLayout.PAGE_AXIS));
		jPanelTool.add(new JLabel(" "));

		jButtonExport = new JButton(I18n.s("Salva"));
		jButtonExport.setDefaultCapable(true);
		jButtonExport.addActionListener(this);
		jPanelTool.add(jButtonExport);

		jButtonCancel = new JButton(I18n.s("Chiudi"));
		jButtonCancel.addActionListener(this);
		jPanelTool.add(jButtonCancel);

		getContentPane().add(jPanelTool, BorderLayout.LINE_END);

		getRootPane().setDefaultButton(jButtonExport);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				jButtonCancel.doClick();
			}
		});
	}

	public void actionPerformed(ActionEvent e) {
		try {

			if (e.getSource().equals(jButtonCancel)) {
				close();
			} else if (e.getSource().equals(jButtonExport)) {
				fileDialog.setVisible(true);
				// getFile returns null when the user cancels the save dialog, and in that case
				// nothing is exported.
				String filena = fileDialog.getFile();
				String dir_nam = fileDialog.getDirectory();
				if (filena != null) {
					exportFile(dir_nam + filena);
				}
				// The dialog closes after a finished export and after a cancelled save dialog
				// alike.
				close();
			}
		} catch (Exception ex) {
			// If exportFile throws, the error is shown and close is skipped, so this dialog stays
			// open.
			GuiUtils.showException(this, ex);
		}
	}

	/**
	 * avvio la dialog di export, nascondo le impostazioni se l'utente non e'
	 * autorizzato
	 * 
	 */
	public void dialog() {
		if (!AuthAndAcl.isGuiPermitted(Helper
				.singleton()
				.getCurrentUserBean(), "A")) {
			// Unchecking before hiding keeps settings out of the export, since exportFile reads
			// the check box state.
			jCheckRegistry.setSelected(false);
			jCheckRegistry.setVisible(false);
		}
		setVisible(true);
	}

	/**
	 * chiudo dialog + file dialog
	 * 
	 * 
	 */
	public void close() {
		// Hides the save dialog too, releases it with its owner frame and drops it.
		fileDialog.setVisible(false);
		fileDialog.dispose();
		fileDialog.getOwner().dispose();
		// With fileDialog set to null, a FileExport instance serves one export session, so each
		// new session needs a new instance.
		fileDialog = null;
		setVisible(false);
	}

	/**
	 * esegue export
	 * 
	 * 
	 */
	private void exportFile(String name) throws Exception {
		FileImpExp.exportFile(name, jCheckList.isSelected(), jCheckTickets
				.isSelected(), jCheckRegistry.isSelected());
		// Shows the full chosen path, directory plus file name, so the user can find the written
		// file.
		JOptionPane.showMessageDialog(this, I18n.s("Operazione conclusa") + "\n("
				+ name + ")", "Export", JOptionPane.INFORMATION_MESSAGE);
	}

}
