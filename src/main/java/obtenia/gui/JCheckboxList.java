/*
 * Shows a JList whose rows are drawn as checkboxes, where selecting a row toggles it instead of
 * replacing the current selection.
 */
package obtenia.gui;

import java.awt.Component;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class JCheckboxList extends JList {
  public JCheckboxList() {
    super();
    setCellRenderer(new CheckboxListCellRenderer());
    setSelectionModel(new DefaultListSelectionModel() {
      @Override
      public void setSelectionInterval(int index0, int index1) {
        // For example, with rows 0 and 2 selected, a click on row 2 leaves only row 0, and a click
        // on row 1 adds it.
        if (super.isSelectedIndex(index0)) {
          super.removeSelectionInterval(index0, index1);
        } else {
          super.addSelectionInterval(index0, index1);
        }
      }
    });
  }

  /**
   * One renderer instance draws every cell, so each call resets every property it sets.
   */
  public class CheckboxListCellRenderer extends JCheckBox implements ListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
      setComponentOrientation(list.getComponentOrientation());
      setFont(list.getFont());
      setBackground(list.getBackground());
      setForeground(list.getForeground());
      // The checkbox mark mirrors the row's list selection.
      setSelected(isSelected);
      setEnabled(list.isEnabled());
      setText(value == null ? "" : value.toString());
      return this;
    }
  }
}
