/*
 * Modal dialog where the user picks one or more areas from a checkbox list and prints a menu for
 * them through PrintMiniMenu, or opens the full price list in the desktop browser. The constructor
 * builds, packs and centres it, and callers show it with dialog(), which preselects the first area
 * when nothing is selected. Enter triggers Print as the default button and Escape clicks Cancel.
 * Closing only hides the dialog, so the instance and its selection remain for the next use.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import obtenia.biz.PrintMiniMenu;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

/**
 * Richiesta e invio stampa menu
 */
final public class MiniMenu extends JDialog implements ActionListener {

	private static Logger log = Logger.getLogger(MiniMenu.class.getName());

	JButton jButtonPrint;

	JButton jButtonCancel;
	
	JButton jButtonMenu;

	JList jListArea;
	
	public MiniMenu(JFrame f) {
		// true makes the dialog modal, so setVisible(true) in dialog() blocks until the dialog is
		// hidden.
		super(f, true);

		build();
		pack();
		setLocationRelativeTo(f);

	}

	/*
	 * costruisci
	 */
	private void build() {
		setTitle(I18n.s("Mini menu"));

		setDefaultCloseOperation(HIDE_ON_CLOSE);

		getContentPane().setLayout(new BorderLayout());

		JPanel pMain = new JPanel();
		pMain.setLayout(new GridBagLayout());
		pMain.setBorder(new TitledBorder(I18n.s("")));

		GridBagConstraints con1 = new GridBagConstraints();
		// con1 places the label cell; con2 uses REMAINDER to end the row so the list takes the
		// rest of it.
		con1.anchor = GridBagConstraints.LINE_START;
		con1.insets = new Insets(2, 2, 2, 2);

		GridBagConstraints con2 = new GridBagConstraints();
		con2.anchor = GridBagConstraints.LINE_START;
		con2.gridwidth = GridBagConstraints.REMAINDER;
		con2.insets = new Insets(2, 2, 2, 2);

		// riga reparti
		
		pMain.add(new JLabel(I18n.s("Reparti")), con1);
		jListArea = new JCheckboxList();
		jListArea.setModel(new AreaListModel());
		jListArea.setVisibleRowCount(10);
		// Multiple-interval selection lets several areas be printed together.
		jListArea.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		pMain.add(new JScrollPane(jListArea), con2);

		getContentPane().add(pMain, BorderLayout.CENTER);
		
		
		// bottoni e basta

		JPanel pb = new JPanel();
		pb.setLayout(new BoxLayout(pb, BoxLayout.PAGE_AXIS));

		pb.add(new JLabel(" "));

		jButtonPrint = new JButton(I18n.s("Stampa"));
		jButtonPrint.setDefaultCapable(true);
		jButtonPrint.addActionListener(this);
		pb.add(jButtonPrint);

		pb.add(new JLabel(" "));
		
		jButtonMenu = new JButton(I18n.s("Listino completo >"));
		jButtonMenu.addActionListener(this);
		pb.add(jButtonMenu);

		pb.add(new JLabel(" "));

		jButtonCancel = new JButton(I18n.s("Annulla"));
		jButtonCancel.addActionListener(this);
		pb.add(jButtonCancel);

		getContentPane().add(pb, BorderLayout.LINE_END);

		getRootPane().setDefaultButton(jButtonPrint);

		// Maps Escape to a named action anywhere in the window; the action below clicks Cancel, so
		// it hides the dialog the same way.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");

		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				jButtonCancel.doClick();
			}
		});

		// Focus moves to the list each time the window is activated, so keyboard selection works
		// at once.
		this.addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				jListArea.requestFocusInWindow();
			}
		});
	}

	public void actionPerformed(ActionEvent ev) {
		try {
			if (ev.getSource().equals(jButtonCancel)) {
				setVisible(false);
			} else if (ev.getSource().equals(jButtonPrint)) {
				// Hides the dialog only after printing succeeds; if print throws, the dialog stays
				// open and the exception is shown.
				print();
				
				setVisible(false);
			} else if (ev.getSource().equals(jButtonMenu)) {

				// Opens the base httpd URL with /menu/ appended, then hides the dialog.
				Desktop.getDesktop().browse(new URI(Helper.singleton().getBasicHttpdUrl()+"/menu/"));
				setVisible(false);
			}
		} catch (Exception e) {
			GuiUtils.showException(this, e);
		}
	}

	/**
	 * Preselects index 0 only when nothing is selected and the list is not empty, so an earlier
	 * selection is kept.
	 */
	public void dialog() {
		// se nulla e' selezionato seleziono la prima area disponibile
		if (jListArea.getSelectedIndex() == -1) {
			if (jListArea.getModel().getSize() > 0) {
				jListArea.setSelectionInterval(0, 0);
			}
		}

		setVisible(true);
	}

	/*
	 * Stampa il menu delle aree selezionate
	 */
	void print() throws Exception {
		
		// Joins the area keys of the selected rows with commas. Rows 0 and 2 with keys 5 and 9
		// give "5,9"; an empty selection passes an empty string.
		int[] ints = jListArea.getSelectedIndices();
		AreaListModel alm = (AreaListModel) jListArea.getModel();
		StringBuffer buffer = new StringBuffer();
		for (int ii=0; ii < ints.length; ii++) {
			log.info("ii="+ii + " idx=" + ints[ii] + "=");
			if (buffer.length() > 0) buffer.append(",");
			buffer.append("" + alm.getAreaKeyFromIndex(ints[ii]));
		}

		PrintMiniMenu.print_menu(buffer.toString());
	}
}
