/*
 * Lets the user edit a list of named CSS style definitions in a modal dialog and hands the list
 * back for saving. dialog_style_editor reloads user_pstyle_list from PStyleFactory, shows the
 * dialog and, once it is hidden, returns gui_return; Ok first stores the whole list through
 * PStyleFactory. The JList model reads user_pstyle_list directly, and after the list changes the
 * code asks it to repaint by calling getElementAt(-1). The text area edits the definition of the
 * selected list entry live, so every setText call also writes into whichever bean is selected at
 * that moment.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import obtenia.dao.PStyleBean;
import obtenia.dao.PStyleFactory;
import obtenia.util.GuiUtils;
import obtenia.util.I18n;

import org.mariottini.JFontChooser;

/**
 * Acts as the listener for every button and for the style list, telling events apart by their
 * source in actionPerformed and valueChanged.
 */
public final class PrintStylesDialog extends JDialog implements
		java.awt.event.ActionListener, ListSelectionListener {

	private static Logger log = Logger.getLogger(PrintStylesDialog.class
			.getName());

	JButton jButtonOk, jButtonCancel;
	/**
	 * Styles being edited; dialog_loading replaces it on every show, and it is written back only
	 * when Ok is pressed.
	 */
	ArrayList<PStyleBean> user_pstyle_list = new ArrayList<PStyleBean>();
	JList jListStyles;
	JButton jButtonStyleAdd;
	JButton jButtonStyleRename;
	JButton jButtonStyleRemove;
	JButton jButtonStyleFont;
	JTextArea jTextStyle;
	/**
	 * Makes the dialog pack and center only on its first display, so later shows keep the size and
	 * position the user left.
	 */
	boolean first_show = true;
	/**
	 * Result of the last show: Cancel sets it false and Ok sets it true, while the window's close
	 * box hides the dialog without changing it.
	 */
	boolean gui_return = true;

	/**
	 * Created on the first font request and then reused, so the chooser keeps its last font
	 * between uses.
	 */
	JFontChooser fontChooser = null;

	/**
	 * Run after construction: <code>
	 * boolean flag=dialog_style_editor();
	 * </code>
	 * 
	 * @param _d
	 * @throws Exception
	 */
	public PrintStylesDialog(Dialog _d) throws Exception {
		// Modal, so setVisible(true) in dialog_style_editor blocks until the dialog is hidden.
		super(_d, true);
		build();
	}

	/**
	 * 
	 * @throws Exception
	 */
	private void build() throws Exception {
		setTitle(I18n.s("Style editor"));
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		add(buildInput(), BorderLayout.CENTER);
		add(buildTools(), BorderLayout.EAST);

		// Input map 2 is JComponent.WHEN_IN_FOCUSED_WINDOW, so Escape works wherever focus is
		// inside the dialog and acts exactly like pressing Cancel.
		getRootPane().getInputMap(2)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				jButtonCancel.doClick();
			}
		});
	}

	/**
	 * 
	 * @return  JComponent
	 * 
	 * @throws Exception
	 */
	public JComponent buildTools() throws Exception {
		final JPanel panel = new JPanel();

		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		// Blank labels space the buttons apart vertically.
		panel.add(new JLabel(" "));

		jButtonOk = new javax.swing.JButton(I18n.s("Ok"));
		jButtonOk.addActionListener(this);
		panel.add(jButtonOk);

		panel.add(new JLabel(" "));

		jButtonCancel = new javax.swing.JButton(I18n.s("Annulla"));
		jButtonCancel.addActionListener(this);
		panel.add(jButtonCancel);

		panel.add(new JLabel(" "));

		return panel;
	}

	/**
	 * 
	 * @return JComponent
	 * @throws Exception
	 */
	public JComponent buildInput() throws Exception {
		final JPanel panel = new JPanel();
		final GridBagConstraints gbcF, gbcC;

		panel.setLayout(new GridBagLayout());
		final Border titledBorder1 = new TitledBorder(
				"Crea e personalizza gli stili CSS dei ticket");
		panel.setBorder(titledBorder1);

		gbcF = new GridBagConstraints();
		gbcF.anchor = GridBagConstraints.LINE_START;
		gbcF.insets = new Insets(2, 2, 2, 2);

		gbcC = new GridBagConstraints();
		gbcC.anchor = GridBagConstraints.LINE_START;
		gbcC.gridwidth = GridBagConstraints.REMAINDER;
		gbcC.insets = new Insets(2, 2, 2, 2);

		panel.add(build_style_selector(gbcF, gbcC));

		return panel;
	}

	/**
	 * 
	 * @param gbcF
	 * @param gbcC
	 * @return JPanel
	 * @throws Exception
	 */
	private JPanel build_style_selector(GridBagConstraints gbcF,
			GridBagConstraints gbcC) throws Exception {
		JPanel panel = new JPanel();
        JScrollPane scrollPane;
		
		panel.setLayout(new BorderLayout(9,5));

		jListStyles = new JList();
		// The model keeps no copy of the data: its size and rows come straight from
		// user_pstyle_list, so after the list changes it must be told with getElementAt(-1).
		jListStyles.setModel(new javax.swing.AbstractListModel() {
			public int getSize() {
				return user_pstyle_list.size();
			}

			// index -1 is used as a request to refresh the list
			public Object getElementAt(int i) {
				int n;

				if (i == -1) {
					n = getSize();
					fireContentsChanged(this, 0, n);
				} else {
					// Rows are numbered from 1, e.g. index 0 holding a style named class_1 is
					// shown as 1. class_1 ->.
					return "" + (1 + i) + ". "
							+ user_pstyle_list.get(i).getPS_name() + " -> ";
				}
				return null;
			}

		});
		jListStyles.addListSelectionListener(this);
		scrollPane = new JScrollPane(jListStyles);
		panel.add(scrollPane,BorderLayout.WEST);

		final JPanel panel2 = new JPanel();
		panel2.setLayout(new javax.swing.BoxLayout(panel2,
				BoxLayout.PAGE_AXIS));
		jTextStyle = new JTextArea(5, 27);
		// Every edit, including setText calls made by the code, copies the full text into the
		// selected style bean; with no selection the text stays only in the text area.
		jTextStyle.getDocument().addDocumentListener(
				new javax.swing.event.DocumentListener() {

					public void changedUpdate(DocumentEvent e) {
						css_style_update_value();
					}

					public void insertUpdate(DocumentEvent e) {
						css_style_update_value();
					}

					public void removeUpdate(DocumentEvent e) {
						css_style_update_value();
					}

				});
		scrollPane = new JScrollPane(jTextStyle);
		panel2.add (scrollPane);		
		panel.add(panel2,BorderLayout.CENTER);
		
		final JPanel panel3 = new JPanel();
		jButtonStyleAdd = new JButton(I18n.s("Aggiungi"));
		jButtonStyleAdd.addActionListener(this);
		panel3.add(jButtonStyleAdd);

		jButtonStyleRename = new JButton(I18n.s("Rinomina"));
		jButtonStyleRename.addActionListener(this);
		panel3.add(jButtonStyleRename);

		jButtonStyleRemove = new JButton(I18n.s("Elimina"));
		jButtonStyleRemove.addActionListener(this);
		panel3.add(jButtonStyleRemove);

		Component c=Box.createHorizontalStrut(5);
		panel3.add(c);
		JSeparator separator=new JSeparator(SwingConstants.VERTICAL);
		panel3.add(separator);
		c=Box.createHorizontalStrut(5);		
		panel3.add(c);
				
		jButtonStyleFont = new JButton(I18n.s("Carattere"));
		jButtonStyleFont.addActionListener(this);
		panel3.add(jButtonStyleFont);
		
		panel.add (panel3,BorderLayout.SOUTH);

		return panel;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		// An exception from any handler is shown to the user rather than being passed on to the
		// event thread.
		try {
			if (e.getSource().equals(jButtonCancel)) {
				gui_return = false; // dont' save
				setVisible(false);
			} else if (e.getSource().equals(jButtonOk)) {
				gui_return = true; // save
				// Saving comes before hiding, so if set_pstyle_list throws, the dialog stays open
				// and the error is shown.
				dialog_saving();

				setVisible(false);
			} else if (e.getSource().equals(jButtonStyleAdd)) {
				css_style_add_name();
			} else if (e.getSource().equals(jButtonStyleRename)) {
				css_style_update_name();
			} else if (e.getSource().equals(jButtonStyleRemove)) {
				css_style_remove();
			} else if (e.getSource().equals(jButtonStyleFont)) {
				css_style_update_font();
			}
		} catch (Exception e2) {
			GuiUtils.showException(this, e2);
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		try {
			// Only the final event of a selection gesture loads text, so the text is not reloaded
			// repeatedly while the mouse drags.
			if (!e.getValueIsAdjusting()) {
				if (e.getSource().equals(jListStyles)) {
					final int i = jListStyles.getSelectedIndex();

					// A cleared selection (-1) leaves the text area as it is; setting the text
					// here also fires the document listener, which writes the same text back into
					// the newly selected bean.
					if (i >= 0) {
						jTextStyle.setText(user_pstyle_list.get(i)
								.getPS_css_def());
					}

				} else {
					log.info("ListSelectionEvent=" + e);
				}
			}
		} catch (Exception e2) {
			GuiUtils.showException(this, e2);
		}
	}

	/**
	 * Run after construction.
	 * 
	 * @throws Exception
	 */
	public boolean dialog_style_editor() throws Exception {
		// The list is replaced before the dialog appears, so each show starts from what
		// PStyleFactory returns at that moment.
		dialog_loading();

		if (first_show) {
			pack();
			setLocationRelativeTo(null);
			first_show = false;
		}

		// Blocks here until a button or the close box hides the modal dialog.
		setVisible(true);

		return gui_return;
	}

	/**
	 * 
	 * @throws Exception
	 */
	private void dialog_loading() throws Exception {
		user_pstyle_list = PStyleFactory.get_pstyle_list(2);

		((javax.swing.AbstractListModel) jListStyles.getModel()).getElementAt(
				-1);
		// The selection is cleared before the text is emptied, so the document listener finds no
		// selected index and does not blank any style's definition.
		jListStyles.clearSelection();
		jTextStyle.setText("");
	}

	/**
	 * 
	 * @throws Exception
	 */
	private void dialog_saving() throws Exception {
		PStyleFactory.set_pstyle_list(user_pstyle_list);
	}

	/**
	 * Returns a name of the form class_N used by no style, starting N at the list size plus one
	 * and counting up; e.g. with two styles named class_3 and other it tries class_3, which is
	 * taken, and returns class_4. Only as many names as the list holds can collide, so the loop
	 * ends.
	 */
	private String css_style_new_name() {
		int i, n;
		boolean b;
		String s = "";
		PStyleBean b2;

		// gen name
		n = 0;
		i = user_pstyle_list.size();
		do {
			i++;
			s = "class_" + i;
			b = false;
			for (n = 0; n < user_pstyle_list.size(); n++) {
				b2 = user_pstyle_list.get(n);
				if (s.equals(b2.getPS_name())) {
					b = true;
					break;
				}
			}
		} while (b);

		return s;
	}

	/**
	 * Writes the text area into the selected bean; with no selection (index -1) the text is not
	 * stored anywhere.
	 */
	private void css_style_update_value() {
		final int i = jListStyles.getSelectedIndex();
		PStyleBean b;

		if (i >= 0 && i < user_pstyle_list.size()) {
			b = user_pstyle_list.get(i);

			b.setPS_css_def(jTextStyle.getText());
		}
	}

	/**
	 * The new style is appended at the end and the list is redrawn, but it is not selected
	 * automatically.
	 */
	private void css_style_add_name() {
		PStyleBean b = new PStyleBean();
		String s = css_style_new_name();

		b.setPS_name(s);

		user_pstyle_list.add(b);
		((javax.swing.AbstractListModel) jListStyles.getModel()).getElementAt(
				-1);
	}

	private void css_style_update_name() {
		final int i = jListStyles.getSelectedIndex();
		PStyleBean b;
		String s, s2;

		if (i >= 0 && i < user_pstyle_list.size()) {
			b = user_pstyle_list.get(i);

			// The prompt starts with the current name; cancelling (null) or confirming an empty
			// string leaves the name unchanged.
			s = JOptionPane.showInputDialog(this,
					I18n.s("Nome classe (caratteri a-z e _)"), b.getPS_name());

			if (s == null || s.equals("")) {
				return;
			}

			// Each run of non-word characters becomes a single underscore, e.g. my style! becomes
			// my_style_.
			s2 = s.replaceAll("\\W+", "_");
			if (!"".equals(s2)) {
				b.setPS_name(s2);
				((javax.swing.AbstractListModel) jListStyles.getModel())
						.getElementAt(-1);
			}
		}

	}

	/**
	 * Opens a font chooser seeded from the selected style's font lines and, on approval, rewrites
	 * that style with the chosen font; with no selection it does nothing.
	 */
	private void css_style_update_font() {
		final int i = jListStyles.getSelectedIndex();

		if (i >= 0 && i < user_pstyle_list.size()) {
		} else {
			return;
		}

		if (fontChooser == null) {
			fontChooser = new JFontChooser();
		}

		ArrayList<String> ls = new ArrayList<String>();
		String family = null;
		int size = 10;
		int style = Font.PLAIN;
		// Blank lines are skipped, lines without font- are kept verbatim, recognised font lines
		// seed the chooser, and any other line containing font- is left out of the rebuilt text.
		for (String s3 : jTextStyle.getText().split("\n")) {
			if (s3.equals("")) {
				continue;
			}

			if (s3.indexOf("font-") == -1) {
				ls.add(s3);
			} else if (s3.indexOf("font-family:") != -1) {
				// Strips the key and every character other than letters, digits, underscore and
				// space, e.g. font-family: "Arial"; gives Arial.
				family = s3.replaceAll("font-family:", "").replaceAll(
						"[^\\w ]+", "").trim();
			} else if (s3.indexOf("font-size:") != -1) {
				try {
					// Expects the form written below, e.g. font-size: 12pt; gives 12, while a
					// value in another unit such as 12px fails to parse and the size stays 10.
					size = Integer.parseInt(s3.replaceAll("font-size:", "")
							.replaceAll("pt;", "").trim());
				} catch (NumberFormatException ex) {
					// keep the default size
				}
			} else if (s3.indexOf("font-weight:") != -1
					&& s3.indexOf("bold") != -1) {
				style |= Font.BOLD;
			} else if (s3.indexOf("font-style:") != -1
					&& s3.indexOf("oblique") != -1) {
				style |= Font.ITALIC;
			}
		}
		// Without a family line the chooser keeps the font it last showed, and the parsed size and
		// style are not applied.
		if (family != null) {
			fontChooser.setSelectedFont(new Font(family, style, size));
		}

		int flag = fontChooser.showDialog(this);
		// Any result other than 0, such as a cancel, leaves both the style and the text untouched.
		switch (flag) {
		case 0: // approved

			final Font font = fontChooser.getSelectedFont();
			// The rebuilt text is the kept lines followed by the family and size lines and, when
			// set, the weight and style lines, each ending in a newline, in the same form the
			// parser above reads back.
			ls.add("font-family: \"" + font.getName() + "\";");

			ls.add("font-size: " + font.getSize() + "pt;");
			if (font.isBold()) {
				ls.add("font-weight: bold;");
			}

			if (font.isItalic()) {
				ls.add("font-style: oblique;");
			}

			String s = "";
			for (String s2 : ls) {
				s += s2 + "\n";
			}
			// The bean is updated first, then the text area; that setText also goes through the
			// document listener, which writes the same text into the same selected bean.
			user_pstyle_list.get(i).setPS_css_def(s);
			jTextStyle.setText(s);
			break;
		}
	}

	private void css_style_remove() {
		final int i = jListStyles.getSelectedIndex();
		int flag;

		if (i >= 0 && i < user_pstyle_list.size()) {
		} else {
			return;
		}

		// The confirm dialog offers yes, no and cancel, and only yes removes the style.
		flag = JOptionPane
				.showConfirmDialog(this, I18n.s("Sei sicuro?"));
		if (flag == JOptionPane.YES_OPTION) {
		} else {
			return;
		}

		user_pstyle_list.remove(i);
		((javax.swing.AbstractListModel) jListStyles.getModel()).getElementAt(
				-1);
		// Clearing the selection before emptying the text keeps the document listener from writing
		// the empty string into any style.
		jListStyles.clearSelection();
		jTextStyle.setText("");
	}
}
