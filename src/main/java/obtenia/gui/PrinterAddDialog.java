/*
 * Collects the settings for a new printer in a modal dialog: a device name chosen from the system
 * print services or typed in, a print mode, and optionally an existing printer whose settings
 * should be copied. dialog_add_printer calls load to fill the device combo and the parallel
 * features array, shows the dialog, then leaves the device text in prn_driver and the mode entry
 * in prn_plang. Choosing a device shows its details and guesses the print mode from its name. It
 * returns true on Ok unless the chosen mode needs a registration the configuration lacks.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import obtenia.dao.PrinterBean;
import obtenia.dao.PrinterFactory;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

/**
 * Dialog to add a printer.
 */

public final class PrinterAddDialog extends javax.swing.JDialog implements
java.awt.event.ActionListener, ListSelectionListener {

	private static Logger log = Logger.getLogger(PrinterAddDialog.class
			.getName());

	JComboBox jComboPrn_driver;
	JComboBox jComboPrn_plang;
	javax.swing.JButton jButtonOk, jButtonCancel;
	JTextArea jTextFeature;	
	JList jListPrinters;
	JCheckBox jCheckCopy;

	/**
	 * Set only by Ok and reset at the start of every dialog_add_printer call.
	 */
	boolean returnIt = false;
	/**
	 * Results read after the dialog closes; prn_plang holds an entry of
	 * PrinterBean.PRN_PLANG_LIST, not the translated label.
	 */
	String prn_driver = null, prn_plang = null;
	/**
	 * Printer whose settings are to be copied; null unless the copy box is on and a row has been
	 * picked.
	 */
	PrinterBean copyOfPrinterBean=null;
	/**
	 * Details text indexed like the device combo entries; load rebuilds it.
	 */
	String[] features = new String[0];
	private ArrayList<PrinterBean> printerList = new ArrayList<PrinterBean>();
	
	/**
	 * 
	 * @param _d
	 */
	public PrinterAddDialog(Dialog _d) {
		// Modal, so setVisible(true) in dialog_add_printer blocks until the dialog is hidden.
		super(_d, true);
		build();
		setLocationRelativeTo(_d);
	}

	private void build() {
		final JPanel panel;
		final GridBagConstraints gbcF, gbcC;

		setTitle(I18n.s("Aggiungi stampante"));
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		panel = new javax.swing.JPanel();
		panel.setLayout(new java.awt.GridBagLayout());
		Border titledBorder1 = new TitledBorder(I18n.s("Printer"));
		panel.setBorder(titledBorder1);

		gbcF = new GridBagConstraints();
		gbcF.anchor = GridBagConstraints.LINE_START;
		gbcF.insets = new Insets(2, 2, 2, 2);

		gbcC = new GridBagConstraints();
		gbcC.anchor = GridBagConstraints.LINE_START;
		gbcC.gridwidth = GridBagConstraints.REMAINDER;
		gbcC.insets = new Insets(2, 2, 2, 2);

		panel.add(new JLabel(I18n.s("Dispositivo")), gbcF);

		jComboPrn_driver = new javax.swing.JComboBox();
		jComboPrn_driver.setEditable(true);
		jComboPrn_driver.addActionListener(this);
		panel.add(jComboPrn_driver, gbcC);

		panel.add(new JLabel(""), gbcF);
		panel
				.add(
						new JLabel(
								I18n
										.s("Stampante di sistema oppure path del device")),
						gbcC);

		panel.add(new javax.swing.JLabel(I18n.s("Modalita' di stampa")),gbcF);
		
		// The array is sized by PRN_PLANG_LIST, so combo index i stands for PRN_PLANG_LIST[i];
		// PRN_PLANG_LABELS must have at least as many entries.
		String[] prn_plang_labels=new String [PrinterBean.PRN_PLANG_LIST.length];
		for (int i=0; i < prn_plang_labels.length; i++) {
			prn_plang_labels[i]=I18n.s(PrinterBean.PRN_PLANG_LABELS[i]);
		}
		
		jComboPrn_plang = new JComboBox(prn_plang_labels);
		jComboPrn_plang.addActionListener(this);
		panel.add(jComboPrn_plang, gbcC);

		// Disabled, so the device details are shown but cannot be edited.
		jTextFeature = new javax.swing.JTextArea(10, 40);
		jTextFeature.setEnabled(false);
		panel.add(new javax.swing.JLabel(""),gbcF);
		panel.add(new JScrollPane(jTextFeature), gbcC);
		
		panel.add(new javax.swing.JLabel(""),gbcF);
		jCheckCopy = new javax.swing.JCheckBox(I18n.s("Copia impostazioni da:"),false);
		jCheckCopy.addActionListener(this);
		panel.add(jCheckCopy,gbcC);
		
		panel.add(new javax.swing.JLabel(""),gbcF);		
		jListPrinters = new javax.swing.JList();
		jListPrinters.setModel(new javax.swing.AbstractListModel() {
			public int getSize() {
				return printerList.size();
			}

			// index -1 is used as a request to refresh the list
			public Object getElementAt(int i) {
				int n;

				if (i == -1){
					n = getSize ();
					fireContentsChanged(this, 0, n);
				}else {				
					return "" + printerList.get(i).getPrn_hostname() + ": "
							+ printerList.get(i).getPrn_namedesc() + " ("
							+ printerList.get(i).getPrn_key() + ")";
				}
				return null;
			}
		});
			
		jListPrinters.setVisibleRowCount(4);
		jListPrinters.addListSelectionListener(this);
		panel.add(new JScrollPane(jListPrinters), gbcC);		

		getContentPane().add(panel, BorderLayout.CENTER);

		final javax.swing.JPanel panel1 = new javax.swing.JPanel();
		panel1.setLayout(new javax.swing.BoxLayout(panel1,
				BoxLayout.PAGE_AXIS));

		panel1.add(new JLabel(" "));

		jButtonOk = new javax.swing.JButton(I18n.s("Ok"));
		jButtonOk.setDefaultCapable(true);
		jButtonOk.addActionListener(this);
		panel1.add(jButtonOk);

		jButtonCancel = new javax.swing.JButton(I18n.s("Annulla"));
		jButtonCancel.addActionListener(this);
		panel1.add(jButtonCancel);

		getContentPane().add(panel1, BorderLayout.LINE_END);

		// Enter presses Ok through the root pane's default button.
		getRootPane().setDefaultButton(jButtonOk);

		// Escape anywhere in the dialog acts exactly like pressing Cancel.
		getRootPane().getInputMap(2).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				jButtonCancel.doClick();
			}
		});

		// Each time the window is activated the device combo takes focus, so typing goes straight
		// into the device name.
		addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				jComboPrn_driver.requestFocusInWindow();
			}
		});
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		try {
			if (e.getSource().equals(jButtonCancel)) {
				// Hides without setting returnIt, so dialog_add_printer returns false.
				setVisible(false);
			} else if (e.getSource().equals(jButtonOk)) {
				returnIt = true;
				setVisible(false);
			} else if (e.getSource().equals(jComboPrn_driver)) {
				// An index past the features array, or -1 for a typed entry, shows empty details.
				int i = jComboPrn_driver.getSelectedIndex();
				if (i >= 0 && i < features.length) {
					jTextFeature.setText(features[i]);
				} else {
					jTextFeature.setText("");
				}
				jTextFeature.moveCaretPosition(0);

				// guess the print mode from the device name
				Object item = jComboPrn_driver.getSelectedItem();
				String s = item != null ? item.toString() : null;

				if (s != null) {
					// Patterns are tried in order and the first match wins, so HP Text gets index
					// 1 from the Text rule before the HP rule is reached; a name matching none
					// keeps the current mode, and TM matches any name containing those two letters
					// in either case.
					if (s.matches("(?i).*(PDF|XPS|Fax|OneNote).*")) {
						jComboPrn_plang.setSelectedIndex(0);
					} else if (s.matches("(?i).*(Text|Testo).*")) {
						jComboPrn_plang.setSelectedIndex(1);
					} else if (s.matches("(?i).*HP.*")) {
						jComboPrn_plang.setSelectedIndex(0);
					} else if (s.matches("(?i).*TM.*")) {
						jComboPrn_plang.setSelectedIndex(1);
					} else if (s.matches("(?i).*(Custom|Meteor|Zebra).*")) {
						jComboPrn_plang.setSelectedIndex(1);
					} else if (s.matches("(?i).*WPOS.*")) { 
						jComboPrn_plang.setSelectedIndex(5);
					} else if (s.matches("(?i).*RCH.*")) {
						jComboPrn_plang.setSelectedIndex(6);
					}
				}
			} else if (e.getSource().equals(jCheckCopy)) {
				// Toggling the box drops any earlier choice, so a source printer must be picked
				// again after the box is turned on.
				copyOfPrinterBean=null;
				jListPrinters.clearSelection();
				jListPrinters.setVisible(jCheckCopy.isSelected());
			}
		} catch (Exception e2) {
			GuiUtils.showException(this, e2);
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		try {
			if (!e.getValueIsAdjusting()) {
				// A deselection (-1) keeps the previous choice; only a real row replaces it.
				if (e.getSource().equals(jListPrinters)
						&& (jListPrinters.getSelectedIndex()>=0)) {
					copyOfPrinterBean=printerList.get (jListPrinters.getSelectedIndex());					
				} 
			}
		} catch (Exception e2) {
			GuiUtils.showException(this, e2);
		}
	}
	
	/**
	 * 
	 * @return boolean
	 * @throws Exception
	 */
	public boolean dialog_add_printer() throws Exception {
		returnIt = false;
		load();

		// Packed on every call because load changes the combo contents.
		pack();
		setVisible(true);

		// Read from the editor so that a typed path not in the list is captured; both values are
		// read even after Cancel.
		prn_driver = jComboPrn_driver.getEditor().getItem().toString();
		prn_plang = PrinterBean.PRN_PLANG_LIST[jComboPrn_plang.getSelectedIndex()];

		if (returnIt) {

			// Choosing one of these three mode files without the required registration shows a
			// notice and returns false even after Ok.
			if (prn_plang != null && (
					prn_plang.equals("esc_wpos1.properties") || 
					prn_plang.equals("esc_rch1.properties") || 
					prn_plang.equals("esc_xonxoff_mf.properties")
					) &&
					!Helper.singleton().obteniaCfg.hasRegistrationFor
							(8)
							) {
				JOptionPane.showMessageDialog(this, 
						"Funzione limitata o non disponibile, registra ObteNia",
						"ObteNia DEMO",
						JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * 
	 * @throws Exception
	 */
	private void load() throws Exception {
		int i, n;
		DocFlavor[] df;

		// With no flavor and no attributes the lookup returns every print service.
		PrintService[] prn_services = PrintServiceLookup.lookupPrintServices(
				null, // DocFlavor
				null); // AttributeSet

		// Four extra slots hold the fixed device entries added after the services; e.g. with 2
		// services the combo and the array both hold 6 entries.
		features = new String[prn_services.length + 4];

		jComboPrn_driver.removeAllItems();

		n = 0;
		for (i = 0; i < prn_services.length; i++) {
			log.info("" + i + ": " + prn_services[i]);

			jComboPrn_driver.addItem((prn_services[i]).getName());
			features[n++] = "" + prn_services[i] + "\n";

			df = prn_services[i].getSupportedDocFlavors();

			// The flavors are appended to the entry just started for this service, one numbered
			// line each.
			for (int j = 0; j < df.length; j++) {
				features[i] += "" + j + ": " + df[j] + "\n";
			}
		}

		// n carries on from the services count, so each fixed description lines up with its combo
		// index.
		jComboPrn_driver.addItem("c:lpt1");
		features[n++] = "Row Windows parallel device\n";
		jComboPrn_driver.addItem("/dev/usb/lp0");
		features[n++] = "Row Linux usb device\n";
		jComboPrn_driver.addItem("RTS Wpos1");
		features[n++] = "Fiscal printer device\n";
		jComboPrn_driver.addItem("RCH MultidriverServer");
		features[n++] = "Fiscal printer device\n";

		// Resets the mode to index 0, since adding the first item to the empty combo may already
		// have fired the combo listener and changed it.
		jComboPrn_plang.setSelectedIndex(0);

		// Shows the details of the first entry, which is the first print service or, when there
		// are none, the Windows parallel port entry.
		jTextFeature.setText(features[0]);
		jTextFeature.moveCaretPosition(0);
		
		printerList=PrinterFactory.selectByHostname(null);
		jCheckCopy.setSelected(false);
		// Copying is offered only when stored printers exist, and the list starts hidden with the
		// box off.
		jCheckCopy.setEnabled(printerList.size()>0);
		jListPrinters.setVisible(jCheckCopy.isSelected());
	}
}
