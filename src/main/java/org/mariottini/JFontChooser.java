/*
 * Lets the user pick a font family, style and size from Swing lists and a spinner, with a label
 * that previews the result. The fields family, style and size hold the choice. Each widget
 * listener writes one field and refreshes the preview, while syncLists pushes the fields back into
 * the widgets with the updating flag set so those listeners ignore the change. showDialog places
 * the component in a modal dialog, records whether OK was pressed, and restores the earlier font
 * on any other close. Family names are loaded once and shared by every instance.
 */
package org.mariottini;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Small font chooser: family, style and size, with a preview.
 * <pre>
 * JFontChooser fc = new JFontChooser();
 * fc.setSelectedFont(font);
 * if (fc.showDialog(parent) == JFontChooser.OK_OPTION) font = fc.getSelectedFont();
 * </pre>
 * The same chooser can be shown again and starts from its last choice.
 */
@SuppressWarnings("serial")
public class JFontChooser extends JComponent {

    /** returned by showDialog when the choice is confirmed */
    public static final int OK_OPTION = 0;
    /** returned by showDialog when the dialog is cancelled or closed */
    public static final int CANCEL_OPTION = 1;

    /**
     * This array and the next are parallel: row i of the style list maps to STYLE_VALUES[i], so
     * both must keep the same order and length.
     */
    private static final String[] STYLE_NAMES = { "Normale", "Grassetto", "Corsivo", "Grassetto corsivo" };
    private static final int[] STYLE_VALUES = { Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC };
    /**
     * These are only presets; the spinner accepts other sizes, and those leave the size list with
     * no selection.
     */
    private static final Integer[] SIZES = { 6, 7, 8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 28, 32, 36, 48, 72 };

    /**
     * Filled on first use by getFamilyNames and shared by all instances.
     */
    private static String[] familyNames = null;

    /**
     * This field and the next two are the source of getSelectedFont; the widgets only mirror them.
     */
    private String family;
    private int style;
    private int size;

    private final JList<String> familyList;
    private final JList<String> styleList;
    private final JList<Integer> sizeList;
    private final JSpinner sizeSpinner;
    private final JLabel preview;

    /** true while the lists are being set from code, so their listeners keep quiet */
    private boolean updating = false;

    /**
     * Set to OK only by the OK button and reset to CANCEL at the start of each showDialog.
     */
    private int dialogResult = CANCEL_OPTION;

    public JFontChooser() {
        // The look-and-feel label font is the starting choice, with Dialog plain 12 when there is
        // none.
        Font start = UIManager.getFont("Label.font");
        if (start == null) start = new Font(Font.DIALOG, Font.PLAIN, 12);
        this.family = start.getFamily();
        this.style = start.getStyle();
        this.size = start.getSize();

        this.familyList = new JList<String>(getFamilyNames());
        this.familyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.familyList.setVisibleRowCount(10);
        this.familyList.addListSelectionListener(e -> {
            // A null value appears when syncLists clears the selection for a family not installed
            // here; it is ignored, so family keeps its name.
            if (this.updating || this.familyList.getSelectedValue() == null) return;
            this.family = this.familyList.getSelectedValue();
            this.updatePreview();
        });

        this.styleList = new JList<String>(STYLE_NAMES);
        this.styleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.styleList.setVisibleRowCount(10);
        this.styleList.addListSelectionListener(e -> {
            int i = this.styleList.getSelectedIndex();
            // An index of -1 means nothing is selected.
            if (this.updating || i < 0) return;
            this.style = STYLE_VALUES[i];
            this.updatePreview();
        });

        // The range is 1 to 999 in steps of 1; the starting size must lie inside it, or the
        // SpinnerNumberModel constructor throws.
        this.sizeSpinner = new JSpinner(new SpinnerNumberModel(this.size, 1, 999, 1));
        this.sizeSpinner.addChangeListener(e -> {
            if (this.updating) return;
            this.size = ((Number) this.sizeSpinner.getValue()).intValue();
            // syncLists then selects the matching preset: typing 14 selects it in the list, while
            // 13 clears the list selection.
            this.syncLists();
            this.updatePreview();
        });
        this.sizeList = new JList<Integer>(SIZES);
        this.sizeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.sizeList.setVisibleRowCount(9);
        this.sizeList.addListSelectionListener(e -> {
            if (this.updating || this.sizeList.getSelectedValue() == null) return;
            this.size = this.sizeList.getSelectedValue().intValue();
            // syncLists copies the list value into the spinner; the updating flag stops the
            // spinner listener from reacting to that change.
            this.syncLists();
            this.updatePreview();
        });

        this.preview = new JLabel("AaBbCcXxYyZz 0123456789 \u20ac", SwingConstants.CENTER);
        this.preview.setPreferredSize(new Dimension(360, 70));
        this.preview.setBorder(BorderFactory.createTitledBorder("Anteprima"));

        this.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(2, 4, 2, 4);
        gc.anchor = GridBagConstraints.LINE_START;
        gc.gridy = 0;
        gc.gridx = 0; this.add(new JLabel("Carattere"), gc);
        gc.gridx = 1; this.add(new JLabel("Stile"), gc);
        gc.gridx = 2; this.add(new JLabel("Dimensione"), gc);

        gc.gridy = 1;
        gc.fill = GridBagConstraints.BOTH;
        gc.weighty = 1.0;
        // The family list spans rows 1 and 2 and takes all extra width; the style list also spans
        // both rows, and the size column stacks the spinner over its list.
        gc.gridx = 0; gc.weightx = 1.0; gc.gridheight = 2;
        JScrollPane familyScroll = new JScrollPane(this.familyList);
        familyScroll.setPreferredSize(new Dimension(220, 180));
        this.add(familyScroll, gc);
        gc.gridx = 1; gc.weightx = 0.0;
        JScrollPane styleScroll = new JScrollPane(this.styleList);
        styleScroll.setPreferredSize(new Dimension(130, 180));
        this.add(styleScroll, gc);
        gc.gridx = 2; gc.gridheight = 1; gc.weighty = 0.0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        this.add(this.sizeSpinner, gc);
        gc.gridy = 2; gc.weighty = 1.0;
        gc.fill = GridBagConstraints.BOTH;
        JScrollPane sizeScroll = new JScrollPane(this.sizeList);
        sizeScroll.setPreferredSize(new Dimension(70, 150));
        this.add(sizeScroll, gc);

        // The preview spans all three columns under the lists.
        gc.gridy = 3; gc.gridx = 0; gc.gridwidth = 3; gc.weighty = 0.0;
        this.add(this.preview, gc);

        // The widgets are brought in line with the starting font before first display.
        this.syncLists();
        this.updatePreview();
    }

    /**
     * Synchronized so callers racing on first use load the family names once.
     */
    private static synchronized String[] getFamilyNames() {
        if (familyNames == null) {
            familyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        }
        return familyNames;
    }

    /** the font currently chosen */
    public Font getSelectedFont() {
        // A new Font is built from the three fields on every call.
        return new Font(this.family, this.style, this.size);
    }

    /**
     * Makes font the current choice. A family not installed here is kept all the same, with no
     * entry selected in the family list. A null font is ignored.
     */
    public void setSelectedFont(Font font) {
        if (font == null) return;
        // Font.getName is what the caller asked for; getFamily may already be a fallback.
        this.family = font.getName();
        // Only the bold and italic bits are kept, so the style always equals one of the four
        // STYLE_VALUES and syncLists can select it.
        this.style = font.getStyle() & (Font.BOLD | Font.ITALIC);
        // The size is raised to at least 1 to match the spinner minimum.
        this.size = Math.max(1, font.getSize());
        this.syncLists();
        this.updatePreview();
    }

    /** selects in the lists and the spinner what family, style and size hold */
    private void syncLists() {
        this.updating = true;
        try {
            // Matching ignores case; when the name is not found the selection is cleared but
            // family keeps the given name.
            int fi = indexOfIgnoreCase(getFamilyNames(), this.family);
            if (fi >= 0) {
                this.familyList.setSelectedIndex(fi);
                this.familyList.ensureIndexIsVisible(fi);
            } else {
                this.familyList.clearSelection();
            }
            for (int i = 0; i < STYLE_VALUES.length; i++) {
                if (STYLE_VALUES[i] == this.style) this.styleList.setSelectedIndex(i);
            }
            // The values are compared first, so setValue runs only when the size has really
            // changed.
            if (((Number) this.sizeSpinner.getValue()).intValue() != this.size) {
                this.sizeSpinner.setValue(this.size);
            }
            int si = -1;
            for (int i = 0; i < SIZES.length; i++) {
                if (SIZES[i].intValue() == this.size) si = i;
            }
            if (si >= 0) {
                this.sizeList.setSelectedIndex(si);
                this.sizeList.ensureIndexIsVisible(si);
            } else {
                this.sizeList.clearSelection();
            }
        } finally {
            // This is reset in finally so that an exception cannot leave the listeners muted.
            this.updating = false;
        }
    }

    private static int indexOfIgnoreCase(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    private void updatePreview() {
        this.preview.setFont(this.getSelectedFont());
        this.preview.repaint();
    }

    /**
     * Shows the chooser in a modal dialog over parent and waits for it to close.
     *
     * @return OK_OPTION (0) when confirmed, CANCEL_OPTION (1) when cancelled or closed; after a
     *         cancel the selected font is again the one there was before the dialog opened
     */
    public int showDialog(Component parent) {
        // This snapshot is restored if the dialog ends other than with OK.
        final Font before = this.getSelectedFont();
        this.dialogResult = CANCEL_OPTION;

        // The owner is parent itself when it is a Window, otherwise its window ancestor, otherwise
        // no owner.
        Window owner = (parent instanceof Window) ? (Window) parent
                : (parent != null ? SwingUtilities.getWindowAncestor(parent) : null);
        final JDialog dialog = new JDialog(owner, "Carattere", JDialog.DEFAULT_MODALITY_TYPE);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JButton ok = new JButton(uiText("OptionPane.okButtonText", "OK"));
        ok.addActionListener(e -> {
            this.dialogResult = OK_OPTION;
            dialog.dispose();
        });
        JButton cancel = new JButton(uiText("OptionPane.cancelButtonText", "Annulla"));
        // Cancel only disposes; dialogResult is still CANCEL from the reset above.
        cancel.addActionListener(e -> dialog.dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(this, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        // Enter presses OK.
        dialog.getRootPane().setDefaultButton(ok);
        // Escape is bound for the whole window and disposes the dialog like Cancel.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        dialog.getRootPane().getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // The family list gets focus once the dialog is shown, so the arrow keys work
                // there at once.
                JFontChooser.this.familyList.requestFocusInWindow();
            }
        });

        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true); // modal: returns once disposed

        // The chooser is taken out so the disposed dialog does not keep it.
        content.remove(this);
        // Closing with Escape, Cancel or the window button restores the earlier font, which also
        // puts the widgets back in line.
        if (this.dialogResult != OK_OPTION) {
            this.setSelectedFont(before);
        }
        return this.dialogResult;
    }

    /**
     * The default is used when the look and feel gives no text or an empty one.
     */
    private static String uiText(String key, String dflt) {
        String s = UIManager.getString(key);
        return (s == null || s.equals("")) ? dflt : s;
    }
}
