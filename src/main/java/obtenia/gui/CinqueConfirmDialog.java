/*
 * Modal dialog that asks for a fixed numeric code before a ticket reset goes ahead. The code can
 * be typed into the field or entered with the on-screen buttons 1 to 5. A caller invokes
 * dialog_cinque with a title; because the dialog is modal, setVisible(true) blocks until a button
 * hides it, and the method then returns gui_return. actionPerformed handles every button: digits
 * append to the field, C clears it, Annulla hides the dialog, and Ok hides it only when
 * dialog_saving accepts the code, after setting gui_return to true. The same instance can be shown
 * again, and each call resets the label, the field and the result.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Font;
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
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import obtenia.util.GuiUtils;
import obtenia.util.I18n;

/**
 * Tastiera numerica per confermare l'azzeramento del ticket con un codice
 * 
 */
final public class CinqueConfirmDialog extends JDialog implements ActionListener {
	private static Logger log = Logger
			.getLogger(CinqueConfirmDialog.class.getName());

	// tools
	JButton jButtonOk;
	JButton jButtonCancel;

	// input
	JLabel jLabel_cinque;
	JTextField jText_cinque;
	JButton jButton_1;
	JButton jButton_2;
	JButton jButton_3;
	JButton jButton_4;
	JButton jButton_5;
	JButton jButton_c;

	/**
	 * Makes pack and centring happen only on the first dialog_cinque call, so later calls keep the
	 * size and position the dialog already has.
	 */
	boolean first_show = true;
	/**
	 * Result that dialog_cinque reads after the modal show returns; it is true only after Ok with
	 * the right code.
	 */
	boolean gui_return = false;

	/**
	 * costruttore
	 * 
	 */
	public CinqueConfirmDialog(Frame owner) throws Exception {
		// Modal, so setVisible(true) in dialog_cinque waits here until the dialog is hidden.
		super(owner, true);
		build();
	}

	private void build() throws Exception {
		setTitle(I18n.s("Conferma AZZERAMENTO ticket"));
		// Closing the window only hides it, and gui_return keeps the false set by dialog_cinque,
		// so it counts as a refusal.
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		getContentPane().setLayout(new BorderLayout());

		getContentPane().add(buildInput(), BorderLayout.CENTER);
		getContentPane().add(buildTools(), BorderLayout.EAST);

		// Must run after buildTools, which creates jButtonOk; Enter then presses Ok.
		getRootPane().setDefaultButton(jButtonOk);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		// Escape goes through the Annulla button, so it takes the same path in actionPerformed as
		// a click.
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				jButtonCancel.doClick();
			}
		});
	}

	public JComponent buildTools() throws Exception {

		JPanel panel2 = new JPanel();
		panel2.setLayout(new BoxLayout(panel2, BoxLayout.PAGE_AXIS));
		panel2.add(new JLabel(" "));
		jButtonOk = new JButton(I18n.s("Ok"));
		jButtonOk.addActionListener(this);
		panel2.add(jButtonOk);
		panel2.add(new JLabel(" "));
		jButtonCancel = new JButton(I18n.s("Annulla"));
		jButtonCancel.addActionListener(this);
		panel2.add(jButtonCancel);
		panel2.add(new JLabel(" "));
		return panel2;
	}

	public JComponent buildInput() throws Exception {

		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.setBorder(new TitledBorder("Codice"));

		java.awt.GridBagConstraints constr1 = new java.awt.GridBagConstraints();
		constr1.anchor = GridBagConstraints.LINE_START;
		constr1.insets = new Insets(2, 2, 2, 2);

		java.awt.GridBagConstraints constr2 = new java.awt.GridBagConstraints();
		constr2.anchor = GridBagConstraints.CENTER;
		constr2.gridwidth = GridBagConstraints.REMAINDER;
		constr2.insets = new java.awt.Insets(2, 2, 2, 2);

		panel.add(new JLabel(new ImageIcon(getClass().getClassLoader()
				.getResource("img/warning-1.png"))), constr2);

		jLabel_cinque = new JLabel("");
		panel.add(jLabel_cinque, constr2);
		
		panel.add(new JLabel(""), constr2);
		panel.add(new JLabel("Digita 54321 :"), constr2);
		// Doubles the default text field font size, e.g. 12 becomes 24, so the typed code is easy
		// to read.
		Font font = (new JTextField()).getFont();
		font = font.deriveFont(font.getSize() * 2f);

		jText_cinque = new JTextField(5);
		jText_cinque.setFont(font);
		panel.add(jText_cinque, constr2);

		jButton_1 = new JButton("1");
		jButton_1.addActionListener(this);
		panel.add(jButton_1);
		jButton_2 = new JButton("2");
		jButton_2.addActionListener(this);
		panel.add(jButton_2);
		jButton_3 = new JButton("3");
		jButton_3.addActionListener(this);
		panel.add(jButton_3);
		jButton_4 = new JButton("4");
		jButton_4.addActionListener(this);
		panel.add(jButton_4);
		jButton_5 = new JButton("5");
		jButton_5.addActionListener(this);
		panel.add(jButton_5);
		jButton_c = new JButton("C");
		jButton_c.addActionListener(this);
		panel.add(jButton_c);

		return panel;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			// Cleared on every event, so only the Ok branch below can leave it true.
			gui_return=false;
			if (e.getSource().equals(jButtonCancel)) {
				setVisible(false);

			} else if (e.getSource().equals(jButtonOk)) {
				// On a wrong code dialog_saving shows a message, and the dialog stays open with
				// the typed text so it can be corrected or cleared with C.
				if (dialog_saving()) {
					gui_return = true;
					setVisible(false);
				}
			} else if (e.getSource().equals(jButton_1)) {
				jText_cinque.setText(jText_cinque.getText() + "1");
			} else if (e.getSource().equals(jButton_2)) {
				jText_cinque.setText(jText_cinque.getText() + "2");
			} else if (e.getSource().equals(jButton_3)) {
				jText_cinque.setText(jText_cinque.getText() + "3");
			} else if (e.getSource().equals(jButton_4)) {
				jText_cinque.setText(jText_cinque.getText() + "4");
			} else if (e.getSource().equals(jButton_5)) {
				jText_cinque.setText(jText_cinque.getText() + "5");
			} else if (e.getSource().equals(jButton_c)) {
				jText_cinque.setText("");
			}
		} catch (Exception ex) {
			GuiUtils.showException(this, ex);
		}
	}

	public boolean dialog_cinque(String title) throws Exception {
		gui_return = false;
		dialog_loading(title);
		// Packing only once keeps the layout computed on the first show, with the first title in
		// the label.
		if (first_show) {
			pack();
			setLocationRelativeTo(null);
			first_show = false;
		}
		setVisible(true);
		return gui_return;
	}

	private void dialog_loading(String title) throws Exception {
		jLabel_cinque.setText(title);
		jText_cinque.setText("");
	}

	private boolean dialog_saving() throws Exception {
		log.info("dialog_saving");
		// Exact match only: a leading or trailing space or an extra digit, e.g. 543210, fails.
		if ("54321".equals(jText_cinque.getText())) {
			return true;
		} else {
			JOptionPane
					.showMessageDialog(this,
							I18n.s("Codice sbagliato"), I18n.s("Occhio"),
							JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
	}
}
