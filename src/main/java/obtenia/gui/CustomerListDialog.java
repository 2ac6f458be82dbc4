/*
 * Modal dialog for editing the customer list: a header, a table backed by CustomerListModel, and
 * Ok and Annulla buttons. Ok finishes any cell edit in progress, asks the model to write its
 * changes and hides the dialog. Annulla, Escape or closing the window hide it without saving. The
 * model is created once in build, so its in-memory rows last as long as this dialog.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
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
 * GUI : clienti
 * 
 */
public final class CustomerListDialog extends JDialog implements
		ActionListener {
	private static Logger log = Logger
			.getLogger(CustomerListDialog.class.getName());

	JTable jTableCustomer;

	JButton jButtonOk;
	JButton jButtonCancel;

	/**
	 * costruttore
	 * 
	 */
	public CustomerListDialog(JFrame frame) throws Exception {
		super(frame, true);
		build();
		// Packing after build sizes the window around the table's preferred viewport, and it is
		// then centred on the owner frame.
		pack();
		setLocationRelativeTo(frame);
	}

	private void build() throws Exception {
		setTitle(I18n.s("Clienti"));
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		// top
		JPanel pnl_top = new JPanel();
		pnl_top.setBackground(ColorHelper.MISTER_BLUE);
		JLabel lb;
		lb = new JLabel(I18n.s("Clienti"));
		Font font = lb.getFont();
		font = font.deriveFont(font.getSize() * 2f);
		lb.setFont(font);
		lb.setForeground(Color.WHITE);
		pnl_top.add(lb);
		pnl_top.setBorder(BorderFactory.createLoweredBevelBorder());
		getContentPane().add(pnl_top, BorderLayout.NORTH);

		// griglia
		CustomerListModel dataModel = new CustomerListModel();
		jTableCustomer = new JTable(dataModel);
		jTableCustomer.setPreferredScrollableViewportSize(new Dimension(300,
				360));
		// JTable binds Escape to cancel editing; mapping it to an action name with no action lets
		// the key pass to the root pane binding below, so Escape closes the dialog even when the
		// table has focus.
		jTableCustomer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "none");
		TableColumnModel columnModel = jTableCustomer.getColumnModel();
		// Widths come from the model: 250 for the name column and 50 for the delete flag.
		for (int col = 0; col < dataModel.getColumnCount(); col++) {
			columnModel.getColumn(col).setPreferredWidth(
					dataModel.getColumnWidth(col));
		}
		getContentPane().add(new JScrollPane(jTableCustomer),
				BorderLayout.CENTER);

		// tools
		JPanel jPanel1 = new JPanel();
		jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.PAGE_AXIS));
		jPanel1.add(new JLabel(" "));

		jButtonOk = new JButton(I18n.s("Ok"));
		jButtonOk.setDefaultCapable(true);
		jPanel1.add(jButtonOk);

		jButtonCancel = new JButton(I18n.s("Annulla"));
		jButtonCancel.setToolTipText(I18n.s("escape"));
		jPanel1.add(jButtonCancel);

		getContentPane().add(jPanel1, BorderLayout.LINE_END);
		jButtonOk.addActionListener(this);
		jButtonCancel.addActionListener(this);

		getRootPane().setDefaultButton(jButtonOk);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				jButtonCancel.doClick();
			}
		});
	}

	public void actionPerformed(ActionEvent e) {
		try {

			if (e.getSource().equals(jButtonCancel)) {
				setVisible(false);
			} else if (e.getSource().equals(jButtonOk)) {
				// If save throws, the error is shown and setVisible(false) is skipped, so the
				// dialog stays open.
				save();
				setVisible(false);
			}
		} catch (Exception ex) {
			GuiUtils.showException(this, ex);
		}
	}

	/**
	 * esegue salvataggio
	 * 
	 * 
	 */
	private void save() throws Exception {
		// Commits a value still in the cell editor through setValueAt; without this step the last
		// typed name would not be written.
		if (jTableCustomer.isEditing()) jTableCustomer.getCellEditor().stopCellEditing();
		CustomerListModel mod = (CustomerListModel) jTableCustomer.getModel();
		mod.saveList();
	}

}
