/*
 * Table cell renderer that wraps text at word boundaries and grows the row to fit the wrapped
 * height.
 */
package obtenia.gui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class MultilineCellRenderer extends JTextArea implements TableCellRenderer {

  public MultilineCellRenderer() {
    setLineWrap(true);
    setWrapStyleWord(true);
  }

  public Component getTableCellRendererComponent(JTable table, Object value,
	boolean isSelected, boolean hasFocus, int row, int column) {
    if (isSelected) {
      setForeground(table.getSelectionForeground());
      setBackground(table.getSelectionBackground());
    } else {
      setForeground(table.getForeground());
      setBackground(table.getBackground());
    }
    setFont(table.getFont());
    setText((value == null) ? "" : value.toString());

    TableColumn tc = table.getColumnModel().getColumn(column);
    int width = tc.getWidth();

    // Setting the width to the column width first makes the preferred height count the wrapped
    // lines. The row height is changed only when it differs, which avoids repeated relayout.
    setSize(width, getPreferredSize().height);
    if (table.getRowHeight(row) != getPreferredSize().height) {
      table.setRowHeight(row, getPreferredSize().height);
    }

    return this;
  }

}
